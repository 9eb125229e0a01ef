/*
 * Draws one straight segment between two 3D points with its own colour and line width.
 */
package kin.sim.trid.renderobj;

import java.awt.Color;

import kin.render.Camera;

/**
 * Simple line segment for the 3D rendering.
 */
public class Line extends RenderObj {
	private double[] p1;
	private double[] p2;

	private double[] pix1;
	private double[] pix2;
	
	private Color color;
	private int pixSize;
	
	public Line(double x1, double y1, double z1, double x2, double y2, double z2, Color color, int pixSize) {
		p1 = new double[]{x1,y1,z1};
		p2 = new double[]{x2,y2,z2};
		this.color = color;
		this.pixSize = pixSize;
	}

	@Override
	public void paint(Camera cam) {
		cam.drawLine(pix1, pix2, color, pixSize);
	}

	@Override
	public void project3Dto2D(Camera cam) {
		pix1 = cam.p.project2D(p1);
		pix2 = cam.p.project2D(p2);
		// The average of the endpoint distances gives the segment's distance; the smaller one lets
		// the canvas drop it when either end comes too close.
		viewDistance = (pix1[2] + pix2[2]) / 2.0;
		viewDistanceNearest = Math.min(pix1[2], pix2[2]);
	}

	@Override
	public boolean is2Doutside(double minX, double minY, double maxX,
			double maxY) {
		// True only when both endpoints lie beyond the same edge; a segment whose ends sit outside
		// on different sides is still kept, even if it misses the view.
		if ((pix1[0] < minX && pix2[0] < minX)
				|| (pix1[0] > maxX && pix2[0] > maxX)
				|| (pix1[1] < minY && pix2[1] < minY)
				|| (pix1[1] > maxY && pix2[1] > maxY)) {
			return true;
		}
		return false;
	}
}
