package kin.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Area;

/**
 * Per-paint projection and drawing helper bound to a single Graphics2D.
 */
public class Camera {
	/** Projection for computing 2D projections of 3D points. */
	public Projection p;

	/** Graphics2D object held by this camera. */
	public Graphics2D g;

	/** Center point of projection of 3D points (center of the view). */
	public int centerX, centerY;

	public Camera(Graphics2D g, int w, int h, double camX, double camY, double camZ, double orientationAngle, double horAngle) {
		super();

		// Both extents get max(w, h), so the projection sees a square view whatever the aspect
		// ratio.
		this.p = new Projection(
				/* w */Math.max(w, h), /* h */Math.max(w, h),
				/* camX */camX, /* camY */camY, /* camZ */camZ,
				/* ray azimuth */Math.sin(orientationAngle), Math.cos(orientationAngle),
				/* ray elevation */Math.sin(horAngle), Math.cos(horAngle));

		this.g = g;
		// This changes the caller's Graphics2D, and the hint persists for later drawing on it.
		this.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Projected coordinates are relative to the view center. For example, with w = 800, x = 0
		// lands on pixel 400.
		this.centerX = w / 2;
		this.centerY = h / 2;
	}

	/** Draw a polygon. */
	public void drawPoly(double[][] pos2d, Color pencol, Color bgcol, double linethick) {
		int corners = pos2d.length;
		int xcoords[] = new int[corners];
		int ycoords[] = new int[corners];
		for (int ndx = 0; ndx < corners; ndx++) {
			xcoords[ndx] = (int) Math.round(pos2d[ndx][0] + centerX);
			ycoords[ndx] = (int) Math.round(pos2d[ndx][1] + centerY);
		}
		Area polyshape = new Area(new Polygon(xcoords, ycoords, xcoords.length));
		// The fill comes first so the outline is drawn on top. A null color skips that part.
		if (bgcol != null) {
			g.setColor(bgcol);
			g.fill(polyshape);
		}
		if (pencol != null) {
			g.setColor(pencol);
			// The stroke stays set on g after the call.
			g.setStroke(new BasicStroke((float) linethick));
			g.draw(polyshape);
		}
	}

	/* Draw a line. */
	public void drawLine(double[] pos2dst, double[] pos2dfin, Color col, double linethick) {
		int[] xy1 = new int[] { (int) Math.round(pos2dst[0] + centerX), (int) Math.round(pos2dst[1] + centerY) };
		int[] xy2 = new int[] { (int) Math.round(pos2dfin[0] + centerX), (int) Math.round(pos2dfin[1] + centerY) };
		this.g.setColor(col);
		// Like drawPoly, this leaves color and stroke set on the shared Graphics2D.
		this.g.setStroke(new BasicStroke((float) linethick));
		this.g.drawLine(xy1[0], xy1[1], xy2[0], xy2[1]);
	}

}
