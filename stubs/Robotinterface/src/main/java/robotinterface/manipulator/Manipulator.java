/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.manipulator;

import robotinterface.dirkin.DirectKinematics;
import robotinterface.invkin.InverseKinematics;

/**
 * A robot's manipulator, which hands its controller the kinematics.
 */
public interface Manipulator
{
  String getDescription();
  /** @throws UnsupportedOperationException if the skill is not set */
  DirectKinematics getDirectKinematics();
  /** @throws UnsupportedOperationException if the skill is not set or the method not supported */
  InverseKinematics getInverseKinematics();
}
