/*
 * Models a circle by center and radius and answers the Geom2D queries in closed form. Containment
 * uses the distance to the center, and border points come from scaling the offset to the radius.
 * Line hits come from basics.math.Geom.intersectLineCircle.
 */
package kin.env.geom;

//TODO: sweep cut ... z.B. für passede-vorbei-Protokoll
public class Circle extends Geom2D {
	/**
	 * Vertex count for getPoly2D, which gives an 18-degree step.
	 */
	private final static int CIRCLE_SEGMENTS = 20;
	public double centerX,centerY,rad;
	public Circle(double centerX, double centerY, double rad) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.rad = rad;
	}
	@Override public boolean isInside(double px,double py) {
		return Math.hypot(px-centerX,py-centerY) <= rad;
	}
	/**
	 * Vertex i sits at angle 2π·i/20. For example, i=5 gives π/2, the point (centerX,
	 * centerY+rad).
	 */
	@Override public double[][] getPoly2D() {
		double[][] poly = new double[CIRCLE_SEGMENTS][];
		for(int i=0;i<CIRCLE_SEGMENTS;i++) {
			double angle = 2*Math.PI * i/CIRCLE_SEGMENTS;
			poly[i] = new double[] {centerX+Math.cos(angle)*rad, centerY+Math.sin(angle)*rad};
		}
		return poly;
	}
	@Override public double[] center() {
		return new double[] {centerX,centerY};
	}
	/**
	 * Scales the offset from the center to length rad. With center (0,0), rad 2 and point (3,4),
	 * dist is 5 and the result is (1.2,1.6). A point within 1E-10 of the center gets (centerX+rad,
	 * centerY).
	 */
	@Override public double[] nearestBorderPoint(double px, double py) {
		double dx = px-centerX, dy=py-centerY;
		double dist = Math.hypot(dx,dy);
		//TODO: was sollte das sinnvollerweise zurückgeben?
		if(dist<1E-10) return new double[] {centerX+rad,centerY};
		dx *= rad/dist;
		dy *= rad/dist;
		return new double[] {centerX+dx,centerY+dy};
	}
	/**
	 * The second row is the unit radial direction, the scaled offset divided by rad; at the center
	 * it defaults to {1,0}.
	 */
	@Override public double[][] nearest(double px, double py) {
		double dx = px-centerX, dy=py-centerY;
		double dist = Math.hypot(dx,dy);
		//TODO: was sollte das sinnvollerweise zurückgeben?
		if(dist<1E-10) return new double[][] {{centerX+rad,centerY},{1,0}};
		dx *= rad/dist;
		dy *= rad/dist;
		return new double[][] {{centerX+dx,centerY+dy},{dx/rad,dy/rad}};
	}

	/**
	 * Of two hits, the one nearer q is returned; no hit throws.
	 */
	@Override public double[] intersectingBorderPoint(double px, double py, double qx, double qy) {
		double[][] solutions = basics.math.Geom.intersectLineCircle(centerX,centerY,rad,px,py,qx,qy);
		if(solutions.length==0) throw new IllegalArgumentException("There must be an intersection");
		else if(solutions.length==1) return new double[] {solutions[0][0],solutions[0][1]};
		if(Math.hypot(qx-solutions[0][0],qy-solutions[0][1])<Math.hypot(qx-solutions[1][0],qy-solutions[1][1]))
			return new double[] {solutions[0][0],solutions[0][1]};
		return new double[] {solutions[1][0],solutions[1][1]};
	}
	@Override public double[] intersectWithLineOfSight(double px, double py, double dx, double dy) {
		double qx = px+dx, qy = py+dy;
		// Rejects early when, on an axis with movement, the start already lies past the circle in
		// the viewing direction or the end stops short of it.
		if((dx>0 && (px>centerX+rad || qx<centerX-rad))
		|| (dx<0 && (px<centerX-rad || qx>centerX+rad))
		|| (dy>0 && (py>centerY+rad || qy<centerY-rad))
		|| (dy<0 && (py<centerY-rad || qy>centerY+rad)))
			return null;
		double[][] solutions = basics.math.Geom.intersectLineCircle(centerX,centerY,rad,px,py,qx,qy);
		if(solutions.length==0) return null;
		// Only solutions whose third entry is in [0,1] count. Of two, the smaller third entry
		// wins, and that row is returned as is.
		boolean firstSol = (solutions[0][2]>=0) && (solutions[0][2]<=1);
		boolean secondSol = (solutions.length>1) && (solutions[1][2]>=0) && (solutions[1][2]<=1);
		if(firstSol) {
			if(secondSol)
				return (solutions[0][2]<solutions[1][2]) ? solutions[0] : solutions[1];
			return solutions[0];
		}
		if(secondSol)
			return solutions[1];
		return null;
	}
	/**
	 * True only when the circle's whole bounding square fits in the box.
	 */
	@Override public boolean isInsideMBR(double minX,double minY,double maxX,double maxY) {
		return (centerX-rad>=minX) && (centerY-rad>=minY) && (centerX+rad<=maxX) && (centerY+rad<=maxY);
	}
}
