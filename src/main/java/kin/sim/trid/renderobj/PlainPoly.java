/*
 * Draws an arbitrary 3D polygon as an outline, keeping the caller's vertex array by reference, so
 * changes to it show in the next projection.
 */
package kin.sim.trid.renderobj;

import java.awt.Color;

import kin.render.Camera;

public class PlainPoly extends RenderObj {
    private double[][] polygon3D;
    private double[][] polygon2D;

    private Color border;

    public PlainPoly(double[][] polygon3D, Color border) {
        this.polygon3D = polygon3D;
        this.border = border;
    }

    @Override
    public void paint(Camera cam) {
        cam.drawPoly(polygon2D, border, null, 2);
    }

    @Override
    public void project3Dto2D(Camera cam) {
        polygon2D = cam.p.project2D(polygon3D);
        // Averages all vertex distances and keeps the smallest; with no vertices the average
        // becomes NaN (0/0) and the nearest stays positive infinity.
        double d = 0;
        viewDistanceNearest = Double.POSITIVE_INFINITY;
        for (int p = 0; p < polygon2D.length; p++) {
            d += polygon2D[p][2];
            viewDistanceNearest = Math.min(viewDistanceNearest, polygon2D[p][2]);
        }
        viewDistance = d / polygon2D.length;
    }

    @Override
    public boolean is2Doutside(double minX, double minY, double maxX,
        double maxY) {
        return is2Doutside(minX, minY, maxX, maxY, polygon2D);
    }
}
