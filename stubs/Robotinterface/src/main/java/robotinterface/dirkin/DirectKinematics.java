/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.dirkin;

/**
 * Computes where the manipulator's end is for joint values.
 */
public interface DirectKinematics
{
  String getDKDescription();
}
