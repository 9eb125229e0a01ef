/*
 * An arbitrary 3D polygon filled with one color and outlined with a border of width 3.
 * project3Dto2D fills polygon2D and the mean depth that paint and culling rely on. The shadow is
 * the vertex list pushed along the light onto a plane, and the mirror is a copy reflected in
 * height.
 */
package kin.render.renderobj;

import java.awt.Color;

import kin.render.Camera;

public class PlainPoly extends RenderObj{

	private double[][] polygon3D;
	private double[][] polygon2D;

	private Color color;
	private Color border;

	public PlainPoly(double[][] polygon3D, Color color, Color border) {
		// The array is kept as passed, not copied, so later edits to the caller's array change
		// this polygon.
		this.polygon3D = polygon3D;
		this.color = color;
		this.border = border;
	}
	
	@Override
	public void paint(Camera camera) {
		camera.drawPoly(polygon2D, border, color, 3);
	}

	@Override
	public void project3Dto2D(Camera camera) {
		polygon2D = camera.p.project2D(polygon3D);
		double mean = 0;
		for (int i = 0; i < polygon2D.length; i++) {
			mean += polygon2D[i][2];
		}
		// With no vertices this is 0/0, which gives NaN.
		viewDistance = mean / polygon2D.length;
	}

	@Override
	public boolean is2Doutside(int leftBorder, int upperBorder, int rightBorder, int lowerBorder) {
		return is2Doutside(leftBorder, upperBorder, rightBorder, lowerBorder, polygon2D);
	}

	@Override
	public RenderShaddowObj getShaddow(double lightSource2Dx, double lightSource2Dy, double shaddowZ) {
		double[][] shadPoly = new double[polygon3D.length][];
		for (int i = 0; i < polygon3D.length; i++) {
			// Only x and y are kept after shifting each vertex by its height above the plane;
			// PlainPolyShaddow adds shaddowZ back.
			shadPoly[i] = new double[] {polygon3D[i][0] + lightSource2Dx * (polygon3D[i][2]-shaddowZ),polygon3D[i][1] + lightSource2Dy * (polygon3D[i][2]-shaddowZ)};
		}
		return new PlainPolyShaddow(shadPoly, shaddowZ);
	}

	@Override
	public RenderObj getMirror(double mirrorZ) {
		double[][] mirPoly = new double[polygon3D.length][];
		for (int i = 0; i < polygon3D.length; i++) {
			mirPoly[i] = new double[] {polygon3D[i][0], polygon3D[i][1], 2*mirrorZ - polygon3D[i][2]};
		}
		PlainPoly pp = new PlainPoly(mirPoly, color, border);
		pp.isMirror = true;
		return pp;
	}
}
