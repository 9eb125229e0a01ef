/*
 * A flat floor quadrilateral at one height, filled with a given color and outlined in thin black.
 * It casts no shadow and reports RENDER_PRIO_BOTTOM. As with the other objects, project3Dto2D must
 * fill polygon2D before paint or is2Doutside can use it.
 */
package kin.render.renderobj;

import java.awt.Color;

import kin.render.Camera;

public class BottomGrid extends RenderObj {

	private static final Color BORDERCOLOR = new Color(0,0,0);
	public static final Color FILLCOLOR1 = new Color(255, 230, 230, 230);
	public static final Color FILLCOLOR2 = new Color(180, 180, 230, 230);

	private double[][] polygon3D;
	private double[][] polygon2D;

	private Color color;

	/**
	 * All four corners share the single height z, so the tile is always horizontal.
	 */
	public BottomGrid(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double z, Color color) {
		polygon3D = new double[4][3];
		polygon3D[0][0] = x1;
		polygon3D[0][1] = y1;
		polygon3D[0][2] = z;
		polygon3D[1][0] = x2;
		polygon3D[1][1] = y2;
		polygon3D[1][2] = z;
		polygon3D[2][0] = x3;
		polygon3D[2][1] = y3;
		polygon3D[2][2] = z;
		polygon3D[3][0] = x4;
		polygon3D[3][1] = y4;
		polygon3D[3][2] = z;
		this.color = color;
	}

	@Override
	public void paint(Camera camera) {
		camera.drawPoly(polygon2D, BORDERCOLOR, color, .1);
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

	@Override
	public RenderShaddowObj getShaddow(double lightSource2Dx, double lightSource2Dy, double shaddowZ) {return null;}

	@Override
	public int getRenderPriority() {return RENDER_PRIO_BOTTOM;}
}
