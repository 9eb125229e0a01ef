/*
 * Elliptical shadow of a ball on the plane z = height. project3Dto2D projects the center and two
 * ground points one radius away, one along and one across the direction to the camera. Their
 * screen distances from the center become the vertical and horizontal radii that paint and
 * is2Doutside use.
 */
package kin.render.renderobj;

import kin.render.Camera;

public class SphereShaddow extends RenderShaddowObj {

	private double x;
	private double y;
	private double r;

	private double[] center2D;
	private double radHor2D;
	private double radVer2D;

	public SphereShaddow(double x, double y, double shaddowZ, double r) {
		super(shaddowZ);
		this.x = x;
		this.y = y;
		this.r = r;
	}
	
	@Override
	public void paint(Camera camera) {
		camera.g.setColor(SHADDOW_COLOR);
		camera.g.fillOval(
				(int) Math.round(center2D[0] + camera.centerX - radHor2D),
				(int) Math.round(center2D[1] + camera.centerY - radVer2D),
				(int) Math.round(radHor2D)*2,
				(int) Math.round(radVer2D)*2);
	}

	@Override
	public void project3Dto2D(Camera camera) {
		center2D = camera.p.project2D(new double[] {x,y,height});
		viewDistance = center2D[2];
		double camToCenterX = camera.p.cameraX - x;
		double camToCenterY = camera.p.cameraY - y;
		double camToCenterHy = Math.hypot(camToCenterX, camToCenterY);
		double lengthenX, lengthenY;
		// When the camera is within one unit horizontally, the offsets are set to 0, so both radii
		// come out 0 and the shadow has no size.
		if(camToCenterHy > 1) {
			lengthenX = camToCenterX * r/camToCenterHy;
			lengthenY = camToCenterY * r/camToCenterHy;
		}else {
			lengthenX = 0;
			lengthenY = 0;
		}
		double[] vertRad2D = camera.p.project2D(new double[] {x + lengthenX, y + lengthenY,height});
		// (-lengthenY, lengthenX) is the perpendicular offset. For example, a camera at (0,-10), a
		// center at (0,0) and r 2 give offsets (0,-2) and (2,0).
		double[] horRad2D = camera.p.project2D(new double[] {x - lengthenY, y + lengthenX,height});
		radVer2D = Math.hypot(center2D[0] - vertRad2D[0], center2D[1] - vertRad2D[1]);
		radHor2D = Math.hypot(center2D[0] - horRad2D[0], center2D[1] - horRad2D[1]);
	}

	@Override
	public boolean is2Doutside(int leftBorder, int upperBorder, int rightBorder, int lowerBorder) {
		if(	Double.isNaN(center2D[0]) || Double.isNaN(center2D[1]))return true;
		if(	center2D[0] + radHor2D < leftBorder  ||
			center2D[0] - radHor2D > rightBorder ||
			center2D[1] + radVer2D < upperBorder ||
			center2D[1] - radVer2D > lowerBorder)return true;
		return false;
	}
}
