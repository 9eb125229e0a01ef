/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.motors;

/**
 * A linear motor, moving between its flexible lengths (cm).
 */
public interface LinearMotor extends Motor
{
  double getMinFlexibleLength();
  double getMaxFlexibleLength();
}
