/*
 * Draws a rod between two 3D points as a flat four-cornered shape whose width at each end follows
 * that end's projected radius. project3Dto2D must run first: it fills the pixel centers, radii and
 * viewDistance that paint and is2Doutside read. getShaddow and getMirror build new objects from
 * the 3D endpoints alone, so they do not depend on any projection.
 */
package kin.render.renderobj;

import java.awt.Color;

import kin.render.Camera;

public class Beam extends RenderObj{

	private double x1;//bei 3d Korrdinaten soll x   nach Osten (bei blickrichtung 0°/0°)
	private double y1;//bei 3d Korrdinaten soll y nach Norden (bei blickrichtung 0°/0°)
	private double z1;//bei 3d Korrdinaten soll z nach oben (bei blickrichtung 0°/0°)
	private double x2;//bei 3d Korrdinaten soll x   nach Osten (bei blickrichtung 0°/0°)
	private double y2;//bei 3d Korrdinaten soll y nach Norden (bei blickrichtung 0°/0°)
	private double z2;//bei 3d Korrdinaten soll z nach oben (bei blickrichtung 0°/0°)

	/**
	 * Radius in world units, projected separately at both ends, so the nearer end appears wider.
	 */
	private double r;

	private Color color;

	/**
	 * Projection results per end, read by the code below as [x, y, distance, radius].
	 */
	private double[] center1AndRad2D;
	private double[] center2AndRad2D;

	private double pix1X;
	private double pix1Y;
	private double pix1Rad;

	private double pix2X;
	private double pix2Y;
	private double pix2Rad;

	public Beam(double x1, double y1, double z1, double x2, double y2, double z2, double r, Color color) {
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		this.x2 = x2;
		this.y2 = y2;
		this.z2 = z2;
		this.r = r;
		this.color = color;
	}

	@Override
	public void paint(Camera camera) {
		double[][] polygon = new double[4][];
		double diffX = pix2X - pix1X;
		double diffY = pix2Y - pix1Y;
		double diffHypot = Math.hypot(diffX, diffY);
		// When the ends are less than one pixel apart on screen, the normalisation below would
		// divide by almost zero, so nothing is drawn.
		if(diffHypot < 1)return;
		double norX = diffX / diffHypot;
		double norY = diffY / diffHypot;
		// (-norY, norX) is the unit perpendicular to the axis, scaled by each end's own radius.
		// For example, ends (0,0) and (10,0) with radius 2 give corners (0,2), (10,2), (10,-2) and
		// (0,-2).
		polygon[0] = new double[] {pix1X - norY * pix1Rad, pix1Y + norX * pix1Rad};//links oben
		polygon[1] = new double[] {pix2X - norY * pix2Rad, pix2Y + norX * pix2Rad};
		polygon[2] = new double[] {pix2X + norY * pix2Rad, pix2Y - norX * pix2Rad};
		polygon[3] = new double[] {pix1X + norY * pix1Rad, pix1Y - norX * pix1Rad};
		camera.drawPoly(polygon, null, color, 0.);
	}

	@Override
	public void project3Dto2D(Camera camera) {
		center1AndRad2D = camera.p.projectPointAndRad2D(new double[] {x1,y1,z1}, r);
		center2AndRad2D = camera.p.projectPointAndRad2D(new double[] {x2,y2,z2}, r);
		viewDistance = (center1AndRad2D[2] + center2AndRad2D[2]) / 2;
		pix1X = center1AndRad2D[0];
		pix1Y = center1AndRad2D[1];
		pix1Rad = center1AndRad2D[3];
		pix2X = center2AndRad2D[0];
		pix2Y = center2AndRad2D[1];
		pix2Rad = center2AndRad2D[3];
	}

	@Override
	public boolean is2Doutside(int leftBorder, int upperBorder, int rightBorder, int lowerBorder) {
		if(	Double.isNaN(center1AndRad2D[0]) || Double.isNaN(center1AndRad2D[1]) || 
		   	Double.isNaN(center2AndRad2D[0]) || Double.isNaN(center2AndRad2D[1]))return true;
		// The rod is culled only when both end discs lie past the same border; a rod crossing the
		// view with its ends on opposite sides is kept.
		if(	center1AndRad2D[0] + center1AndRad2D[3] < leftBorder  && center2AndRad2D[0] + center2AndRad2D[3] < leftBorder ||
			center1AndRad2D[0] - center1AndRad2D[3] > rightBorder && center2AndRad2D[0] - center2AndRad2D[3] > rightBorder ||
			center1AndRad2D[1] + center1AndRad2D[3] < upperBorder && center2AndRad2D[1] + center2AndRad2D[3] < upperBorder ||
			center1AndRad2D[1] - center1AndRad2D[3] > lowerBorder && center2AndRad2D[1] - center2AndRad2D[3] > lowerBorder)return true;
		return false;
	}

	@Override
	public RenderShaddowObj getShaddow(double lightSource2Dx, double lightSource2Dy, double shaddowZ) {
		// Each endpoint slides along the light direction by its height above the shadow plane. For
		// example, z1 = 5, shaddowZ = 0 and lightSource2Dx = 0.5 move x1 by 2.5.
		return new BeamShaddow(x1 + lightSource2Dx * (z1-shaddowZ), y1 + lightSource2Dy * (z1-shaddowZ), x2 + lightSource2Dx * (z2-shaddowZ), y2 + lightSource2Dy * (z2-shaddowZ), shaddowZ, r);
	}

	@Override
	public RenderObj getMirror(double mirrorZ) {
		// Reflects the heights across the plane z = mirrorZ, so mirrorZ 0 turns z 3 into -3.
		Beam beam = new Beam(x1, y1, 2*mirrorZ - z1, x2, y2, 2*mirrorZ - z2, r, color);
		beam.isMirror = true;
		return beam;
	}
}
