/*
 * Marker interface with no members; several component classes implement it.
 */
package kin.dyn;

public interface TailSidePart {

}
