/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface;

import robotinterface.cmd.Commander;
import robotinterface.debug.DebugOut;
import robotinterface.debug.DebugPainter3D;
import robotinterface.manipulator.Gripper;
import robotinterface.manipulator.Manipulator;
import robotinterface.trigger.TriggerReceiver;
import robotinterface.trigger.TriggerSystem;

/**
 * The program that controls a robot. The simulator creates it by class name, sets its fields,
 * then calls configure() (if it has a configuration) and init(). Start runs run() on a thread
 * of its own in state RUN; run() returns when the state is no longer RUN (Pause or Stop), after
 * which the simulator calls pause() or stop().
 */
public abstract class RobotController implements TriggerReceiver
{
  /** The robot's instance number, also its trigger number */
  public int instanceNumber;
  /** Where commands come from */
  public Commander commander;
  /** The trigger system */
  public TriggerSystem triggerSystem;
  /** Debug output */
  public DebugOut debugOut;
  /** Evaluates the environment's variables */
  public Evaluator eval;
  /** The robot's manipulator with its kinematics */
  public Manipulator manipulator;
  /** The robot's gripper */
  public Gripper gripper;
  /** 3D debug painting */
  public DebugPainter3D debugPainter3D;
  
  private static final int NONE = 0, RUN = 1, PAUSE = 2, STOP = 3;
  private volatile int state = NONE;
  
  public abstract String getDescription();
  public abstract boolean requiresConfiguration();
  /** @throws IllegalArgumentException if the configuration is rejected */
  public abstract void configure(String configuration) throws Exception;
  public abstract void init() throws Exception;
  public abstract void run() throws Exception;
  public abstract void pause() throws Exception;
  public abstract void stop() throws Exception;
  
  /** @return the controller's name, its class name by default */
  public String getName()
  {
    return getClass().getSimpleName();
  }
  
  public void setStateRun() { state = RUN; }
  public void setStatePause() { state = PAUSE; }
  public void setStateStop() { state = STOP; }
  public boolean isRunning() { return state == RUN; }
  public boolean isPaused() { return state == PAUSE; }
  public boolean isStopped() { return state == STOP; }
}
