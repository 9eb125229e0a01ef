/*
 * A block on a rectangular footprint whose top and bottom are two independent planes, so it can
 * float above the ground. Each plane is interpolated linearly between its start and end heights
 * along x or y. The constructor caches the slopes and outward normals of both planes, and
 * getHeight and getLowerHeight evaluate them. nearestPoint3D projects onto the bottom incline and
 * then the top incline, and otherwise falls back to the nearest footprint edge with z clamped
 * between the two surfaces.
 */
package kin.env.obstacles;

import basics.math.Geom;
import basics.math.Matrix;
import basics.util.ArrayUtil;

import kin.env.geom.Geom2D;
import kin.env.geom.Rect;

/** An inclined wedge with given floor and roof elevation interpolated between heightStart and heightEnd */
public class Wedge extends PolyhedricObstacle{

	/** Upper and lower height at the wedge's start/end point. */
	public double upperHeight1, upperHeight2;
	public double lowerHeight1, lowerHeight2;


	/** Indicates whether the wedge inclines along the (x) axis, otherwise along the (y) axis */
	private boolean inclineX = true;

	/** color as int-array and in two different forms: {@link java.awt.Color} and for JavaFX drawing: {@link javafx.scene.paint.Color} */
	public int[] colI = null;
	public java.awt.Color colTrans = null;
	public javafx.scene.paint.Color colFX = null;

	private double x1,y1, x2,y2;
	private double upperDeltaInc, lowerDeltaInc;
	private double deltaX, deltaY, upperDeltaHeight, lowerDeltaHeight;
	private double upperMinHeight, upperMaxHeight, lowerMinHeight, lowerMaxHeight;
	private double[] topNormal, bottomNormal;



//################################################################################################
//----------------------------  CLASS  -----------------------------------------------------------
//################################################################################################


	public Wedge(double upperHeight1, double upperHeight2, double lowerHeight1, double lowerHeight2, boolean inclineX
			, int[] color, Geom2D groundProj){
		super(groundProj, upperHeight1, upperHeight2, lowerHeight1, lowerHeight2, inclineX);
		if(!(groundProj instanceof Rect)) throw new IllegalArgumentException("Wedges can only have rectangular ground projection");
		x1 = ((Rect)groundProj).x1;
		y1 = ((Rect)groundProj).y1;
		x2 = ((Rect)groundProj).x2;
		y2 = ((Rect)groundProj).y2;
		this.upperHeight1 = upperHeight1;
		this.upperHeight2 = upperHeight2;
		this.lowerHeight1 = lowerHeight1;
		this.lowerHeight2 = lowerHeight2;
		this.inclineX = inclineX;
		deltaX = x2-x1;
		deltaY = y2-y1;
		upperDeltaHeight = upperHeight2-upperHeight1;
		lowerDeltaHeight = lowerHeight2-lowerHeight1;
		upperMinHeight = Math.min(upperHeight1, upperHeight2);
		upperMaxHeight = Math.max(upperHeight1, upperHeight2);
		lowerMinHeight = Math.min(lowerHeight1, lowerHeight2);
		lowerMaxHeight = Math.max(lowerHeight1, lowerHeight2);
		if(inclineX){
			if(x2-x1 < 1e-9) throw new IllegalArgumentException("Wedges's deltaX too small");
			// Same formula as in Slope, the height change per unit of x, computed once for each
			// surface.
			upperDeltaInc = (upperHeight2-upperHeight1) / (x2-x1);
			topNormal = Matrix.normalize(new double[]{upperHeight1-upperHeight2, 0., x2-x1});
			lowerDeltaInc = (lowerHeight2-lowerHeight1) / (x2-x1);
			// The components are negated relative to the top normal's form, so z is x1-x2 < 0 and
			// the normal points down; e.g. lower heights 1 to 2 over dx 4 give (1,0,-4)/sqrt(17).
			bottomNormal = Matrix.normalize(new double[]{lowerHeight2-lowerHeight1, 0., x1-x2});
		}
		else{
			if(y2-y1 < 1e-9) throw new IllegalArgumentException("Wedge's deltaY too small");
			upperDeltaInc = (upperHeight2-upperHeight1) / (y2-y1);
			topNormal = Matrix.normalize(new double[]{0., upperHeight1-upperHeight2, y2-y1});
			lowerDeltaInc = (lowerHeight2-lowerHeight1) / (y2-y1);
			// Downward normal for a y incline, built by the same sign choice.
			bottomNormal = Matrix.normalize(new double[]{0., lowerHeight2-lowerHeight1, y1-y2});
		}

		defineColor(color);
	}

