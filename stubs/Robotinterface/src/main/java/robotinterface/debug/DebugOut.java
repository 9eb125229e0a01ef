/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.debug;

/**
 * Debug output of a controller or trigger processor.
 */
public interface DebugOut
{
  void println(String s);
}
