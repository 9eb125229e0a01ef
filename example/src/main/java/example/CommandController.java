package example;

import platform.PlatformTime;

import robotinterface.RobotController;
import robotinterface.cmd.CommandListener;
import robotinterface.debug.DebugPainterOverlay3D;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.motors.Motor;

/**
 * The example controller: runs the commands typed into the commander, one at a time, while it
 * runs. <code>move x y z</code> brings the gripper to the world position (cm), <code>open</code>
 * and <code>close</code> work the gripper. The first robot's controller takes the commands typed
 * into the commander; every controller also takes those sent to it as triggers, so several robots
 * can be driven (Trigger Console). It takes no configuration.
 */
public class CommandController extends RobotController implements CommandListener {

  /** Time the jaws get to open or close, simulated ms */
  private static final long GRIPPER_MS = 1000;

  /** The command typed and not yet done, or null */
  private volatile String command = null;
  /** Whether the command came from the commander, which gets its success or failure */
  private volatile boolean typed = false;
  private volatile Thread runner = null;

  @Override
  public String getDescription() {
    return "Runs typed commands: move <x> <y> <z>, open, close";
  }

  @Override
  public boolean requiresConfiguration() {
    return false;
  }

  @Override
  public void configure(String configuration) {
    throw new IllegalArgumentException("CommandController takes no configuration");
  }

  @Override
  public void init() {
    if (!commander.hasCommandListener()) {
      commander.registerCommandListener(this);
      debugOut.println("Type move <x> <y> <z>, open or close into the commander");
    }
  }

  @Override
  public void command(String command) {
    // Runs on the commander's thread, so run() does the work
    typed = true;
    this.command = command.trim();
  }

  @Override
  public void interrupt() {
    debugOut.println("Interrupt");
    Thread t = runner;
    if (t != null)
      t.interrupt();
  }

  @Override
  public void run() {
    runner = Thread.currentThread();
    while (isRunning()) {
      String c = command;
      if (c == null) {
        PlatformTime.sleepSim(50);
        Thread.interrupted();
        continue;
      }
      boolean done;
      try {
        done = execute(c.split("\\s+"));
      } catch (RuntimeException e) {
        debugOut.println("'" + c + "' failed: " + e.getMessage());
        done = false;
      }
      command = null;
      if (!typed)
        debugOut.println("'" + c + (done ? "' done" : "' not done"));
      else if (done)
        commander.success();
      else
        commander.failure();
    }
    runner = null;
  }

  private boolean execute(String[] words) {
    if (words[0].equals("move") && words.length == 4) {
      double[] target = new double[3];
      for (int i = 0; i < 3; i++)
        target[i] = Double.parseDouble(words[i + 1]);
      return move(target);
    }
    if (words[0].equals("open") && words.length == 1) {
      debugOut.println("Open the gripper");
      gripper.openGripper();
      waitSim(GRIPPER_MS);
      return true;
    }
    if (words[0].equals("close") && words.length == 1) {
      debugOut.println("Close the gripper");
      gripper.closeGripper();
      waitSim(GRIPPER_MS);
      return true;
    }
    debugOut.println("Unknown command '" + String.join(" ", words) + "': use move <x> <y> <z>, open, close");
    return false;
  }

  private boolean move(double[] target) {
    DebugPainterOverlay3D overlay = debugPainter3D.getOverlay3D("target");
    overlay.clear();
    double x = target[0], y = target[1], z = target[2];
    overlay.drawLine(x, y, 0, x, y, z, 255, 0, 0);
    overlay.drawPoint(x, y, z, 255, 0, 0);
    MotorConfiguration settings = manipulator.getInverseKinematics().motorSettingsForPos(target, 1);
    Motor[] motors = settings.getMotors();
    double[] values = settings.getValues();
    String angles = "";
    for (double v : values)
      angles += " " + Math.round(Math.toDegrees(v));
    debugOut.println("Move to (" + x + ", " + y + ", " + z + "), joints" + angles + " deg");
    for (int i = 0; i < motors.length; i++)
      if (motors[i] != null)
        motors[i].setTargetValue(values[i]);
    for (Motor m : motors)
      if (m != null)
        m.waitTargetReached();
    debugOut.println("Reached (" + x + ", " + y + ", " + z + ")");
    return true;
  }

  /** Waits simulated time; an interrupt (pause, stop, Interrupt) ends the command. */
  private void waitSim(long ms) {
    PlatformTime.sleepSim(ms);
    if (Thread.interrupted())
      throw new RuntimeException("interrupted");
  }

  @Override
  public void receiveTrigger(String trigger) {
    debugOut.println("Trigger '" + trigger + "' received");
    if (trigger.matches("(move|open|close)\\b.*")) {
      typed = false;
      command = trigger.trim();
    }
  }

  @Override
  public void pause() {
    debugOut.println("Paused");
  }

  @Override
  public void stop() {
    debugOut.println("Stopped");
    // A command typed while the controller was not running is not done
    if (command != null) {
      command = null;
      if (typed)
        commander.failure();
    }
  }
}
