/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.debug;

/**
 * A named 3D overlay a controller draws on (world coordinates in cm, colours 0..255).
 */
public interface DebugPainterOverlay3D
{
  void clear();
  void drawPoint(double x, double y, double z, int r, int g, int b);
  void drawLine(double x0, double y0, double z0, double x1, double y1, double z1, int r, int g, int b);
}
