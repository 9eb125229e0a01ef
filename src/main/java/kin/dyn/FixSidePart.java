package kin.dyn;

/**
 * Part with hierarchical lower number than connected part via a
 * connector on this component side of the connection,
 * has reference coordinate system in connector coordinate system,
 * part connected on tail-side of the connector via other point
 *
 */
public interface FixSidePart {

}
