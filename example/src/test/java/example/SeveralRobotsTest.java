package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kin.dirkin.DirectModelKinematics;
import kin.sim.ArmBot;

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

    ArmBot.armbot.performStart();
    ArmBot.triggerSystem.sendTrigger(-1, 1, "move 30 10 30");
    double[] end1 = tibiaEnd(1);
    for (int i = 0; i < 200 && Math.abs(end1[2] - 30) > 0.1; i++) {
      Thread.sleep(100);
      end1 = tibiaEnd(1);
    }
    assertArrayEquals(new double[] {30, 10, 30}, end1, 0.1);
    // Robot 0 stands as it started: upright, its tibia held forward.
    assertArrayEquals(new double[] {-50 + SimpleArm.TIBIA_LENGTH, 0, SimpleArm.STAND_HEIGHT + SimpleArm.FEMUR_LENGTH}, tibiaEnd(0), 1e-6);
    assertTrue(ArmBot.getRobotController(0).isRunning() && ArmBot.getRobotController(1).isRunning());
  }

  private static double[] tibiaEnd(int robot) {
    DirectModelKinematics dk = (DirectModelKinematics) ArmBot.getRobotController(robot).manipulator.getDirectKinematics();
    return dk.rotoTranslationForJoints(dk.currentValues(), 1).getTranslation();
  }
}
