package kin.env.obstacles;

import basics.math.Geom;
import basics.math.Matrix;
import basics.math.solids.Polyhedron;
import basics.math.solids.SurfaceCollection;
import basics.obj.DO;

import java.util.ArrayList;

import kin.env.geom.Geom2D;
import kin.env.geom.Rect;

/**
 * A polyhedron-based representation of an obstacle, with usually
 * both heights identical
 * Needs more development and function; the geom concept
 * is not a polyhedron-style concept (actual point-based)
 * so this class just exists
 * 
 */
public abstract class PolyhedricObstacle extends Obstacle {
	
	/** convex shape definition, cm and orthogonal plane distance */
	private Polyhedron ph = null;
	
	public PolyhedricObstacle (Geom2D geom) {
		super(geom);
	}
	
	/**
	 * 
	 * @param ph	convex shape definition, may be null until updatePolyhedron sets it
	 */
	public PolyhedricObstacle (Polyhedron ph) {
		super(null);
		this.ph = ph;
	}
	
	/**
	 * 
	 * @param geom		2D ground projection polygon
	 * @param height	obstacle's uniform height
	 */
	public PolyhedricObstacle (Geom2D geom, double height) {
		// With a single height, the bottom always lies at z = 0.
		super(geom);
		double[][] geom3DLower = geom.getPolyAs3D(0);
		// Both rings are passed through the same ordering call before the polyhedron is built from
		// them.
		geom3DLower = basics.math.Geom.orderClocksense(geom3DLower, true);
		double[][] geom3DHigher = geom.getPolyAs3D(height);
		geom3DHigher = basics.math.Geom.orderClocksense(geom3DHigher, true);
		ph = new Polyhedron (geom3DLower, geom3DHigher);
	}
	
	/**
	 * 
	 * @param geom			2D ground projection polygon
	 * @param lowerHeight	obstacle's uniform lower height
	 * @param upperHeight	obstacle's uniform upper height
	 */
	public PolyhedricObstacle (Geom2D geom, double lowerHeight, double upperHeight) {
		super(geom);
		double[][] geom3DLower = geom.getPolyAs3D(lowerHeight);
		geom3DLower = basics.math.Geom.orderClocksense(geom3DLower, true);
		double[][] geom3DHigher = geom.getPolyAs3D(upperHeight);
		geom3DHigher = basics.math.Geom.orderClocksense(geom3DHigher, true);
		ph = new Polyhedron (geom3DLower, geom3DHigher);
	}
	
	/**
	 * 
	 * @param geom			2D ground projection must be rectangle
	 * @param h1, h2		heights of one face at its first and second end
	 * @param h3, h4		heights of the other face at its first and second end
	 * @param inclineX		true if the heights change along x, false if along y
	 */
	public PolyhedricObstacle (Geom2D geom, double h1, double h2, double h3, double h4, boolean inclineX) {
		super(geom);
		if (!(geom instanceof Rect))
			throw new IllegalArgumentException ("Two-height-PolyhedricObstacles (Wedge, Slope) can only have rectangular ground projection");
		double x1 = ((Rect) geom).x1;
		double y1 = ((Rect) geom).y1;
		double x2 = ((Rect) geom).x2;
		double y2 = ((Rect) geom).y2;
		double[] top11, top12, top21, top22, geom11, geom12, geom21, geom22;
		// Along x, the y1 and y2 corners at one x share a height. Along y, the x1 and x2 corners
		// share it. The h3/h4 face is passed to the Polyhedron first.
		if (inclineX) {
			top11 = new double[]{x1,y1,h3};
			top12 = new double[]{x2,y1,h4};
			top21 = new double[]{x1,y2,h3};
			top22 = new double[]{x2,y2,h4};
			geom11 = new double[]{x1,y1,h1};
			geom12 = new double[]{x2,y1,h2};
			geom21 = new double[]{x1,y2,h1};
			geom22 = new double[]{x2,y2,h2};
		} else {
			top11 = new double[]{x1,y1,h3};
			top12 = new double[]{x2,y1,h3};
			top21 = new double[]{x1,y2,h4};
			top22 = new double[]{x2,y2,h4};
			geom11 = new double[]{x1,y1,h1};
			geom12 = new double[]{x2,y1,h1};
			geom21 = new double[]{x1,y2,h2};
			geom22 = new double[]{x2,y2,h2};
		}
		ph = new Polyhedron (
				top11, top12, top21, top22,
				geom11, geom12, geom21, geom22);
	}
	
