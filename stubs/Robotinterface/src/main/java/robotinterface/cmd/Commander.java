/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.cmd;

/**
 * Hands typed commands to the one registered listener, which answers each with success() or
 * failure().
 */
public interface Commander
{
  void registerCommandListener(CommandListener listener);
  void unregisterCommandListener(CommandListener listener);
  boolean hasCommandListener();
  void success();
  void failure();
  int currentCommandNumber();
}
