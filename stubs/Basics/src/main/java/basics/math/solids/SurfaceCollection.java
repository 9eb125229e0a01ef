/* Stand-in for the outside Basics module: a solid bounded by planar surfaces. Only the members
 * the Simulator calls. See README.md.
 */
package basics.math.solids;

/**
 * A solid bounded by planar surfaces.
 */
public interface SurfaceCollection
{
  /**
   * @return copies of all distinct vertices
   */
  double[][] getVertexes();
}
