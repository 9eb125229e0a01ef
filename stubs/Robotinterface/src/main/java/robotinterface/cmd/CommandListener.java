/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.cmd;

/**
 * Listens for commands from the commander.
 */
public interface CommandListener
{
  void command(String command) throws Exception;
  void interrupt() throws Exception;
}
