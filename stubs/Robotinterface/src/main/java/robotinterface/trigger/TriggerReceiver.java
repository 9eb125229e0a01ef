/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.trigger;

/**
 * Receives the triggers the trigger system sends to its number.
 */
public interface TriggerReceiver
{
  void receiveTrigger(String trigger) throws Exception;
}
