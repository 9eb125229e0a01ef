package example;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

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
 * can be driven (Trigger Console). A command that comes while another runs waits its turn. It
 * takes no configuration.
 */
public class CommandController extends RobotController implements CommandListener {

  /** Time the jaws get to open or close, simulated ms */
  private static final long GRIPPER_MS = 1000;

  /** A command; a typed one came from the commander, which gets its success or failure */
  private record Command(String text, boolean typed) {}

  /** The commands not yet started, in the order they came */
  private final Queue<Command> commands = new ConcurrentLinkedQueue<>();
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
    commands.add(new Command(command.trim(), true));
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
      Command c = commands.poll();
      if (c == null) {
        PlatformTime.sleepSim(50);
        Thread.interrupted();
        continue;
      }
      boolean done;
      try {
        done = execute(c.text.split("\\s+"));
      } catch (RuntimeException e) {
        debugOut.println("'" + c.text + "' failed: " + e.getMessage());
        done = false;
      }
      report(c, done);
    }
    runner = null;
  }

  private void report(Command c, boolean done) {
    if (!c.typed)
      debugOut.println("'" + c.text + (done ? "' done" : "' not done"));
    else if (done)
      commander.success();
    else
      commander.failure();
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
    if (trigger.matches("(move|open|close)\\b.*"))
      commands.add(new Command(trigger.trim(), false));
  }

  @Override
  public void pause() {
    debugOut.println("Paused");
  }

  @Override
  public void stop() {
    debugOut.println("Stopped");
    // Commands not started before the stop are not done
    for (Command c; (c = commands.poll()) != null;)
      report(c, false);
  }
}
