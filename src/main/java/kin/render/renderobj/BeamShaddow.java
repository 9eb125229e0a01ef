/*
 * Shadow of a rod: a rectangle of half-width r around the shadow segment, lying in the plane z =
 * shaddowZ, projected and then filled in the shared shadow grey.
 */
package kin.render.renderobj;

import kin.render.Camera;

public class BeamShaddow extends RenderShaddowObj{

	private double[][] polygon3D;
	private double[][] polygon2D;

	public BeamShaddow(double x1, double y1, double x2, double y2, double shaddowZ, double r) {
		super(shaddowZ);
		double difX = x2 - x1;
		double difY = y2 - y1;
		double difHypot = Math.hypot(difX, difY);
		// This is a perpendicular offset of length r; if both ends coincide, difHypot is 0 and the
		// corners become NaN.
		double difXnormiert = difX * r / difHypot;
		double difYnormiert = difY * r / difHypot;
		polygon3D = new double[][] {{x1 - difYnormiert, y1 + difXnormiert, shaddowZ}, {x2 - difYnormiert, y2 + difXnormiert, shaddowZ},
									{x2 + difYnormiert, y2 - difXnormiert, shaddowZ}, {x1 + difYnormiert, y1 - difXnormiert, shaddowZ}};
	}

	@Override
	public void paint(Camera camera) {
		camera.drawPoly(polygon2D, null, SHADDOW_COLOR, 0.);
	}

	@Override
	public void project3Dto2D(Camera camera) {
		polygon2D = camera.p.project2D(polygon3D);
		// The sorting depth is the mean projected distance of the four corners.
		viewDistance = (polygon2D[0][2] + polygon2D[1][2] + polygon2D[2][2] + polygon2D[3][2]) / 4;
	}

	@Override
	public boolean is2Doutside(int leftBorder, int upperBorder, int rightBorder, int lowerBorder) {
		return is2Doutside(leftBorder, upperBorder, rightBorder, lowerBorder, polygon2D);
	}
}
