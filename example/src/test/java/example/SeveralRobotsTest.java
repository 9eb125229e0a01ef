package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kin.dirkin.DirectModelKinematics;
import kin.sim.ArmBot;
import kin.sim.cmd.SimCommander;

/**
 * Two robots from MULTIROBOT and -c/-man/-gri with a number range stand at their poses (one set
 * by -robot1) and each is driven by its own controller. Needs a display; runs in a JVM of its own.
 */
public class SeveralRobotsTest {

  @Test
  public void twoRobotsStandAtTheirPosesAndEachIsDriven(@TempDir Path dir) throws Exception {
    Path env = dir.resolve("two.txt");
    Files.writeString(env, "BORDER -150 -150 150 150\nMULTIROBOT 2\nROBOT0 -50 0 0\nROBOT1 50 50 0\n");
    ArmBot.main(new String[] {"-e", env.toString(), "-c0-1", "example.CommandController", "-man0-1", "example.SimpleArm",
        "-gri0-1", "example.JawGripper", "-robot1", "60 0 180", "-render", "native"});
    assertArrayEquals(new double[] {-50, 0, 0}, ArmBot.body[0].getPositionWorld(), 1e-9);
    assertArrayEquals(new double[] {60, 0, 0}, ArmBot.body[1].getPositionWorld(), 1e-9);

    // Robot 0 takes the typed commands; a command sent to it as a trigger while a typed one runs
    // waits its turn, and the commander gets the typed one's result.
    ArmBot.armbot.performStart();
    SimCommander commander = (SimCommander) ArmBot.getRobotController(0).commander;
    List<Component> parts = ArmBotStartTest.parts(commander, () -> ArmBotStartTest.click("Windows", "Enter Commmands..."));
    SwingUtilities.invokeAndWait(() -> {
      JTextField field = (JTextField) parts.stream().filter(c -> c instanceof JTextField).findFirst().get();
      field.setText("move -10 0 30");
      field.postActionEvent();
    });
    Thread.sleep(300);
    ArmBot.triggerSystem.sendTrigger(-1, 0, "move -50 40 30");
    ArmBot.triggerSystem.sendTrigger(-1, 1, "move 30 10 30");
    JLabel typed = (JLabel) ArmBotStartTest.parts(commander, () -> {}).stream()
        .filter(c -> c instanceof JLabel && "move -10 0 30".equals(((JLabel) c).getText())).findFirst().get();
    ArmBotStartTest.waitFor(() -> typed.getBackground() != Color.yellow);
    assertEquals(Color.green, typed.getBackground(), "success shown");
    ArmBotStartTest.waitFor(() -> reached(0, -50, 40, 30) && reached(1, 30, 10, 30));
    assertTrue(ArmBot.getRobotController(0).isRunning() && ArmBot.getRobotController(1).isRunning());
  }

  /** Whether the robot's tibia end stands at the target */
  private static boolean reached(int robot, double... target) {
    DirectModelKinematics dk = (DirectModelKinematics) ArmBot.getRobotController(robot).manipulator.getDirectKinematics();
    double[] end = dk.rotoTranslationForJoints(dk.currentValues(), 1).getTranslation();
    for (int i = 0; i < 3; i++)
      if (Math.abs(end[i] - target[i]) > 0.1)
        return false;
    return true;
  }
}
