/*
 * Shadow of a polygon: the 2D footprint points are lifted onto the plane z = shaddowZ, projected,
 * and filled without a border in the shadow grey.
 */
package kin.render.renderobj;

import kin.render.Camera;

public class PlainPolyShaddow extends RenderShaddowObj {

	private double[][] polygon3D;
	private double[][] polygon2D;

	public PlainPolyShaddow(double[][] poly2D, double shaddowZ) {
		super(shaddowZ);
		// New vertex arrays are built, so the caller's footprint is not shared.
		polygon3D = new double[poly2D.length][];
		for (int i = 0; i < poly2D.length; i++) {
			polygon3D[i] = new double[] {poly2D[i][0], poly2D[i][1], shaddowZ};
		}
	}

	@Override
	public void paint(Camera camera) {
		camera.drawPoly(polygon2D, null, SHADDOW_COLOR, 0.);
	}

	@Override
	public void project3Dto2D(Camera camera) {
		polygon2D = camera.p.project2D(polygon3D);
		double mean = 0;
		for (int i = 0; i < polygon2D.length; i++) {
			mean += polygon2D[i][2];
		}
		// The sorting depth is the mean projected distance over all vertices.
		viewDistance = mean / polygon2D.length;
	}

	@Override
	public boolean is2Doutside(int leftBorder, int upperBorder, int rightBorder, int lowerBorder) {
		return is2Doutside(leftBorder, upperBorder, rightBorder, lowerBorder, polygon2D);
	}
}
