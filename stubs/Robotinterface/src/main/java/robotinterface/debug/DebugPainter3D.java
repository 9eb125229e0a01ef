/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.debug;

/**
 * 3D debug painting, in named overlays.
 */
public interface DebugPainter3D
{
  /** @return the overlay of this name, created when it is new */
  DebugPainterOverlay3D getOverlay3D(String name);
}
