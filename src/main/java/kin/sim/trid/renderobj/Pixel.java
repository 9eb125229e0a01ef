/*
 * Draws a single 3D point as a filled square of pixSize by pixSize screen pixels, centred on the
 * point's projection.
 */
package kin.sim.trid.renderobj;

import java.awt.Color;

import kin.render.Camera;

public class Pixel extends RenderObj {
    private double x;
    private double y;
    private double z;

    private Color color;

    private int pixSize;

    private int delta0;
    private int delta1;

    private double[] center2D;

    private int pixX;
    private int pixY;

    public Pixel(double x, double y, double z, Color color, int pixSize) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.color = color;
        this.pixSize = pixSize;
        // Integer offsets around the centre: pixSize 3 gives -1..1 and pixSize 4 gives -2..1, so
        // the span is exactly pixSize pixels wide.
        delta0 = -pixSize / 2;
        delta1 = pixSize + delta0 - 1;
    }

    @Override
    public void paint(Camera cam) {
        cam.g.setColor(color);
        for (int i = pixX + delta0; i <= pixX + delta1; i++) {
            cam.g.drawLine(i, pixY + delta0, i, pixY + delta1);
        }
    }

    @Override
    public void project3Dto2D(Camera cam) {
        center2D = cam.p.project2D(new double[] { x, y, z });
        viewDistance = center2D[2];
        viewDistanceNearest = viewDistance;
        // The projection is relative to the view centre; adding cam.centerX/centerY turns it into
        // absolute pixel coordinates for cam.g, while is2Doutside keeps using the centred values.
        pixX = (int) Math.round(center2D[0] + cam.centerX);
        pixY = (int) Math.round(center2D[1] + cam.centerY);
    }

    @Override
    public boolean is2Doutside(double minX, double minY, double maxX,
        double maxY) {
        // A NaN coordinate from the projection counts as outside, so such a point is culled rather
        // than drawn.
        if (Double.isNaN(center2D[0]) || Double.isNaN(center2D[1])
            || center2D[0] < minX || center2D[0] > maxX || center2D[1] < minY
            || center2D[1] > maxY) {
            return true;
        }
        return false;
    }

}
