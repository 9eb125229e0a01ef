/*
 * Draws a ball as a shaded disc. project3Dto2D turns the center and radius into whole screen
 * pixels offset by the camera center, which paint then uses. Normal spheres are painted as stacked
 * discs that fade from color to highlight, while mirrored copies are a single flat disc. Shadows
 * and mirrors are derived from the 3D center.
 */
package kin.render.renderobj;

import java.awt.Color;

import kin.render.Camera;

public class Sphere extends RenderObj {

	private double x;//bei 3d Korrdinaten soll x   nach Osten (bei blickrichtung 0°/0°)
	private double y;//bei 3d Korrdinaten soll y nach Norden (bei blickrichtung 0°/0°)
	private double z;//bei 3d Korrdinaten soll z nach oben (bei blickrichtung 0°/0°)

	private double r;

	private Color color;
	private Color highlight;

	private double[] centerAndRad2D;

	private int pixX;
	private int pixY;
	private int pixRad;

	public Sphere(double x, double y, double z, double r, Color color, Color highlight) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.r = r;
		this.color = color;
		this.highlight = highlight;
	}

	@Override
	public void paint(Camera camera) {
		// Discs of 2 pixels or less are skipped; this also keeps rad - stop above zero in the
		// weight below.
		if(pixRad <= 2)return;
		if(isMirror) {
			camera.g.setColor(color);
			camera.g.fillOval(pixX - pixRad, pixY - pixRad, pixRad*2, pixRad*2);
		}else {
			int rad = pixRad;
			int stop = pixRad/6;
			for (int step = rad; step >= stop; step-=2) {
				// Inner discs shift toward the upper left by (rad - step)/3. For example, rad 30
				// and step 24 give l = 26, which puts the disc center 2 pixels up and left.
				int l = (int) Math.round(rad + (step - rad)/1.5);
				// The weight is 1 at the outer disc, giving pure color, and falls to 0 at radius
				// rad/6, giving pure highlight; alpha always comes from color.
				double weight = Math.sin(1.*(step - stop)/(rad - stop) *Math.PI/2);
				camera.g.setColor(new Color((int)Math.round(color.getRed() * weight + highlight.getRed() * (1-weight)),
						(int)Math.round(color.getGreen() * weight + highlight.getGreen() * (1-weight)),
						(int)Math.round(color.getBlue() * weight + highlight.getBlue() * (1-weight)),
						color.getAlpha()));
				camera.g.fillOval(pixX - l, pixY - l, step*2, step*2);
			}
		}
	}

	@Override
	public void project3Dto2D(Camera camera) {
		centerAndRad2D = camera.p.projectPointAndRad2D(new double[] {x,y,z}, r);
		viewDistance = centerAndRad2D[2];
		pixX = (int) Math.round(centerAndRad2D[0]) + camera.centerX;
		pixY = (int) Math.round(centerAndRad2D[1]) + camera.centerY;
		pixRad = (int) Math.round(centerAndRad2D[3]);
	}

	@Override
	public boolean is2Doutside(int leftBorder, int upperBorder, int rightBorder, int lowerBorder) {
		if(	Double.isNaN(centerAndRad2D[0]) || Double.isNaN(centerAndRad2D[1]))return true;
		if(	centerAndRad2D[0] + centerAndRad2D[3] < leftBorder  ||
			centerAndRad2D[0] - centerAndRad2D[3] > rightBorder ||
			centerAndRad2D[1] + centerAndRad2D[3] < upperBorder ||
			centerAndRad2D[1] - centerAndRad2D[3] > lowerBorder)return true;
		return false;
	}

	@Override
	public RenderShaddowObj getShaddow(double lightSource2Dx, double lightSource2Dy, double shaddowZ) {
		return new SphereShaddow(x + lightSource2Dx * (z-shaddowZ), y + lightSource2Dy * (z-shaddowZ), shaddowZ, r);
	}

	@Override
	public RenderObj getMirror(double mirrorZ) {
		// The mirror branch of paint uses only color, so no highlight is passed.
		Sphere sph = new Sphere(x, y, 2*mirrorZ - z, r, color, null);
		sph.isMirror = true;
		return sph;
	}
}
