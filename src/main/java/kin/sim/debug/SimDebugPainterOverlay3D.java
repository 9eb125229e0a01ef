package kin.sim.debug;

import java.util.ArrayList;

import robotinterface.debug.DebugPainterOverlay3D;

/**
 * One named 3D debug overlay. The drawing calls record paint commands, which the 3D map reads:
 * {1, x, y, z, r, g, b} for a point and {2, x0, y0, z0, x1, y1, z1, r, g, b} for a line.
 */
public class SimDebugPainterOverlay3D implements DebugPainterOverlay3D {

    public ArrayList<double[]> paintCommands = new ArrayList<double[]>();

    @Override
    public synchronized void clear() {
        paintCommands = new ArrayList<double[]>();
    }

    @Override
    public synchronized void drawPoint(double x, double y, double z, int r, int g, int b) {
        paintCommands.add(new double[] {1, x, y, z, r, g, b});
    }

    @Override
    public synchronized void drawLine(double x0, double y0, double z0, double x1, double y1, double z1, int r, int g, int b) {
        paintCommands.add(new double[] {2, x0, y0, z0, x1, y1, z1, r, g, b});
    }
}
