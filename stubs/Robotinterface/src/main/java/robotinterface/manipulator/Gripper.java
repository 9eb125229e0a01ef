/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.manipulator;

/**
 * A gripper, opened (1) and closed (0).
 */
public interface Gripper
{
  String getDescription();
  /** @param value 1: open, 0: closed */
  void setGripper(double value);
  void openGripper();
  void closeGripper();
}
