/*
 * Depicts one flat quadrilateral floor cell at a single height z, shrunk slightly so neighbouring
 * cells stay visibly apart. The canvas calls project3Dto2D first, which fills polygon2D and the
 * two distances it culls by, and only then is2Doutside and paint read that projection.
 */
package kin.sim.trid.renderobj;

import java.awt.Color;

import kin.render.Camera;

public class BottomGrid extends RenderObj {
    private static final double INNER = 1.0;

    public static final Color FILLCOLOR1 = new Color(191, 172, 172, 200);
    public static final Color FILLCOLOR2 = new Color(135, 135, 172, 200);

    private double[][] polygon3D = new double[4][3];
    private double[][] polygon2D;

    private Color color;

    public BottomGrid(double x0, double y0, double x1, double y1, double x2,
        double y2, double x3, double y3, double z, Color color) {
        // For corners ordered low-x/low-y, low-x/high-y, high-x/high-y, high-x/low-y, the INNER
        // signs pull each one inward, e.g. (0,0)-(0,10)-(10,10)-(10,0) becomes
        // (1,1)-(1,9)-(9,9)-(9,1).
        polygon3D[0][0] = x0 + INNER;
        polygon3D[0][1] = y0 + INNER;
        polygon3D[0][2] = z;
        polygon3D[1][0] = x1 + INNER;
        polygon3D[1][1] = y1 - INNER;
        polygon3D[1][2] = z;
        polygon3D[2][0] = x2 - INNER;
        polygon3D[2][1] = y2 - INNER;
        polygon3D[2][2] = z;
        polygon3D[3][0] = x3 - INNER;
        polygon3D[3][1] = y3 + INNER;
        polygon3D[3][2] = z;
        this.color = color;
    }

    @Override
    public void paint(Camera cam) {
        cam.drawPoly(polygon2D, color, null, 3);
    }

    @Override
    public void project3Dto2D(Camera cam) {
        polygon2D = cam.p.project2D(polygon3D);
        // The mean of the four projected distances gives the cell's overall distance, while the
        // minimum lets the canvas drop a cell that is only partly too close.
        viewDistance = (polygon2D[0][2] + polygon2D[1][2] + polygon2D[2][2] + polygon2D[3][2]) / 4.0;
        viewDistanceNearest = Math.min(Math.min(polygon2D[0][2], polygon2D[1][2]),
            Math.min(polygon2D[2][2], polygon2D[3][2]));
    }

    @Override
    public int getRenderPriority() {
        return RENDER_PRIO_BOTTOM;
    }

    @Override
    public boolean is2Doutside(double minX, double minY, double maxX,
        double maxY) {
        return is2Doutside(minX, minY, maxX, maxY, polygon2D);
    }
}
