/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.invkin;

/**
 * Finds the motor values that bring the manipulator's end to a position.
 */
public interface InverseKinematics
{
  String getIKDescription();
  /**
   * @param targetPos the position
   * @param reference 1: world coordinates, 2: the robot's own coordinates
   * @throws IllegalArgumentException if the position is out of reach
   * @throws RuntimeException if the position was not reached
   */
  MotorConfiguration motorSettingsForPos(double[] targetPos, int reference);
}
