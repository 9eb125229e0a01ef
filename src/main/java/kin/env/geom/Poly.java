/*
 * Models a closed polygon whose last vertex joins the first, and answers the Geom2D queries by
 * walking each edge with basics.math.Geom helpers. The constructor caches the bounding box and the
 * vertex average once. isInside and intersectWithLineOfSight use that box to reject far points
 * before walking the edges.
 */
package kin.env.geom;

/** Ein 2D-Polygon. */
public class Poly extends Geom2D {
	/**
	 * Shares the caller's array, so later edits do not reach the cached bounds or center.
	 */
	public double[][] points;
	private double minPx = Double.POSITIVE_INFINITY;
	private double minPy = Double.POSITIVE_INFINITY;
	private double maxPx = Double.NEGATIVE_INFINITY;
	private double maxPy = Double.NEGATIVE_INFINITY;
	private double cx,cy;
	/**
	 * Null, or fewer than 3 vertices, throws. The center is the vertex average:
	 * (0,0),(2,0),(2,2),(0,2) gives (1,1).
	 */
	public Poly(double[][] boundary) {
		if((boundary==null) || (boundary.length<3))
			throw new IllegalArgumentException("Poly requires at least 3 points");
		cx=0; cy=0;
		this.points = boundary;
		for(double[] p : boundary) {
			minPx = Math.min(minPx,p[0]);
			minPy = Math.min(minPy,p[1]);
			maxPx = Math.max(maxPx,p[0]);
			maxPy = Math.max(maxPy,p[1]);		
			cx += p[0]; cy += p[1];
		}
		cx /= boundary.length;
		cy /= boundary.length;
	}

	/**
	 * Counts the edges whose sweep-line result has a first entry >=0 and a second entry in [0,1).
	 * An odd count means inside.
	 */
	@Override public boolean isInside(double px, double py) {
		if(px<minPx || px>maxPx || py<minPy || py>maxPy) return false;
		int leftSideCount = 0;
		for(int i=0;i<points.length;i++) {
			double[] p = points[i];
			double[] q = points[(i+1)%points.length];
			double[] leftBorderPoint = basics.math.Geom.cutHorizontalSweepLine(px,py,p[0],p[1],q[0]-p[0],q[1]-p[1]);
			if(leftBorderPoint!=null) {
				if((leftBorderPoint[0]>=0)
				&& (leftBorderPoint[1]>=0)
				&& (leftBorderPoint[1]<1))
					leftSideCount++;
			}
		}
		return (leftSideCount & 0x1)!=0;
	}
	@Override public double[] center() {
		return new double[] {cx,cy};
	}
	/**
	 * Strict < keeps the first edge on ties. The helper's array is returned directly.
	 */
	@Override public double[] nearestBorderPoint(double px, double py) {
		double[] nearestPoint = null;
		double d = Double.POSITIVE_INFINITY;
		for(int i=0;i<points.length;i++) {
			double[] p = points[i];
			double[] q = points[(i+1)%points.length];
			double[] nearestPointToLine = basics.math.Geom.nearestToLineSegment(p[0],p[1],q[0],q[1],px,py);
			double dist = Math.hypot(nearestPointToLine[0]-px,nearestPointToLine[1]-py);
			if(dist<d) {
				d = dist;
				nearestPoint = nearestPointToLine;
			}
		}
		return nearestPoint;
	}
	/**
	 * Because of <=, the later edge wins ties. Each normal turns the edge direction 90 degrees:
	 * edge (0,0)->(2,0) gives {0,-2}, normalized to {0,-1}. If the chosen point is within 0.01 of
	 * that edge's end, a third row holds the next edge's normal.
	 */
	@Override public double[][] nearest(double px, double py) {
		double[] nearestPoint = null;
		double[] normVec = null;
		double[] 	   normVec2 = null;
		double d = Double.POSITIVE_INFINITY;
		for(int i=0;i<points.length;i++) {
			double[] p = points[i];
			double[] q = points[(i+1)%points.length];
			double[] nearestPointToLine = basics.math.Geom.nearestToLineSegment(p[0],p[1],q[0],q[1],px,py);
			double dist = Math.hypot(nearestPointToLine[0]-px,nearestPointToLine[1]-py);
			if(dist<=d) {
				d = dist;
				nearestPoint = nearestPointToLine;
				normVec = basics.math.Matrix.normalize(new double[] {q[1]-p[1], p[0]-q[0]/*90deg-right*/});
				if(Math.hypot(nearestPoint[0]-q[0],nearestPoint[1]-q[1])<0.01) {
					double[] r = points[(i+2)%points.length];
					normVec2 = basics.math.Matrix.normalize(new double[] {r[1]-q[1], q[0]-r[0]/*90deg-right*/});
				} else
					normVec2 = null;
			}
		}
		if(normVec2!=null)
			return new double[][] {{nearestPoint[0],nearestPoint[1]},{normVec[0],normVec[1]},{normVec2[0],normVec2[1]}};
		return new double[][] {{nearestPoint[0],nearestPoint[1]},{normVec[0],normVec[1]}};
	}
	/**
	 * Returns the first hit in vertex order, not the hit nearest an end point; no hit throws.
	 */
	@Override public double[] intersectingBorderPoint(double px, double py, double qx, double qy) {
		for(int i=0;i<points.length;i++) {
			double[] p = points[i];
			double[] q = points[(i+1)%points.length];
			double[] nearestPoint = basics.math.Geom.cutLineSegments(px,py,qx,qy,p[0],p[1],q[0],q[1]);
			if(nearestPoint!=null)
				return new double[] {nearestPoint[0],nearestPoint[1]};
		}
		throw new IllegalArgumentException("There must be an intersection");
	}
	@Override public double[] intersectWithLineOfSight(double px, double py, double dx, double dy) {
		double qx = px+dx;
		double qy = py+dy;
		// Applies the same per-axis rejection, here against the cached bounding box.
		if((dx>0 && (px>maxPx || qx<minPx))
		|| (dx<0 && (px<minPx || qx>maxPx))
		|| (dy>0 && (py>maxPy || qy<minPy))
		|| (dy<0 && (py<minPy || qy>maxPy)))
			return null;
		double[] nearestPoint = null;
		for(int i=0;i<points.length;i++) {
			double[] p = points[i];
			double[] q = points[(i+1)%points.length];
			double[] solution = basics.math.Geom.cutLineSegments(px,py,qx,qy,p[0],p[1],q[0],q[1]);
			// Keeps the hit with the smallest third entry, copied into a fresh {x,y,third} array.
			if(solution!=null && (nearestPoint==null || solution[2]<nearestPoint[2]))
				nearestPoint = new double[] {solution[0],solution[1],solution[2]};
		}
		return nearestPoint;
	}
	@Override public boolean isInsideMBR(double minX, double minY, double maxX, double maxY) {
		return (minPx>=minX) && (minPy>=minY) && (maxPx<=maxX) && (maxPy<=maxY);
	}
	/**
	 * Returns the internal array itself.
	 */
	@Override public double[][] getPoly2D() {
		return points;
	}
}
