/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.motors;

/**
 * A motor that moves toward a target value at its speed: an angle in rad for a servo, a length
 * in cm for a linear motor.
 */
public interface Motor
{
  /** @throws IllegalArgumentException if the value is not supported */
  void setTargetValue(double value);
  boolean isMoving();
  boolean nearlyReached();
  void waitTargetReached();
  void waitTargetNearlyReached();
  double getMaxFlexibleSpeed();
  double getMinFlexibleSpeed();
}
