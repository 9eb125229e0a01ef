package kin.sim.debug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import kin.sim.ArmBot;

import platform.PlatformTime;
import platform.Setup;
import platform.Syslog;

/**
 * Console "Debug Out" showing what the robot controllers and the trigger processor print to
 * their debugOut, and what the simulator reports about the controllers.
 */
public class SimDebugConsole extends JDialog {

    private static final long serialVersionUID = 2618440791352L;

    private static final int MAX_LINE_CNT = 100;

    /** Also write the debug out to a file (-logdebug) */
    public static boolean LOG_DEBUG = false;

    private PrintWriter consolePrintWriter = null; // out redirected here, if != null
    private JTextArea textArea = null;

    private boolean showed = false;

    /** Lines waiting for the writer thread. */
    private BlockingQueue<String> queuedLines = new ArrayBlockingQueue<String>(2 * MAX_LINE_CNT);
    /** Cyclic buffer of the last MAX_LINE_CNT lines, filled while the window is hidden too. */
    private String displayedLines[] = new String[MAX_LINE_CNT];
    private int nextFreeLine = 0; // next free position in the cyclic buffer
    private int lineCnt = 0;      // count of lines in the cyclic buffer

    /**
     * Creates a new SimDebugConsole.
     */
    public SimDebugConsole(final ArmBot armbot) {
        super(armbot, "Debug Out");

        if (LOG_DEBUG) {
            String fileName = Setup.createOutFileName("debug");
            try {
                consolePrintWriter = new PrintWriter(fileName);
            } catch (IOException e) {
                Syslog.println("Cannot redirect debug out to " + fileName + " (" + e.toString() + ")");
            }
        }
        try {
            this.setIconImage(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/console32x32.png")));
        } catch (Exception ignored) {} // skip if there is no icon
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setToolTipText("Debug Out console");
        add(new JScrollPane(textArea), BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {hideConsole();}
        });

        new Thread(() -> { // writes queued lines to the log file, the buffer and the text area
            while(true) {
                String line;
                try {
                    line = queuedLines.take();
                } catch (InterruptedException ignored) {
                    continue;
                }
                if (consolePrintWriter!=null) {
                    consolePrintWriter.println(line);
                    consolePrintWriter.flush();
                }
                synchronized (this) {
                    if (showed) addLine(line);
                    displayedLines[nextFreeLine] = line;
                    nextFreeLine = (nextFreeLine+1) % MAX_LINE_CNT;
                    lineCnt = Math.min(lineCnt+1, MAX_LINE_CNT);
                }
            }
        }).start();
    }

    /**
     * set the screen configuration of the console window
     * @param atX x pos on screen in pixel
     * @param atY y pos on screen in pixel
     * @param sX window width in pixel
     * @param sY window height in pixel
     */
    public void setScreenConfiguration (int atX, int atY, int sX, int sY) {
        setLocation (new Point(atX, atY));
        setSize(sX, sY);
    }

    /**
     * returns the screen configuration of the console window
     * @return {x, y, width, height}
     */
    public int[] getScreenConfiguration () {
        Point pos = getLocation();
        Dimension dim = getSize();
        return new int[] {pos.x, pos.y, dim.width, dim.height};
    }

    /**
     * brings up the console window on screen, refilled with the last lines.
     */
    public synchronized void showConsole () {
        textArea.setText("");
        for (int i=0; i<lineCnt; i++) // line by line from cyclic buffer
            textArea.append(displayedLines[(nextFreeLine-lineCnt+i+MAX_LINE_CNT) % MAX_LINE_CNT] + "\n");
        textArea.setCaretPosition(textArea.getDocument().getLength());
        setVisible(true);
        showed = true;
    }

    /**
     * closes the console window dialog; lines are still collected
     */
    public synchronized void hideConsole () {
        setVisible(false);
        showed = false;
    }

    /**
     * can be used to determine if the console window is up on screen
     * @return true - showing; false - hidden
     */
    public boolean isShowing() {
        return showed;
    }

    /**
     * Queues a line for output to the console; it is dropped while 200 lines are waiting.
     * @param s          string to print
     */
    public void println (String s) {
        queuedLines.offer(s);
    }

    /**
     * Queues the stack trace of an exception for output to the console.
     * @param e          the exception
     */
    public void printStackTrace (Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        println(sw.toString());
    }

    private void addLine (String s) {
        textArea.append(s + "\n");
        final int lC = textArea.getLineCount();
        if (lC > MAX_LINE_CNT) {
            try {
                textArea.replaceRange("", 0, textArea.getLineStartOffset(lC-MAX_LINE_CNT));
            } catch (BadLocationException e) {Syslog.printStackTrace(e);}
        }
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }
}
