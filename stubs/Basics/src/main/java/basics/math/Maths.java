/* Stand-in for the outside Basics module: scalar maths. Only the members the Simulator calls.
 * See README.md.
 */
package basics.math;

/**
 * Static scalar functions.
 */
public final class Maths
{
  private Maths()
  {
  }

  /**
   * @return the length of the 3-D vector (x, y, z)
   */
  public static double hypot(double x, double y, double z)
  {
    return Math.sqrt(x * x + y * y + z * z);
  }
}
