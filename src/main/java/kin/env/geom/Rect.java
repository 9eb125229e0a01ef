/*
 * Models an axis-aligned rectangle. Containment, center and bounds come straight from the sorted
 * corners. The border and line queries walk the four edges of getPoly2D as a closed loop.
 */
package kin.env.geom;

public class Rect extends Geom2D {
	public double x1,y1,x2,y2;
	/**
	 * Sorts the corners so that x1<=x2 and y1<=y2. For example, Rect(5,1,2,4) stores x1=2, y1=1,
	 * x2=5, y2=4.
	 */
	public Rect(double x1,double y1, double x2,double y2) {
		this.x1 = Math.min(x1,x2);
		this.y1 = Math.min(y1,y2);
		this.x2 = Math.max(x1,x2);
		this.y2 = Math.max(y1,y2);
	}
	/**
	 * Points on the border count as inside.
	 */
	@Override public boolean isInside(double px,double py) {
		return (px>=x1) && (px<=x2) && (py>=y1) && (py<=y2);
	}
	@Override public double[] center() {
		return new double[] {(x1+x2)/2,(y1+y2)/2};
	}
	/**
	 * Builds a new array on each call. The loops below run edge i from corner i to corner (i+1)%4,
	 * so the last edge closes back to (x1,y1).
	 */
	@Override public double[][] getPoly2D() {
		return new double[][] {{x1,y1},{x2,y1},{x2,y2},{x1,y2}};
	}
	/**
	 * Strict < keeps the first edge on ties.
	 */
	@Override public double[] nearestBorderPoint(double px, double py) {
		double[][] box = this.getPoly2D();
		double[] nearestPoint = null;
		double d = Double.POSITIVE_INFINITY;
		for(int i=0;i<4;i++) {
			double[] p = box[i];
			double[] q = box[(i+1)%4];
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
	 * Because of <=, the later edge wins ties. Normals turn the edge direction 90 degrees, so the
	 * edge (x1,y1)->(x2,y1) gives {0,-1}. A third row holds the next edge's normal when the point
	 * is within 0.01 of the edge's end.
	 */
	@Override public double[][] nearest(double px, double py) {
		double[][] box = this.getPoly2D();
		double[] nearestPoint = null;
		double[] normVec = null;
		double[]    normVec2 = null;
		double d = Double.POSITIVE_INFINITY;
		for(int i=0;i<4;i++) {
			double[] p = box[i];
			double[] q = box[(i+1)%4];
			double[] nearestPointToLine = basics.math.Geom.nearestToLineSegment(p[0],p[1],q[0],q[1],px,py);
			double dist = Math.hypot(nearestPointToLine[0]-px,nearestPointToLine[1]-py);
			if(dist<=d) {
				d = dist;
				nearestPoint = nearestPointToLine;
				normVec = basics.math.Matrix.normalize(new double[]{q[1]-p[1], p[0]-q[0]/*90deg-right*/});
				if(Math.hypot(nearestPoint[0]-q[0],nearestPoint[1]-q[1])<0.01) {
					double[] r = box[(i+2)%4];
					normVec2 = basics.math.Matrix.normalize(new double[] {r[1]-q[1], q[0]-r[0]/*90deg-right*/});
				}
				else
					normVec2 = null;
			}
		}
		if(normVec2!=null)
			return new double[][] {{nearestPoint[0],nearestPoint[1]},{normVec[0],normVec[1]},{normVec2[0],normVec2[1]}};
		return new double[][] {{nearestPoint[0],nearestPoint[1]},{normVec[0],normVec[1]}};
	}

	/**
	 * Returns the first edge hit in corner order; no hit throws.
	 */
	@Override public double[] intersectingBorderPoint(double px, double py, double qx, double qy) {
		double[][] box = this.getPoly2D();
		for(int i=0;i<box.length;i++) {
			double[] p = box[i];
			double[] q = box[(i+1)%box.length];
			double[] nearestPoint = basics.math.Geom.cutLineSegments(px,py,qx,qy,p[0],p[1],q[0],q[1]);
			if(nearestPoint!=null) {
				return new double[] {nearestPoint[0],nearestPoint[1]};
			}
		}
		throw new IllegalArgumentException("There must be an intersection");
	}
	@Override public double[] intersectWithLineOfSight(double px, double py, double dx, double dy) {
		double qx = px+dx;
		double qy = py+dy;
		// Looking toward +x from right of x2, or ending left of x1, cannot reach the rectangle.
		// The same holds for the other directions.
		if((dx>0 && (px>x2 || qx<x1))
		|| (dx<0 && (px<x1 || qx>x2))
		|| (dy>0 && (py>y2 || qy<y1))
		|| (dy<0 && (py<y1 || qy>y2)))
			return null;
		double[] nearestPoint = null;
		double[][] box = this.getPoly2D();
		for(int i=0;i<box.length;i++) {
			double[] p = box[i];
			double[] q = box[(i+1)%box.length];
			double[] solution = basics.math.Geom.cutLineSegments(px,py,qx,qy,p[0],p[1],q[0],q[1]);
			// Keeps the smallest third entry, returned as a fresh {x,y,third} array.
			if(solution!=null && (nearestPoint==null || solution[2]<nearestPoint[2]))
				nearestPoint = new double[] {solution[0],solution[1],solution[2]};
		}
		return nearestPoint;
	}
	/**
	 * True when the rectangle lies wholly in the given box, borders included.
	 */
	@Override public boolean isInsideMBR(double minX, double minY, double maxX, double maxY) {
		return (x1>=minX) && (y1>=minY) && (x2<=maxX) && (y2<=maxY);
	}
}
