/* Stand-in for the outside Basics module: the result of Downhill. Only the members the
 * Simulator calls. See README.md.
 */
package basics.math.downhill;

/**
 * Result of {@link Downhill#computeMinimum}.
 */
public class DownhillResult
{
  /** best (mapped) argument found */
  public double[] x;
  /** number of iterations used */
  public int iterations;
  /** whether the function's minimumReached test was met at x */
  public boolean minimumReached;
}
