/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.trigger;

/**
 * Sends triggers between the controllers (numbers 0..n-1) and the other receivers registered
 * under their own numbers; -1 is the simulator as sender and all receivers as target.
 */
public interface TriggerSystem
{
  void register(int arbitraryNumber, TriggerReceiver receiver);
  void unregister(int arbitraryNumber, TriggerReceiver receiver);
  void sendTrigger(int from, int to, String trigger);
}
