/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.trigger;

import robotinterface.Evaluator;
import robotinterface.debug.DebugOut;

/**
 * Processes triggers outside the robots. The simulator creates it by class name, sets its
 * fields, registers it under its instance number, then calls configure() and init().
 */
public abstract class TriggerProcessor implements TriggerReceiver
{
  public int instanceNumber;
  public TriggerSystem triggerSystem;
  public DebugOut debugOut;
  public Evaluator eval;
  
  public abstract String getDescription();
  public abstract boolean requiresConfiguration();
  /** @throws IllegalArgumentException if the configuration is rejected */
  public abstract void configure(String configuration);
  public abstract void init() throws Exception;
}
