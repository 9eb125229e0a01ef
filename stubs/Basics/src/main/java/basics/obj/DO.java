/* Stand-in for the outside Basics module: a double paired with an object. Only the members the
 * Simulator calls. See README.md.
 */
package basics.obj;

/**
 * A double value paired with an object.
 * @param <T> type of the object
 */
public class DO<T>
{
  /** the value */
  public double d;
  /** the object */
  public T obj;

  /**
   * @param d the value
   * @param obj the object
   */
  public DO(double d, T obj)
  {
    this.d = d;
    this.obj = obj;
  }
}
