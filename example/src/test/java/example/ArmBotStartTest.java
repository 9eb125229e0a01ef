package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import kin.dirkin.DirectModelKinematics;
import kin.sim.ArmBot;
import kin.sim.cmd.SimCommander;

import robotinterface.RobotController;

/**
 * ArmBot, started as a user starts it with environment.txt and this example, takes a typed move
 * to the controller, which moves the arm there and reports success. Needs a display.
 */
public class ArmBotStartTest {

  @Test
  public void typedMoveMovesTheArm() throws Exception {
    ArmBot.main(new String[] {"-e", "../environment.txt", "-render", "native"});
    RobotController controller = ArmBot.getRobotController(0);
    SimCommander commander = (SimCommander) controller.commander;
    assertTrue(commander.hasCommandListener());

    ArmBot.armbot.performStart();
    ArrayList<Component> parts = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> {
      commander.showCommander();
      collect(commander.getContentPane(), parts);
      JTextField field = (JTextField) parts.stream().filter(c -> c instanceof JTextField).findFirst().get();
      field.setText("move 40 -20 30");
      field.postActionEvent();
    });
    JLabel last = (JLabel) parts.stream().filter(c -> c instanceof JLabel && "move 40 -20 30".equals(((JLabel) c).getText())).findFirst().get();
    // yellow while the command runs, then green for success or red for failure
    for (int i = 0; i < 200 && last.getBackground() == Color.yellow; i++)
      Thread.sleep(100);
    assertEquals(Color.green, last.getBackground(), "success shown");
    DirectModelKinematics dk = (DirectModelKinematics) controller.manipulator.getDirectKinematics();
    assertArrayEquals(new double[] {40, -20, 30}, dk.rotoTranslationForJoints(dk.currentValues(), 1).getTranslation(), 0.1);
  }

  private static void collect(Container c, ArrayList<Component> parts) {
    for (Component p : c.getComponents()) {
      parts.add(p);
      if (p instanceof Container)
        collect((Container) p, parts);
    }
  }
}
