/*
 * Draws a sphere as a circle outline: project3Dto2D projects the center and radius through the
 * camera and must run before paint or is2Doutside, which read the stored result.
 */
package kin.sim.trid.renderobj;

import java.awt.Color;

import kin.render.Camera;

public class Sphere extends RenderObj {
	private double x, y, z, r;
	private Color color;
	
	// Projected center, view distance and radius
	private double[] centerAndRad2D;
	// Pixel position and radius
	private int pixX;
	private int pixY;
	private int pixRad;

	public Sphere(double x, double y, double z, double r, Color color) {
		this.x = x; this.y = y;
		this.z = z; 
		this.r = r;
		this.color = color;
	}
	
  public void paint(Camera cam) {
  	if (pixRad <= 2) // Too small to draw
  		return;
		cam.g.setColor(color);
		
		cam.g.drawOval(pixX-pixRad, pixY-pixRad, 2*pixRad, 2*pixRad);
  	
  } // paint()

  /**
   * The projection result holds the 2D center at entries 0 and 1, the view distance at 2 and the
   * projected radius at 3; the pixel center adds the camera's center offset.
   */
  public void project3Dto2D(Camera cam) {
		double[] point3Dx = new double[]{x, y, z};
  	centerAndRad2D = cam.p.projectPointAndRad2D(point3Dx, r); // Array return
  	viewDistance = centerAndRad2D[2];
  	viewDistanceNearest = viewDistance;
  	
  	pixX = (int) Math.round(centerAndRad2D[0]) + cam.centerX;
  	pixY = (int) Math.round(centerAndRad2D[1]) + cam.centerY;
  	pixRad = (int) Math.round(centerAndRad2D[3]);
  } // project3Dto2D()

	public boolean is2Doutside(double x0, double y0, double x1, double y1) {
		if (Double.isNaN(centerAndRad2D[0]) || Double.isNaN(centerAndRad2D[1]))
			return true;
		// Tests the circle's bounding square, in coordinates without that offset, against the
		// rectangle.
		if (centerAndRad2D[0] + centerAndRad2D[3] < x0 || 
				centerAndRad2D[0] - centerAndRad2D[3] > x1 ||
				centerAndRad2D[1] + centerAndRad2D[3] < y0 ||
				centerAndRad2D[1] - centerAndRad2D[3] > y1)
			return true;
		return false;
	}
}
