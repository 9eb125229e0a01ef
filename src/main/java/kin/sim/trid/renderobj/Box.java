/*
 * Draws a cuboid as a wire frame from eight separately supplied corners and culls it with a screen
 * bounding box. project3Dto2D projects each corner, takes a mean distance from two corners, and
 * gathers the nearest distance and the 2D extent, which is2Doutside compares against the view
 * rectangle. paint then connects the projected corners with twelve edges. Both methods read state
 * left by the last projection, so it must run first.
 */
package kin.sim.trid.renderobj;

import java.awt.Color;

import kin.render.Camera;

/**
 * Rendering object for depicting of one cuboid, drawn as a wire frame. The
 * coordinates are given by its eight corners.
 */
public class Box extends RenderObj {
	private double[] c000 = null;
	private double[] c001 = null;
	private double[] c010 = null;
	private double[] c011 = null;
	private double[] c100 = null;
	private double[] c101 = null;
	private double[] c110 = null;
	private double[] c111 = null;

	private double[] pixc000 = null;
	private double[] pixc001 = null;
	private double[] pixc010 = null;
	private double[] pixc011 = null;
	private double[] pixc100 = null;
	private double[] pixc101 = null;
	private double[] pixc110 = null;
	private double[] pixc111 = null;

	private Color color;

	/**
	 * Infinite seeds make is2Doutside report true until a projection has set real bounds.
	 */
	private double minX = Double.POSITIVE_INFINITY;
	private double maxX = Double.NEGATIVE_INFINITY;
	private double minY = Double.POSITIVE_INFINITY;
	private double maxY = Double.NEGATIVE_INFINITY;

	/**
	 * Simple constructor.
	 * 
	 * @param c000
	 *            point with smallest coordinates
	 * @param c111
	 *            point with biggest coordinates
	 * @param color
	 *            color of the cuboid border
	 */
	public Box(double[] c000, double[] c001, double[] c010, double[] c011,
			double[] c100, double[] c101, double[] c110, double[] c111,
			Color color) {
		this.c000 = c000;
		this.c001 = c001;
		this.c010 = c010;
		this.c011 = c011;
		this.c100 = c100;
		this.c101 = c101;
		this.c110 = c110;
		this.c111 = c111;
		this.color = color;
	}

	@Override
	public void paint(Camera cam) {
		// The first four edges join corners whose names start with 0, the next four those starting
		// with 1, and the last four link each corner to its counterpart across the two groups.
		cam.drawLine(pixc000, pixc001, color, 2);
		cam.drawLine(pixc001, pixc011, color, 2);
		cam.drawLine(pixc011, pixc010, color, 2);
		cam.drawLine(pixc010, pixc000, color, 2);

		cam.drawLine(pixc100, pixc101, color, 2);
		cam.drawLine(pixc101, pixc111, color, 2);
		cam.drawLine(pixc111, pixc110, color, 2);
		cam.drawLine(pixc110, pixc100, color, 2);

		cam.drawLine(pixc000, pixc100, color, 2);
		cam.drawLine(pixc001, pixc101, color, 2);
		cam.drawLine(pixc010, pixc110, color, 2);
		cam.drawLine(pixc011, pixc111, color, 2);
	}

	@Override
	public void project3Dto2D(Camera cam) {
		pixc000 = cam.p.project2D(c000);
		pixc001 = cam.p.project2D(c001);
		pixc010 = cam.p.project2D(c010);
		pixc011 = cam.p.project2D(c011);
		pixc100 = cam.p.project2D(c100);
		pixc101 = cam.p.project2D(c101);
		pixc110 = cam.p.project2D(c110);
		pixc111 = cam.p.project2D(c111);
		// Only c000 and c111 feed the mean distance, the midpoint of the first and last corner.
		viewDistance = (pixc000[2] + pixc111[2]) / 2.0;

		// Bounds and nearest distance are seeded from pixc000, so the loop below only visits the
		// other seven corners.
		minX = pixc000[0];
		maxX = pixc000[0];
		minY = pixc000[1];
		maxY = pixc000[1];
		viewDistanceNearest = pixc000[2];

		double[][] corners = new double[][] { pixc001, pixc010, pixc011,
				pixc100, pixc101, pixc110, pixc111 };

		for (double[] c : corners) {
			viewDistanceNearest = Math.min(viewDistanceNearest, c[2]);
			minX = Math.min(minX, c[0]);
			maxX = Math.max(maxX, c[0]);
			minY = Math.min(minY, c[1]);
			maxY = Math.max(maxY, c[1]);
		}
	}

	@Override
	public boolean is2Doutside(double minX, double minY, double maxX,
			double maxY) {
		// Rectangle overlap test: true only when the box's extent lies wholly past one edge, so a
		// box straddling the view border is kept.
		return this.maxX < minX || this.minX > maxX || this.maxY < minY
				|| this.minY > maxY;
	}

}
