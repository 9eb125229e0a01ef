/*
 * Starts the simulator once, as a user does from the command line, and drives it through its menu
 * items and windows, checking the commander, the trigger console, the state console, the 3D map
 * and the main window's picture. The four tests run in the order of their Order annotations and
 * share one simulator and robot 0's controller, so each starts where the one before left off: test
 * 2 expects the conveyor still stopped, test 3 pauses and stops the running controller, and test 4
 * paints a scene that no longer moves. The helpers find Swing components by menu text or by type,
 * poll conditions that other threads make true, and compare painted images pixel by pixel.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kin.dirkin.DirectModelKinematics;
import kin.env.obstaclesdyn.Cuboid;
import kin.sim.ArmBot;
import kin.sim.ControllerStateConsole;
import kin.sim.cmd.SimCommander;

import robotinterface.RobotController;

/**
 * ArmBot, started as a user starts it with environment.txt and this example, driven through its
 * menus and windows. Needs a display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ArmBotStartTest {

  /**
   * Robot 0's controller, fetched once after the start and used by all four tests.
   */
  private static RobotController controller;

  @BeforeAll
  public static void start() {
    // The environment path is resolved against the working directory, so the tests must run one
    // directory below environment.txt.
    ArmBot.main(new String[] {"-e", "../environment.txt", "-render", "native"});
    controller = ArmBot.getRobotController(0);
  }

  @Test
  @Order(1)
  public void typedMoveMovesTheArmAndItsTargetShowsIn3DMap() throws Exception {
    SimCommander commander = (SimCommander) controller.commander;
    // A command listener must be registered, or typed commands reach no controller.
    assertTrue(commander.hasCommandListener());

    // Start first, so the controller's run loop is there to take the typed command.
    click("Execute", "Start");
    // The command window is shown and its components are collected in one event-thread step, so
    // the list holds the window as it is shown.
    List<Component> parts = parts(commander, () -> click("Windows", "Enter Commmands..."));
    // Swing components are touched only on the event thread; postActionEvent acts as Enter pressed
    // in the field.
    SwingUtilities.invokeAndWait(() -> {
      JTextField field = (JTextField) parts.stream().filter(c -> c instanceof JTextField).findFirst().get();
      field.setText("move 40 -20 30");
      field.postActionEvent();
    });
    // The label for the command is added once it is posted, so the window is collected again; the
    // list from the first collection has no such label.
    JLabel last = (JLabel) parts(commander, () -> {}).stream()
        .filter(c -> c instanceof JLabel && "move 40 -20 30".equals(((JLabel) c).getText())).findFirst().get();
    // yellow while the command runs, then green for success or red for failure
    waitFor(() -> last.getBackground() != Color.yellow);
    assertEquals(Color.green, last.getBackground(), "success shown");
    DirectModelKinematics dk = (DirectModelKinematics) controller.manipulator.getDirectKinematics();
    // The gripper point from the current joint values must lie within 0.1 cm of the typed target
    // on each axis.
    assertArrayEquals(new double[] {40, -20, 30}, dk.rotoTranslationForJoints(dk.currentValues(), 1).getTranslation(), 0.1);

    // Interrupt, pressed while the arm turns round, reaches the controller, which fails the move.
    SwingUtilities.invokeAndWait(() -> {
      JTextField field = (JTextField) parts.stream().filter(c -> c instanceof JTextField).findFirst().get();
      field.setText("move -40 20 30");
      field.postActionEvent();
    });
    // The pause lets the second move get under way before Interrupt; the first button found in the
    // window is taken as Interrupt.
    Thread.sleep(500);
    SwingUtilities.invokeAndWait(() -> ((JButton) parts.stream().filter(c -> c instanceof JButton).findFirst().get()).doClick());
    JLabel interrupted = (JLabel) parts(commander, () -> {}).stream()
        .filter(c -> c instanceof JLabel && "move -40 20 30".equals(((JLabel) c).getText())).findFirst().get();
    waitFor(() -> interrupted.getBackground() != Color.yellow);
    assertEquals(Color.red, interrupted.getBackground(), "failure shown");

    // The controller drew its target in red: the 3D Map shows it until its overlay is switched off.
    parts(ArmBot.map3D, () -> click("Windows", "3D Map..."));
    // The sleep gives the 3D Map time to render before it is painted.
    Thread.sleep(1000);
    // Only exact pure red counts, the colour the controller drew its target with.
    assertTrue(hasRed(ArmBot.map3D));
    HashSet<String> off = new HashSet<>();
    // The overlay is named by the robot's number and the name the controller passed to
    // getOverlay3D.
    off.add("#0 target");
    ArmBot.map3D.setOverlayDisabled(off);
    Thread.sleep(1000);
    // With that one overlay off no pure red is left, so the red came from the target alone.
    assertFalse(hasRed(ArmBot.map3D));
  }

  @Test
  @Order(2)
  public void triggerConsoleSendsTheTypedTriggerAndTheStateConsoleShowsTheController() throws Exception {
    // Test 1 left conveyor 0 stopped.
    assertFalse(ArmBot.environment.getConveyors().get(0).isRunning());
    List<Component> parts = parts(ArmBot.triggerConsole, () -> click("Windows", "Trigger Console..."));
    SwingUtilities.invokeAndWait(() -> {
      // The first field takes the receiving instance number, the second the trigger; posting on
      // the second sends it. Instance 5 must pass RUN on to conveyor 0, as the wait below checks.
      List<Component> fields = parts.stream().filter(c -> c instanceof JTextField).toList();
      ((JTextField) fields.get(0)).setText("5");
      ((JTextField) fields.get(1)).setText("RUN");
      ((JTextField) fields.get(1)).postActionEvent();
    });
    waitFor(() -> ArmBot.environment.getConveyors().get(0).isRunning());

    SwingUtilities.invokeAndWait(() -> click("Windows", "Robot Controller State..."));
    // The state console is found by its type among the windows the main window owns.
    Window stateConsole = Arrays.stream(ArmBot.armbot.getOwnedWindows()).filter(w -> w instanceof ControllerStateConsole).findFirst().get();
    JTextArea stateText = (JTextArea) parts(stateConsole, () -> {}).stream().filter(c -> c instanceof JTextArea).findFirst().get();
    waitFor(() -> stateText.getText().contains("*** #0 RUNNING ***"));

    // A print pass longer than the console's queue (200 lines) waits for it and reaches the window.
    Method println = ControllerStateConsole.class.getDeclaredMethod("println", String.class);
    // println is private, so it is reached by reflection.
    println.setAccessible(true);
    for (int i = 0; i < 300; i++)
      println.invoke(stateConsole, "#0      frame " + i);
    // The last line arriving shows the 300 lines were neither dropped nor stuck in the queue.
    waitFor(() -> stateText.getText().contains("#0      frame 299\n"));
  }

  @Test
  @Order(3)
  public void pauseStartStopAndResetDriveTheController() throws Exception {
    click("Execute", "Pause");
    // Pause is complete only when the controller reports paused and its thread has ended.
    waitFor(() -> controller.isPaused() && ArmBot.armbot.getRobotControllerThread(0).getState() == Thread.State.TERMINATED);
    click("Execute", "Start");
    waitFor(() -> controller.isRunning());
    click("Execute", "Stop");
    // Stop ends both the controller and the simulation.
    waitFor(() -> controller.isStopped() && !ArmBot.simulationRunning);

    Cuboid cuboid = ArmBot.environment.getCuboids().get(0);
    // The cuboid is moved away so that Reset has to put it back.
    cuboid.moveTo(new double[] {0, 50, 4});
    // Reset is offered again once the controller's thread has ended.
    waitFor(() -> item("Execute", "Reset").isEnabled());
    click("Execute", "Reset");
    // Reset brings the cuboid back to its starting centre.
    assertArrayEquals(new double[] {35, 0, 4}, cuboid.center(), 1e-9);
    DirectModelKinematics dk = (DirectModelKinematics) controller.manipulator.getDirectKinematics();
    // These are the start values SimpleArm gives its three servos.
    assertArrayEquals(new double[] {0, Math.PI / 2, -Math.PI / 2}, dk.currentValues(), 1e-9);
    // Reset also stops the conveyor that test 2 started.
    assertFalse(ArmBot.environment.getConveyors().get(0).isRunning());
  }

  @Test
  @Order(4)
  public void renderFlagsMenuSwitchesTheTriggerAreas() throws Exception {
    // Nothing moves once the controller is stopped and the scene has caught up with the reset, so
    // only the flag changes the picture.
    Thread.sleep(500);
    BufferedImage shown = paint(ArmBot.armbot);
    click("Render Flags", "Show Trigger Areas");
    Thread.sleep(500);
    // The flag is toggled off, painted, then toggled back on, so the last paint should match the
    // first again.
    BufferedImage hidden = paint(ArmBot.armbot);
    click("Render Flags", "Show Trigger Areas");
    Thread.sleep(500);
    // The conveyor's ripples may shift by a pixel between two paints; the trigger area is far larger.
    assertTrue(differingPixels(shown, hidden) > 300);
    assertTrue(differingPixels(shown, paint(ArmBot.armbot)) < 100);
  }

  /**
   * Both images must have the same size; the number of pixels whose RGB differs is counted.
   */
  private static int differingPixels(BufferedImage a, BufferedImage b) {
    int n = 0;
    for (int x = 0; x < a.getWidth(); x++)
      for (int y = 0; y < a.getHeight(); y++)
        if (a.getRGB(x, y) != b.getRGB(x, y))
          n++;
    return n;
  }

  /** Clicks a menu item of the main window, as a user does. */
  static void click(String menu, String item) {
    // doClick fires the item's actions as a real click would.
    item(menu, item).doClick();
  }

  private static JMenuItem item(String menu, String item) {
    // The first menu and item whose texts match exactly win; every component of a searched menu up
    // to the match must be a JMenuItem, or the cast throws.
    JMenuBar bar = ArmBot.armbot.getJMenuBar();
    for (int m = 0; m < bar.getMenuCount(); m++)
      if (bar.getMenu(m).getText().equals(menu))
        for (Component c : bar.getMenu(m).getMenuComponents())
          if (((JMenuItem) c).getText().equals(item))
            return (JMenuItem) c;
    // No matching item is a mistake in the test, reported with the path searched.
    throw new IllegalArgumentException(menu + " > " + item);
  }

  private static BufferedImage paint(Container window) throws Exception {
    // A window of zero width or height makes BufferedImage throw IllegalArgumentException.
    BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
    // Painting happens on the event thread, where the window's state is consistent.
    SwingUtilities.invokeAndWait(() -> window.paint(image.getGraphics()));
    return image;
  }

  private static boolean hasRed(Container window) throws Exception {
    BufferedImage image = paint(window);
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        if (image.getRGB(x, y) == Color.red.getRGB())
          return true;
    return false;
  }

  /**
   * Polls at most 200 times 100 ms, about 20 s, then asserts once more, so a timeout fails the
   * test instead of going on.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }

  /** Runs show on the event thread, then collects the window's components. */
  static List<Component> parts(Container window, Runnable show) throws Exception {
    // Collecting in the same event-thread step as show means components created by show are
    // included.
    ArrayList<Component> parts = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> {
      show.run();
      collect(window, parts);
    });
    return parts;
  }

  /**
   * Depth first, each component before its children, so findFirst returns the earliest component
   * in that order.
   */
  private static void collect(Container c, ArrayList<Component> parts) {
    for (Component p : c.getComponents()) {
      parts.add(p);
      if (p instanceof Container)
        collect((Container) p, parts);
    }
  }
}
