/* Stand-in for the outside Basics module: array helpers. Only the members the Simulator calls.
 * See README.md.
 */
package basics.util;

import java.util.Arrays;

/**
 * Static array helpers.
 */
public final class ArrayUtil
{
  private ArrayUtil()
  {
  }

  /**
   * @return a new array: the rows of array (not copied) followed by element
   */
  public static double[][] append(double[][] array, double[] element)
  {
    double[][] r = Arrays.copyOf(array, array.length + 1);
    r[array.length] = element;
    return r;
  }
}
