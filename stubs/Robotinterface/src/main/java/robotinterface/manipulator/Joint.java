/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.manipulator;

/**
 * A joint of a manipulator: the motor with its ID and the range of its values.
 */
public class Joint
{
  public static final int TYPE_SERVO = 1;
  public static final int TYPE_LINEAR_MOTOR = 2;
  
  /** TYPE_SERVO or TYPE_LINEAR_MOTOR */
  public int type;
  /** The motor's ID */
  public int id;
  public double minValue;
  public double maxValue;
  
  public Joint(int type, int id, double minValue, double maxValue)
  {
    this.type = type;
    this.id = id;
    this.minValue = minValue;
    this.maxValue = maxValue;
  }
}
