/* Stand-in for the outside Basics module: the function minimised by Downhill. Only the members
 * the Simulator calls. See README.md.
 */
package basics.math.downhill;

/**
 * A function of several variables to be minimised by {@link Downhill}.
 */
public interface DownhillFunction
{
  /**
   * @return the number of variables
   */
  int dimensions();

  /**
   * @return the starting point
   */
  double[] initialArgument();

  /**
   * @return the initial simplex step per variable; a step of 0 keeps that variable fixed
   */
  double[] initialSimplexDelta();

  /**
   * @return x mapped into the feasible region (e.g. clamped into bounds); applied to every point
   *         before it is evaluated
   */
  double[] mapToArgument(double[] x);

  /**
   * @param userData extra data for the function; may be null
   * @return the value to be minimised at x
   */
  double value(double[] x, Object[] userData);

  /**
   * @return whether the search can stop with x, whose value is currentMinValue
   */
  boolean minimumReached(double[] x, double currentMinValue);
}
