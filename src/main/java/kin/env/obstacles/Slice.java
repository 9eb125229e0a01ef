package kin.env.obstacles;

import basics.util.ArrayUtil;

import java.awt.Color;

import kin.env.geom.Geom2D;

/**
 * A flat plane obstacle in the world with collision points,
 * to visualize a ground
 * 
 */
public class Slice extends PolyhedricObstacle {

	/** the obstacle's height in z */
	public double lowerHeight, upperHeight;
	
	/** 
	 * optional RGB color with which the slice is drawn 
	 * null is allowed, the graphics implementation has to find a default color
	 */
	public int[] colI = null;
	/** see colI */
	public Color colTrans = null;
	/** see colI */
	public javafx.scene.paint.Color colFX = null;

	/**
	 * 
	 * @param lowerHeight	height of the bottom plane
	 * @param upperHeight	height of the top plane (even terrain)
	 * @param colRGB 		optional RGB color with which the slice is drawn
	 * 						null is allowed, the graphics implementation has to find a replacement (e.g. just red)
	 * @param geom
	 */
	public Slice (double lowerHeight, double upperHeight, int[] colRGB, Geom2D geom) {
		super(geom, lowerHeight, upperHeight);
		// The check runs after the polyhedron has been built. Equal heights are rejected as well.
		if (lowerHeight >= upperHeight)
			throw new IllegalArgumentException("lower height above upper height");
		this.lowerHeight = lowerHeight;
		this.upperHeight = upperHeight;
		defineColor (colRGB);
	}
	
	@Override
	public boolean isDynamic () {
		return false;
	}
	
	private void defineColor (int[] colI) {
		this.colI = colI;
		if (colI == null)
			return;			// graphics implementation chooses a default color
		this.colTrans = new Color(colI[0], colI[1], colI[2], 180);
		this.colFX = javafx.scene.paint.Color.rgb(colI[0], colI[1], colI[2]);
	}
	
	@Override
	public double getHeight () {
		return upperHeight;
	}
	
	@Override
	public double getHeight (double x, double y) {
		return upperHeight;
	}
	
	@Override
	public double getLowerHeight () {
		return lowerHeight;
	}
	
	@Override
	public double getLowerHeight (double x, double y) {
		return lowerHeight;
	}
	
	@Override
	public double[] centerOfGravity () {
		double[] localCenter = getGeom().center();
		return new double[]{ localCenter[0], localCenter[1], (upperHeight + lowerHeight) / 2 };	
	}
	
	/**
	 * Decide which part of the surface of the polygon is nearest to the point
	 * If inside the polygon's projection, it is the top or bottom surface, as seen from above
	 * @return	double[n][3] vector matrix, [0] is actual nearest point and orthogonal vector(s)
	 * 			[2] of X is 0 in case of face nearest, if point is on edge, XY define the edge, Z the orthogonal
	 *  			if point would be on vertex, special form
	 */
	@Override
	public double[][][] nearestPoint3D (double x, double y, double z) {
		if (getGeom().isInside(x, y)) {
			// Inside the outline, the point goes to the nearer face, split at mid-height. These
			// faces carry no speed.
			if (z > (upperHeight + lowerHeight)/2)
				return new double[][][]{{{x, y, upperHeight}}, {{0,0,1}}, null};
			else
				return new double[][][]{{{x, y, lowerHeight}}, {{0,0,-1}}, null};
		}
		double[][] nearestXY = getGeom().nearest(x, y);
		//TODO should return edge subtypes ([0] has x,y,z, [index 1] has orthogonal vectors)
		double[][][] result = new double[3][][];
		result[0] = new double[1][];
		// z is clamped into the slab, so a side contact keeps the query height where possible.
		result[0][0] = new double[]{nearestXY[0][0], nearestXY[0][1], Math.max(Math.min(z, upperHeight), lowerHeight)};
		result[1] = new double[nearestXY.length-1][];
		for (int i=1; i<nearestXY.length; i++)
			result[1][i-1] = new double[]{nearestXY[i][0], nearestXY[i][1], 0};		// XY of point on edge of polygon
		if (z > upperHeight || z < lowerHeight)
			result[1] = ArrayUtil.append(result[1], new double[]{0,0, (z > upperHeight ? 1 : -1)});
		return result;
	}

}
