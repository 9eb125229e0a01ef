/*
 * A flat block of constant height standing on the ground over any footprint shape. nearestPoint3D
 * returns the top point directly above any footprint point. For outside points it clamps to the
 * nearest footprint edge, and it adds the upward normal when the query lies above the top.
 */
package kin.env.obstacles;

import basics.util.ArrayUtil;

import kin.env.geom.Geom2D;

/** A simple step with constant elevation according to height, bounded within ground */
public class Step extends PolyhedricObstacle{

	/** Height of the step */
	private double height;

	/** color as int-array and in two different forms: {@link java.awt.Color} and for JavaFX drawing: {@link javafx.scene.paint.Color} */
	public int[] colI = null;
	public java.awt.Color colTrans = null;
	public javafx.scene.paint.Color colFX = null;



//################################################################################################
//----------------------------  CLASS  -----------------------------------------------------------
//################################################################################################


	public Step(double h, int[] color, Geom2D groundProj){
		super(groundProj, h);
		height = h;
		defineColor(color);
	}

	private void defineColor(int[] color){
		colI = color;
		// Alpha 180 gives a partly transparent AWT color.
		colTrans = new java.awt.Color(colI[0], colI[1], colI[2], 180);
		colFX = javafx.scene.paint.Color.rgb(colI[0], colI[1], colI[2]);
	}

	@Override
	public boolean isDynamic(){return false;}

	@Override
	public double getHeight(){
		return height;
	}

	@Override
	public double getHeight(double x, double y){
		return height;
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
		// The z value is the block's mid-height.
		return new double[]{center[0], center[1], height/2.};
	}

	/** @see kin.env.obstacles.Obstacle#nearestPoint3D(double, double, double) */
	@Override
	public double[][][] nearestPoint3D(double x, double y, double z){
		// Inside the footprint the top point is returned for any z, even when the query lies below
		// the top.
		if(getGeom().isInside(x, y)) return new double[][][]{{{x,y,height}}, {{0,0,1}}, null};

		double[][] nearestBot = getGeom().nearest(x, y);

		double[][][] nearest = new double[3][][];
			nearest[0] = new double[1][];
			// Clamping z to height puts points beside the block on its side wall, and points above
			// it on the top edge.
			nearest[0][0] = new double[]{nearestBot[0][0], nearestBot[0][1], Math.min(z, height)};
			nearest[1] = new double[nearestBot.length-1][];
			for(int i=1; i<nearestBot.length; ++i) nearest[1][i-1] = new double[]{nearestBot[i][0], nearestBot[i][1], 0};
		// Above the top, both the edge normals and (0,0,1) apply, as at a corner.
		if(z <= height) return nearest;

		nearest[1] = ArrayUtil.append(nearest[1], new double[]{0,0,1});
		return nearest;
	}

}
