/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.passives;

/**
 * A passive element of a closed chain.
 */
public interface LinearPassive
{
}
