/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.motors;

/**
 * A servo, turning between its flexible angles (rad).
 */
public interface Servo extends Motor
{
  double getMinFlexibleAngle();
  double getMaxFlexibleAngle();
}