	private void defineColor(int[] color){
		colI = color;
		colTrans = new java.awt.Color(colI[0], colI[1], colI[2], 180);
		colFX = javafx.scene.paint.Color.rgb(colI[0], colI[1], colI[2]);
	}

	@Override
	public boolean isDynamic(){return false;}

	/** NOT a single height, therefore throws an error if called!! */
	@Override
	public double getHeight(){
		throw new IllegalArgumentException("Wedges do not have a single height");
	}

	/** UPPER height */
	@Override
	public double getHeight(double x, double y){
		// Upper surface, unclamped; e.g. upper heights 2 to 4 over x from 0 to 4 give 3 at x=2.
		if(inclineX) return (x-x1) * upperDeltaInc + upperHeight1;
		return (y-y1) * upperDeltaInc + upperHeight1;
	}

	@Override
	public double getLowerHeight(){
		throw new IllegalArgumentException("Wedges do not have a single lower height");
	}

	/** LOWER height */
	@Override
	public double getLowerHeight(double x, double y){
		if(inclineX) return (x-x1) * lowerDeltaInc + lowerHeight1;
		return (y-y1) * lowerDeltaInc + lowerHeight1;
	}

	@Override
	public double[] centerOfGravity(){
		double[] center = getGeom().center();
		// z is the mean of all four end heights, which is midway between the two surfaces at the
		// footprint centre.
		return new double[]{center[0], center[1], (upperHeight1+upperHeight2+lowerHeight1+lowerHeight2)/4.};
	}

	/** @see kin.env.obstacles.Obstacle#nearestPoint3D(double, double, double) */
	@Override
	public double[][][] nearestPoint3D(double x, double y, double z){
		// shortcut for quick incline checking
		double[] projAx;
		if(inclineX){
			if(y>=y1 && y<=y2){
				projAx = Geom.projectOnLine(x1,lowerHeight1, deltaX,lowerDeltaHeight, x,z);
				double t = projAx[2];
				// The bottom is checked first and chosen only when the point projects within the
				// lower incline's span and lies below it.
				if(t>=0 && t<=1 && z<projAx[1]) return new double[][][]{{{projAx[0], y, projAx[1]}}, {bottomNormal}, null};
				projAx = Geom.projectOnLine(x1,upperHeight1, deltaX,upperDeltaHeight, x,z);
				t = projAx[2];
				// Otherwise, if the projection falls within the upper edge, the top point is
				// returned, whether z lies above the top or between the surfaces.
				if(t>=0 && t<=1) return new double[][][]{{{projAx[0], y, projAx[1]}}, {topNormal}, null};
			}
		}
		else{
			if(x>=x1 && x<=x2){
				projAx = Geom.projectOnLine(y1,lowerHeight1, deltaY,lowerDeltaHeight, y,z);
				double t = projAx[2];
				if(t>=0 && t<=1 && z<projAx[1]) return new double[][][]{{{x, projAx[0], projAx[1]}}, {bottomNormal}, null};
				projAx = Geom.projectOnLine(y1,upperHeight1, deltaY,upperDeltaHeight, y,z);
				t = projAx[2];
				if(t>=0 && t<=1) return new double[][][]{{{x, projAx[0], projAx[1]}}, {topNormal}, null};
			}
		}

		double[][] nearestBot = getGeom().nearest(x, y);
		double height = getHeight(nearestBot[0][0], nearestBot[0][1]);
		double lowerHeight = getLowerHeight(nearestBot[0][0], nearestBot[0][1]);

		double[][][] nearest = new double[3][][];
			nearest[0] = new double[1][];
			// z is clamped into [lowerHeight, height], so beside the wedge the point lands on the
			// side wall, above it on the top edge and below it on the bottom edge.
			nearest[0][0] = new double[]{nearestBot[0][0], nearestBot[0][1], Math.max(lowerHeight, Math.min(z, height))};
			nearest[1] = new double[nearestBot.length-1][];
			for(int i=1; i<nearestBot.length; ++i) nearest[1][i-1] = new double[]{nearestBot[i][0], nearestBot[i][1], 0};
		// Between the surfaces only the edge normals apply; above the top topNormal is appended,
		// and below the bottom bottomNormal is appended.
		if(z <= height && z >=lowerHeight) return nearest;
		if(z > height){
			nearest[1] = ArrayUtil.append(nearest[1], topNormal);
			return nearest;
		}

		nearest[1] = ArrayUtil.append(nearest[1], bottomNormal);
		return nearest;
	}


}
