/*
 * Writes 150 lines through SimDebugOut for instance 2, then checks that the log file holds them
 * all and that the console window, shown afterwards, holds the last 100.
 */
package kin.sim.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Setup;

/**
 * What a controller prints to its debugOut reaches the Debug Out window and, with -logdebug, its file.
 */
class SimDebugConsoleTest {

	/**
	 * Depth-first search of the component tree for the first JTextArea, or null if there is none;
	 * a subtree that contains one is searched a second time to return it.
	 */
	private static JTextArea textArea(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextArea)
				return (JTextArea) child;
			if (child instanceof Container && textArea((Container) child) != null)
				return textArea((Container) child);
		}
		return null;
	}

	@Test
	void debugOutLinesReachTheConsoleAndTheLogFile(@TempDir Path dir) throws Exception {
		Setup.setLogDir(dir.toString());
		// Set only around the constructor and reset at once, yet the log file is still expected to
		// be written.
		SimDebugConsole.LOG_DEBUG = true;
		SimDebugConsole console = new SimDebugConsole(null);
		SimDebugConsole.LOG_DEBUG = false;
		for (int i = 0; i < 150; i++)
			new SimDebugOut(console, 2).println("line " + i);
		// Gives the written lines time to reach the file before it is read.
		Thread.sleep(500);

		File[] logs = dir.toFile().listFiles((d, name) -> name.contains("debug"));
		assertTrue(logs.length == 1);
		String log = Files.readString(logs[0].toPath());
		assertTrue(log.contains("#2 line 0\n") && log.contains("#2 line 149\n"));

		// Shown later, the console holds the last 100 lines.
		console.showConsole();
		String shown = textArea(console.getContentPane()).getText();
		assertTrue(shown.startsWith("#2 line 50\n") && shown.endsWith("#2 line 149\n"), shown);
		console.hideConsole();
	}
}
