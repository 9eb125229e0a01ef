package kin.env.obstacles;

import java.util.ArrayList;

import kin.env.geom.Geom2D;

/**
 * An obstacle is anything in the world that the robot can receive
 * proximity sensor input from
 * 
 */
public abstract class Obstacle {
	
	/** the 2D polygon shape of the object, at the moment the obstacle's top */
	private Geom2D geom;
	
	/**
	 * A plain obstacle that only keeps its ground shape; subclasses define its heights and
	 * collision behaviour.
	 */
	public Obstacle (Geom2D geom) {
		this.geom = geom;
	}
	
	/**
	 * @return	true if direction or position of the obstacle can change during simulation
	 */
	public abstract boolean isDynamic ();
	
	/**
	 * @return	MBR of the obstacle, an envelope same as geom, but rectangular
	 */
	public abstract double[] getMBR ();
	
	/**
	 * Access to the 2D polygon; no complex 3D shape should be present for obstacles,
	 * they can always have straight sides. These sides might just be invisible.
	 * If not, Geom2D can, with the right call, all the same deliver points with third dimension
	 * @return	geom
	 */
	public Geom2D getGeom () {
		return geom;
	}
	
	/**
	 * Used to find the distance of any point on any surface
	 * @return	height (z) of position (x,y)
	 */
	public abstract double getHeight (double x, double y);
	
	/**
	 * Used to find the distance of any point on any surface when the topmost side is unknown
	 * @return	lower height (z) of position (x,y)
	 */
	public abstract double getLowerHeight (double x, double y);
	
	/**
	 * @return	upper height (z) of the obstacle
	 */
	public abstract double getHeight ();
	
	/**
	 * @return	lower height (z) of the obstacle
	 */
	public abstract double getLowerHeight ();
	
	/**
	 * @return	center of gravity of the obstacle in world coordinates
	 */
	public abstract double[] centerOfGravity ();
	
	/**
	 * Decide which part of the surface of the polygon is nearest to the point
	 * If inside the polygon's projection, it is the top surface, as seen from above
	 * @return	double[n][3] vector matrix, [0] is actual nearest point and orthogonal vector(s)
	 * 			index [2] of X is 0 in case of face nearest, if point is on edge, XY defines the edge, Z the orthogonal
	 */
	public abstract double[][][] nearestPoint3D (double x, double y, double z);
	
	/**
	 * Returns pairs of point, movement vector and speed (index 2) needed to separate other from
	 * this obstacle, or null if they do not overlap.
	 */
	public abstract ArrayList<double[][]> moveOutObstacle (PolyhedricObstacle other);
	
	// ubiquitous-properties to steer the tracing
	private String debugName = null;
	
	/**
	 * @return id for tracking debug messages
	 */
	public String getDebugName () {
		// Without an explicit name, the simple class name is used, so several instances of one
		// class share the same id.
		if (debugName == null)
			return getClass().getSimpleName();
		return debugName;
	}
	
	/**
	 * 
	 * @param debugName	id for tracking debug messages
	 */
	public void setDebugName (String debugName) {
		this.debugName = debugName;
	}
	
}
