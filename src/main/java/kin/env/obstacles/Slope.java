/*
 * Models a ramp on a rectangular footprint, with its bottom on the ground. The top rises linearly
 * from height1 at the low-coordinate edge to height2 at the high edge, along either x or y. The
 * constructor caches the rectangle corners, the slope per unit length and the unit normal of the
 * top plane, and getHeight and nearestPoint3D reuse these. nearestPoint3D first tries a direct
 * projection onto the incline and otherwise falls back to the nearest footprint edge.
 */
package kin.env.obstacles;

import basics.math.Geom;
import basics.math.Matrix;
import basics.util.ArrayUtil;

import kin.env.geom.Geom2D;
import kin.env.geom.Rect;

/** An inclined slope with elevation interpolated between heightStart and heightEnd */
public class Slope extends PolyhedricObstacle{

	/** Height at slope's start/end point. */
	public double height1, height2;

	/** Indicates whether the slope inclines along the (x) axis, otherwise along the (y) axis */
	private boolean inclineX = true;

	/** color as int-array and in two different forms: {@link java.awt.Color} and for JavaFX drawing: {@link javafx.scene.paint.Color} */
	public int[] colI = null;
	public java.awt.Color colTrans = null;
	public javafx.scene.paint.Color colFX = null;

	private double x1,y1, x2,y2;
	private double deltaInc;
	private double deltaX, deltaY, deltaHeight;
	private double minHeight, maxHeight;
	private double[] topNormal;



//################################################################################################
//----------------------------  CLASS  -----------------------------------------------------------
//################################################################################################


	public Slope(double height1start, double height1end, boolean inclineX, int[] color, Geom2D groundProj){
		// The two zeros sit where Wedge passes its lower end heights, which matches getLowerHeight
		// returning 0.
		super(groundProj, height1start, height1end, 0,0, inclineX);
		if(!(groundProj instanceof Rect)) throw new IllegalArgumentException("Slopes can only have rectangular ground projection");
		x1 = ((Rect)groundProj).x1;
		y1 = ((Rect)groundProj).y1;
		x2 = ((Rect)groundProj).x2;
		y2 = ((Rect)groundProj).y2;
		height1 = height1start;
		height2 = height1end;
		this.inclineX = inclineX;
		deltaX = x2-x1;
		deltaY = y2-y1;
		deltaHeight = height1end-height1start;
		minHeight = Math.min(height1start, height1end);
		maxHeight = Math.max(height1start, height1end);
		if(inclineX){
			if(x2-x1 < 1e-9) throw new IllegalArgumentException("Slope's deltaX too small");
			// Height change per unit length: with heights 0 to 1 over x from 0 to 2 this is 0.5,
			// so getHeight at x=1 gives 0.5.
			deltaInc = (height1end-height1start) / (x2-x1);
			// Perpendicular to the incline direction (dx, 0, dh) and with positive z, so it points
			// up and away from the rising side; for the heights above it is (-1,0,2)/sqrt(5).
			topNormal = Matrix.normalize(new double[]{height1start-height1end, 0., x2-x1});
		}
		else{
			if(y2-y1 < 1e-9) throw new IllegalArgumentException("Slope's deltaY too small");
			deltaInc = (height1end-height1start) / (y2-y1);
			topNormal = Matrix.normalize(new double[]{0., height1start-height1end, y2-y1});
		}

		defineColor(color);
	}

	private void defineColor(int[] color){
		colI = color;
		// Alpha 180 of 255 makes the AWT color partly transparent.
		colTrans = new java.awt.Color(colI[0], colI[1], colI[2], 180);
		colFX = javafx.scene.paint.Color.rgb(colI[0], colI[1], colI[2]);
	}

	@Override
	public boolean isDynamic(){return false;}

	@Override
	public double getHeight(){
		throw new IllegalArgumentException("Slopes do not have a single height");
	}

	@Override
	public double getHeight(double x, double y){
		// The height is linear in the incline coordinate only and is not clamped, so points
		// outside the rectangle get an extrapolated value.
		if(inclineX) return (x-x1) * deltaInc + height1;
		return (y-y1) * deltaInc + height1;
	}

	@Override
	public double getLowerHeight(){
		return 0;
	}

	@Override
	public double getLowerHeight(double x, double y){
		return 0;
	}

	@Override
	public double[] centerOfGravity(){
		double[] center = getGeom().center();
		// The z value is half the mean of the two end heights.
		return new double[]{center[0], center[1], (minHeight+maxHeight)/4.};
	}

	/** @see kin.env.obstacles.Obstacle#nearestPoint3D(double, double, double) */
	@Override
	public double[][][] nearestPoint3D(double x, double y, double z){
		// shortcut for quick incline checking
		double[] projAx;
		if(inclineX){
			if(y>=y1 && y<=y2){
				// Works in the x-z plane: it projects (x,z) onto the top edge line that starts at
				// (x1,height1) and runs along (deltaX,deltaHeight), and index 2 of the result is
				// used as the line parameter, 0 at the start and 1 at the end.
				projAx = Geom.projectOnLine(x1,height1, deltaX,deltaHeight, x,z);
				double t = projAx[2];
				// The shortcut applies only when the point lies within the rectangle's y range and
				// projects inside the edge; it then returns a single top point with topNormal, and
				// the third slot is null.
				if(t>=0 && t<=1) return new double[][][]{{{projAx[0], y, projAx[1]}}, {topNormal}, null};
			}
		}
		else{
			if(x>=x1 && x<=x2){
				projAx = Geom.projectOnLine(y1,height1, deltaY,deltaHeight, y,z);
				double t = projAx[2];
				if(t>=0 && t<=1) return new double[][][]{{{x, projAx[0], projAx[1]}}, {topNormal}, null};
			}
		}

		// Fallback: row 0 is the nearest footprint point, and the remaining rows are turned into
		// horizontal edge normals.
		double[][] nearestBot = getGeom().nearest(x, y);
		double height = getHeight(nearestBot[0][0], nearestBot[0][1]);

		double[][][] nearest = new double[3][][];
			nearest[0] = new double[1][];
			// z is clamped to the local top, so a point beside the slope maps onto the side wall
			// at its own height, or onto the top edge if it is higher.
			nearest[0][0] = new double[]{nearestBot[0][0], nearestBot[0][1], Math.min(z, height)};
			nearest[1] = new double[nearestBot.length-1][];
			for(int i=1; i<nearestBot.length; ++i) nearest[1][i-1] = new double[]{nearestBot[i][0], nearestBot[i][1], 0};
		// At or below the top only the side normals apply; above it the top plane's normal is
		// appended.
		if(z <= height) return nearest;

		nearest[1] = ArrayUtil.append(nearest[1], topNormal);
		return nearest;
	}

}