	public void updatePolyhedron (Polyhedron ph) {
		this.ph = ph;
	}
	
	public Polyhedron getPolyhedron () {
		return ph;
	}
	
	@Override
	public double[] getMBR () {
		return ph.getMBR();
	}

	/**
	 * Find the distance of this obstacle to some other obstacle
	 * @param other	obstacle to compare with
	 * @return	pairs of point and movement vector needed to separate the obstacles, or null if they do not overlap
	 */
	@Override
	public ArrayList<double[][]> moveOutObstacle (PolyhedricObstacle other) {
		// An obstacle never has to be moved out of itself.
		if (other == this)
			return null;
		// The test is tried in both directions. If either direction finds a separating plane, the
		// obstacles do not overlap; otherwise the direction with the smaller depth wins.
		DO<ArrayList<double[][]>> diff1 = moveOutOf (getPolyhedron(), other.getPolyhedron(), false);
		if (diff1 == null)
			return null;
		DO<ArrayList<double[][]>> diff2 = moveOutOf (other.getPolyhedron(), getPolyhedron(), true);
		if (diff2 == null)
			return null;
		if (diff1.d < diff2.d)
			return diff1.obj;
		else
			return diff2.obj;
	}
	
	private DO<ArrayList<double[][]>> moveOutOf (Polyhedron ph1, SurfaceCollection ph2, boolean reverse) {
		ArrayList<double[][]> bestPair = null;
		double bestMin = Double.POSITIVE_INFINITY;
		for (int i=0; i<ph1.surfaceCount(); i++) {
			double[][] nextPlane = ph1.getPlane(i);
			ph1.getSurface(i);
			ArrayList<double[][]> nextPair = new ArrayList<double[][]>();
			// -1 marks that no vertex of ph2 has been found inside this plane yet.
			double nextMax = -1;		// FUTURE CHANGE & PRECISION threshold
			for (int j=0; j<ph2.getVertexes().length; j++) {
				double[] nextVertex = ph2.getVertexes()[j];
				double[] nearestVertex = null;
				double[][] tri0 = Geom.nearestPlanePoint(nextPlane[0], nextPlane[1], nextVertex);
				// Skips vertices that are not on the inner side of this plane.
				if (tri0[1][0] <= 0)
					continue;			// check dot-products later: on outside of plane (0) or inside/front (-1)
				nearestVertex = tri0[0];
				double[] difVector = Matrix.sub(nearestVertex, nextVertex);
				double difVectorSize = Matrix.magnitude(difVector);
				// Penetrations under 0.1 cm are treated as touching.
				if (difVectorSize < 0.1)
					continue;			// PRECISION threshold
				if (difVectorSize > nextMax)
					nextMax = difVectorSize;
				if (reverse)
					nextPair.add(new double[][]{nearestVertex, Matrix.multiply(difVector, -1), null});		// plane distance without sign, turned direction
				else
					nextPair.add(new double[][]{nextVertex, difVector, null});
			}
			// No vertex lies inside this plane, so it separates the two shapes and there is no
			// overlap.
			if (nextMax < 0)
				return null;
			// The plane with the smallest worst penetration gives the shortest way out.
			if (nextMax < bestMin) {
				bestMin = nextMax;
				bestPair = nextPair;
			}
		}
		return new DO<ArrayList<double[][]>>(bestMin, bestPair);
	}
}
