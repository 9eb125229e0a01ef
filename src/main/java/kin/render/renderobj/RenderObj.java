/*
 * Turns the kinematic component tree and the environment into lists of drawable primitives in
 * world coordinates. It also defines what every primitive must provide: projection, painting, a
 * border test on projected points, and optional shadow and mirror copies. recursivelyAddScene
 * walks the component tree and maps each component type to discs, beams or spheres. addEnvironment
 * adds the floor grid, floor paint, obstacle walls and tops, cuboids and, when flagged, trigger
 * areas. addShaddow and addMirror then append derived objects for object-priority entries already
 * in the list, so they must run after the scene and environment are added. A flags bitmask selects
 * servo highlighting, reduced radii and trigger areas, and a fixed light direction shades obstacle
 * walls and cuboid faces.
 */
package kin.render.renderobj;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import java.awt.Color;
import java.util.ArrayList;

import kin.dyn.Body;
import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.FixSidePart;
import kin.dyn.LinearMotorComponent;
import kin.dyn.Segment;
import kin.dyn.ServoComponent;
import kin.dyn.TConnector;
import kin.dyn.TerminationPoint;
import kin.dyn.TouchPoint;
import kin.dyn.TouchSegment;
import kin.dyn.closed.AxisRotationPassiveElement;
import kin.dyn.closed.ClosedChain;
import kin.dyn.closed.FullRotationPassiveElement;
import kin.dyn.closed.LinearPassiveElement;
import kin.env.BottomPaint;
import kin.env.Environment;
import kin.env.geom.Circle;
import kin.env.geom.Geom2D;
import kin.env.obstacles.Conveyor;
import kin.env.obstacles.Slice;
import kin.env.obstacles.Slope;
import kin.env.obstacles.Step;
import kin.env.obstacles.Wedge;
import kin.env.obstaclesdyn.Ball;
import kin.env.obstaclesdyn.Cuboid;
import kin.env.trigger.BarrierTrigger;
import kin.env.trigger.EnvironmentTrigger;
import kin.env.trigger.PositionTrigger;
import kin.render.Camera;

/**
 * 2D Rendering object of a 3D object of the Scene.
 * Also builds the render objects of the Environment.
 */
public abstract class RenderObj {

    /**
     * Colours used by the primitives built below; LIGHT_RED_TRANS has alpha 0x80, about half
     * transparent, and is the default fill for trigger areas.
     */
    private static final Color WHITE_COL = new Color(255, 255, 255);
    private static final Color MARKER_COL = new Color(0xf0, 0xc8, 0x00);
    private static final Color GREY = new Color(0x64, 0x64, 0x64);
    private static final Color LIGHT_GREY = new Color(0xc8, 0xc8, 0xc8);
    private static final Color LIGHT_GREEN = new Color(180, 255, 180);

    private static final Color RED = new Color(255, 0, 0);
    private static final Color DARK_RED = new Color(100, 0, 0);
    private static final Color LIGHT_RED = new Color(0xff, 0x64, 0x64);
    private static final Color LIGHT_RED_TRANS = new Color(0xff, 0x64, 0x64, 0x80);
    private static final Color YELLOW = new Color(255, 255, 0);
    private static final Color BLUE = new Color(0, 0, 255);

    private static final Color BLACK = new Color(0, 0, 0);

    /**
     * Bits of the flags argument of recursivelyAddScene and addEnvironment, tested with a mask and
     * combinable with bitwise OR. FLAGS_SMALL_RADS shrinks joint spheres and beams,
     * FLAGS_TRIGGER_AREAS adds trigger shapes, and the two servo bits switch on the light red
     * servo colour.
     */
    public static final int FLAGS_MOVING_SERVO = 1 << 0;
    public static final int FLAGS_SMALL_RADS = 1 << 1;
    public static final int FLAGS_TRIGGER_AREAS = 1 << 2;
    public static final int FLAGS_FULLSPEED_SERVO = 1 << 3;
    /**
     * Sets bits 0, 2 and 3, so it leaves out FLAGS_SMALL_RADS and keeps the normal radii.
     */
    public static final int FLAGS_ALL = 1 << 0 | 1 << 2 | 1 << 3;
    public static final int FLAGS_NONE = 0;

    /**
     * Values returned by getRenderPriority; addShaddow and addMirror only act on objects whose
     * priority equals RENDER_PRIO_OBJECT.
     */
    public static final int RENDER_PRIO_MIRROR = 0;
    public static final int RENDER_PRIO_BOTTOM = 1;
    public static final int RENDER_PRIO_BOTTOM_PAINTING = 2;
    public static final int RENDER_PRIO_SHADDOW = 3;
    public static final int RENDER_PRIO_OBJECT = 4;

    //-------------------------------------------------------------

    public static final double GRID_SIZE = 50.0;

    /**
     * LIGHT_X and LIGHT_Y form a unit vector in the ground plane, since 1/5 + 4/5 = 1. Wall
     * shading in addEnvironment uses only these two, while polyLight uses the full LIGHT vector
     * including its z of -2.
     */
    private static final double LIGHT_X = 1 / Math.sqrt(5.0);
    private static final double LIGHT_Y = 2 / Math.sqrt(5.0);
    private static final double LIGHT_Z = -2.0;
    private static final double[] LIGHT = {LIGHT_X, LIGHT_Y, LIGHT_Z};

    /**
     * Default joint sphere radius; beams get three quarters of it, 3.0, so a beam stays thinner
     * than the spheres at its ends.
     */
    private static final double SPHERE_RAD = 4.0;
    private static final double BEAM_RAD = SPHERE_RAD * 3 / 4;


    //-------------------------------------------------------------

   
    
    public double viewDistance = 0;

    /**
     * Either flag changes getRenderPriority; addEnvironment sets isBottomPainting on floor paint
     * polygons.
     */
    public boolean isMirror = false;
    public boolean isBottomPainting = false;
    
    public boolean hasMirror = true;  // the MIRROR can be switched off for this RenderObj.
    public boolean hasShaddow = true;  // the SHADDOW can be switched off for this RenderObj.

    //--------------------------------------------------------------



    public abstract void paint(Camera cam);

    public abstract void project3Dto2D(Camera cam);



    /**
     * Bottom painting wins over mirror: an object with both flags set reports
     * RENDER_PRIO_BOTTOM_PAINTING. This base version only ever returns 2, 0 or 4.
     */
    public int getRenderPriority() {
        if (isBottomPainting) return RENDER_PRIO_BOTTOM_PAINTING;
        return isMirror ? RENDER_PRIO_MIRROR : RENDER_PRIO_OBJECT;
    }


    
    public abstract boolean is2Doutside(int leftBorder, int upperBorder, int rightBorder, int lowerBorder);


    
    /**
     * Returns true when all projected points lie beyond one and the same border: all left of
     * leftBorder, all right of rightBorder, all above upperBorder (the smallest visible y) or all
     * below lowerBorder. Example: x values 10 and 30 with leftBorder 50 leave leftOff true, so the
     * result is true. An empty array keeps every flag true and counts as outside.
     */
    public boolean is2Doutside(int leftBorder, int upperBorder, int rightBorder, int lowerBorder, double[][] renderPnts) {
        boolean leftOff = true;
        boolean rightOff = true;
        boolean upOff = true;
        boolean downOff = true;
        for (int i = 0; i < renderPnts.length; i++) {
            if (Double.isNaN(renderPnts[i][0]) || Double.isNaN(renderPnts[i][1]) || Math.abs(renderPnts[i][0]) > 2000 || Math.abs(renderPnts[i][1]) > 2000)
                return true; // treat NaN or far out x and y values as outside
            // A single point on the inner side of a border clears that border's flag for the whole
            // set.
            if (renderPnts[i][0] >= leftBorder) leftOff = false;
            if (renderPnts[i][0] <= rightBorder) rightOff = false;
            if (renderPnts[i][1] >= upperBorder) upOff = false;
            if (renderPnts[i][1] <= lowerBorder) downOff = false;
        }

        return (leftOff || rightOff || upOff || downOff);
    }




    public abstract RenderShaddowObj getShaddow(double lightSource2Dx, double lightSource2Dy, double shaddowZ);

    /**
     * The base class has no mirror image; addMirror skips the null, so only subclasses that
     * override this get mirrored.
     */
    public RenderObj getMirror(double mirrorHeight) {
        return null;
    }


    //----------------------------------------------------------
    // static methods for adding RenderObj(s) to an RenderObj list:


    public static void addShaddow(ArrayList<RenderObj> data, double lightSource2Dx, double lightSource2Dy, double shaddowZ) {
        // The start index is fixed at the size on entry, so shadows appended during the loop are
        // not visited again. Each qualifying object adds at most one shadow, and shadows arrive in
        // reverse order of their objects. Entries with hasShaddow false are passed over, including
        // Body discs, conveyor ripples and the trigger areas built here.
        for (int i = data.size() - 1; i >= 0; i--) {  // the first are added from the end
            RenderObj renderObj = data.get(i);
            if (renderObj.getRenderPriority() == RenderObj.RENDER_PRIO_OBJECT && renderObj.hasShaddow) {
                RenderObj shaddow = renderObj.getShaddow(lightSource2Dx, lightSource2Dy, shaddowZ);
                if (shaddow != null) data.add(shaddow);
            }
        }
    }

    /**
     * Same scheme as addShaddow: one backward pass over the entries present on entry, appending
     * the non-null mirror of each object-priority entry whose hasMirror is set; the appended
     * mirrors are not revisited.
     */
    public static void addMirror(ArrayList<RenderObj> data, double mirrorHeight) {
        for (int i = data.size() - 1; i >= 0; i--) {  // the first are added from the end
            RenderObj renderObj = data.get(i);
            if (renderObj.getRenderPriority() == RenderObj.RENDER_PRIO_OBJECT && renderObj.hasMirror) {
                RenderObj mirror = renderObj.getMirror(mirrorHeight);
                if (mirror != null) data.add(mirror);
            }
        }
    }


    //-------------------------------------------------------------

    private static void addRenderObj(ArrayList<RenderObj> objList, Component c, int flags, Color color) {

        // FLAGS_SMALL_RADS scales both radii by 0.4: sphere radius 4 becomes 1.6 and beam radius 3
        // becomes 1.2. This also lowers the minimum beam length below to 3.2.
        double scalFac = ((flags & FLAGS_SMALL_RADS) > 0) ? 2.0 / 5.0 : 1;

        double beamRad = BEAM_RAD * scalFac;
        double sphereRad = SPHERE_RAD * scalFac;

        if (c instanceof Body) { // draw a disc with a direction marker at Body Position

            Body b = (Body) c;

            RotoTranslation worldPose = b.getRotoTranslationWorld();

            double markerZ = 1.5;
            double cornerRad = 8;
            // The marker triangle has its tip at local (8, 0) on the disc rim and its base on the
            // local y axis, so it points along the body's local +x. Its z of 1.5 lifts it above
            // the disc at z 1.0; all points are mapped to world coordinates through worldPose.
            double[][] cornerPnts = {{0.0, 4.0, markerZ}, {0.0, -4.0, markerZ}, {cornerRad, 0.0, markerZ}};

            // 21 rim points plus the 3 marker points, 24 in all.
            double[][] bodyPnts = new double[20 + 1 + cornerPnts.length][];

            // i runs to 20 inclusive, so point 20 repeats point 0 at angle 2π and closes the rim
            // before the outline turns into the marker.
            for (int i = 0; i <= 20; i++) {
                double rotRad = i * Math.PI * 2 / 20;
                bodyPnts[i] = worldPose.rotoTranslate(new double[]{cornerRad * Math.cos(rotRad), cornerRad * Math.sin(rotRad), 1.0});
            }

            for (int i = 0; i < cornerPnts.length; i++) {
                // Index 23 - i stores the marker points in reverse: slot 21 gets the tip (8, 0),
                // slot 22 gets (0, -4) and slot 23 gets (0, 4). The outline thus runs from the
                // rim's last point at (8, 0) straight up to the tip and on along the marker.
                bodyPnts[cornerPnts.length + 20 - i] = worldPose.rotoTranslate(cornerPnts[i]);
            }

            RenderObj ro = new PlainPoly(bodyPnts, color, null);
            ro.hasShaddow = false;
            objList.add(ro);

            double[][] corners = new double[cornerPnts.length][];

            for (int i = 0; i < cornerPnts.length; i++) {
                corners[i] = worldPose.rotoTranslate(cornerPnts[i]);
            }

            // The same three marker points again, as a separate polygon in MARKER_COL, so the
            // direction marker gets its own colour apart from the body colour.
            ro = new PlainPoly(corners, MARKER_COL, null);
            ro.hasShaddow = false;
            objList.add(ro);

            // Each closed chain of the body gets a light green sphere of twice the joint radius at
            // the position returned by currentUnificationPosition.
            ClosedChain cc[] = b.getClosedChains().toArray(new ClosedChain[0]);
            for (int i = 0; i < cc.length; i++) {
                double[] pos = cc[i].currentUnificationPosition();
                objList.add(new Sphere(pos[0], pos[1], pos[2], sphereRad * 2, LIGHT_GREEN, LIGHT_GREY));
            }
        } else if (c instanceof Segment || c instanceof TouchSegment || c instanceof LinearPassiveElement) {  // Segment
            // The beam runs from this component's world origin (head) to the world origin of its
            // first connection point (tail); only index 0 is read.
            ConnectionPoint cp = c.getConnectionPoints()[0];

            double[] headPos = c.getRotoTranslationWorld().getTranslation();
            double[] tailPos = cp.getRotoTranslationWorld().getTranslation();

            double[] direction = Matrix.sub(tailPos, headPos);
            double length = Matrix.magnitude(direction);
            // Skipping beams shorter than two sphere radii prevents the two cut-outs from crossing
            // over. It also prevents the division by a zero length. With the default sphereRad = 4,
            // a length of 6 is skipped.
            if (length < sphereRad * 2) return;  // too short to be drawn


            // cutOut is the segment direction scaled to length sphereRad. Ends that do not meet
            // another segment-like part are pulled back by sphereRad, so the beam stops at the joint
            // sphere instead of running into it.
            double[] cutOut = Matrix.multiply(direction, sphereRad / length);

            // An end keeps its full length when the neighbouring part on that side is itself a
            // Segment, TouchSegment or LinearPassiveElement, so chained beams meet without a gap.
            // Otherwise that end is pulled back by cutOut.
            boolean isHeadSegment = (c.getFixSidePart() instanceof Segment || c.getFixSidePart() instanceof TouchSegment || c.getFixSidePart() instanceof LinearPassiveElement);
            boolean isTailSegment = (c.getConnectionPoints()[0].getTailSidePart() instanceof Segment || c.getConnectionPoints()[0].getTailSidePart() instanceof TouchSegment || c.getConnectionPoints()[0].getTailSidePart() instanceof LinearPassiveElement);

            // Example with sphereRad 4, head (0,0,0), tail (20,0,0) and non-segment neighbours at
            // both ends: cutOut is (4,0,0) and the beam is drawn from (4,0,0) to (16,0,0).
            double[] outHeadPos = (isHeadSegment == true) ? headPos : Matrix.add(headPos, cutOut);
            double[] outTailPos = (isTailSegment == true) ? tailPos : Matrix.sub(tailPos, cutOut);

            // Colour by type: Segment yellow, LinearPassiveElement light green, and TouchSegment,
            // the remaining case, blue.
            Color col = (c instanceof Segment) ? YELLOW : ((c instanceof LinearPassiveElement) ? LIGHT_GREEN : BLUE);
            objList.add(new Beam(outHeadPos[0], outHeadPos[1], outHeadPos[2], outTailPos[0], outTailPos[1], outTailPos[2], beamRad, col));
        } else if (c instanceof TConnector) { // Distanzscheibe wird nicht augezeichnet

        } else if (c instanceof ServoComponent) {

            ServoComponent servo = (ServoComponent) c;
            // The servo sphere sits at the first connection point, not at the servo's own origin.
            double[] pos = servo.getConnectionPoints()[0].getRotoTranslationWorld().getTranslation();

            // ?: binds weaker than || and &&. The colour is light red when the moving-servo bit is
            // set and the servo is moving, or when the full-speed bit is set and
            // currentSpeedPortion is at least 0.95; otherwise it is white.
            Color col = (((flags & FLAGS_MOVING_SERVO) > 0) && servo.isMoving()) || (((flags & FLAGS_FULLSPEED_SERVO) > 0) && servo.currentSpeedPortion() >= 0.95) ? LIGHT_RED : WHITE_COL;
            objList.add(new Sphere(pos[0], pos[1], pos[2], sphereRad, col, LIGHT_GREY));

        } else if (c instanceof LinearMotorComponent) {

            LinearMotorComponent linmot = (LinearMotorComponent) c;
            ConnectionPoint cp = linmot.getConnectionPoints()[0];
            RotoTranslation rt = linmot.getRotoTranslationWorld();
            double[] headPos = rt.getTranslation();
            // A second point offset by 1.5 beam radii (4.5 with default radii) along the motor's
            // local y axis gives the start of a second rail.
            double[] tailPos = rt.rotoTranslate(new double[]{0, beamRad * 1.5, 0});
            double[] headPosEnd = cp.getRotoTranslationWorld().getTranslation();
            double[] dist = Matrix.sub(tailPos, headPos);
            // Shifting the far end by the same world-space offset keeps the light grey rail
            // parallel to the grey one. The grey rail spans from the motor origin to its
            // connection point.
            double[] tailPosEnd = Matrix.add(headPosEnd, dist);

            objList.add(new Beam(headPos[0], headPos[1], headPos[2], headPosEnd[0], headPosEnd[1], headPosEnd[2], beamRad, GREY));
            objList.add(new Beam(tailPos[0], tailPos[1], tailPos[2], tailPosEnd[0], tailPosEnd[1], tailPosEnd[2], beamRad, LIGHT_GREY));

        } else if (c instanceof TouchPoint) {

            double[] pos = c.getRotoTranslationWorld().getTranslation();
            objList.add(new Sphere(pos[0], pos[1], pos[2], sphereRad, WHITE_COL, LIGHT_GREY));

        } else if (c instanceof TerminationPoint) {

        } else if (c instanceof FullRotationPassiveElement) {

            // A full-rotation joint gets a double-size light green sphere at its own origin. The
            // axis-rotation joint below gets a normal-size one at its first connection point
            // instead.
            double[] pos = c.getRotoTranslationWorld().getTranslation();
            objList.add(new Sphere(pos[0], pos[1], pos[2], sphereRad * 2, LIGHT_GREEN, LIGHT_GREY));

        } else if (c instanceof AxisRotationPassiveElement) {

            double[] pos = c.getConnectionPoints()[0].getRotoTranslationWorld().getTranslation();
            objList.add(new Sphere(pos[0], pos[1], pos[2], sphereRad, LIGHT_GREEN, LIGHT_GREY));

        } else
            throw new IllegalArgumentException("Don't know how to render object of class " + c.getClass().getName());
    }

    /**
     * Add all Components of the scene to a List of RenderObjs
     */
    public static void recursivelyAddScene(ArrayList<RenderObj> objList, Component c, int flags, Color col) {

        // Pre-order walk: the component is added before its children. TConnector and
        // TerminationPoint add nothing but still recurse when they are FixSidePart. Any component
        // type not handled in addRenderObj throws IllegalArgumentException, which ends the walk.
        RenderObj.addRenderObj(objList, c, flags, col);

        // Only FixSidePart components have children here; every connection point is followed in
        // array order, and its tail side part is cast to Component.
        if (c instanceof FixSidePart) {
            ConnectionPoint[] cps = c.getConnectionPoints();
            for (ConnectionPoint cp : cps) {
                RenderObj.recursivelyAddScene(objList, (Component) cp.getTailSidePart(), flags, col);
            }
        }
    }


    //-------------------------------------------------------------
    // Environment


    /**
     * Add the floor, obstacles and triggers of an Environment to a List of RenderObjs
     */
    public static void addEnvironment(ArrayList<RenderObj> objList, Environment envi, long time, int flags) {

        // Floor level for the grid and floor paint, for the lower edge of step and slope walls,
        // and the minimum height of position trigger discs.
        double baseHeight = 0.0;

        // borders is read in the order minX, minY, maxX, maxY.
        double[] borders = envi.getBorders();
        double minX = borders[0];
        double minY = borders[1];
        double maxX = borders[2];
        double maxY = borders[3];

        // Grid of the Floor:

        int xNum = (int) Math.round((maxX - minX) / GRID_SIZE);
        int yNum = (int) Math.round((maxY - minY) / GRID_SIZE);

        // The cell count is rounded from the nominal GRID_SIZE and the cell size is then derived
        // from it, so the cells fill the borders exactly. A width of 1020 gives round(20.4) = 20
        // cells of 51 each.
        double xGrid = (maxX - minX) / xNum;
        double yGrid = (maxY - minY) / yNum;

        for (int x = 0; x < xNum; x++) {
            for (int y = 0; y < yNum; y++) {
                double x0G = minX + x * xGrid;
                double y0G = minY + y * yGrid;
                double x1G = minX + (x + 1) * xGrid;
                double y1G = minY + (y + 1) * yGrid;
                // Per-cell colour comes from the static Environment.bottomTimeColsNative, indexed
                // by cell column and row, which therefore needs at least xNum by yNum entries. A
                // null entry falls back to a checkerboard where cells with indices of equal parity
                // get FILLCOLOR1.
                Color col = Environment.bottomTimeColsNative[x][y];
                if (col == null) col = ((x & 1) == (y & 1)) ? BottomGrid.FILLCOLOR1 : BottomGrid.FILLCOLOR2;
                // Corners go (x0,y0), (x0,y1), (x1,y1), (x1,y0), one quad per cell at floor
                // height.
                objList.add(new BottomGrid(x0G, y0G, x0G, y1G, x1G, y1G, x1G, y0G, baseHeight, col));
            }
        }

        // Bodenbemalung

        for (BottomPaint bottomPaint : envi.getBottomPaints()) {
            double[][] poly3D = bottomPaint.geom.getPolyAs3D(baseHeight);
            RenderObj renderObj = new PlainPoly(poly3D, bottomPaint.colorNative, null);
            // Priority RENDER_PRIO_BOTTOM_PAINTING keeps floor paint out of addShaddow and
            // addMirror.
            renderObj.isBottomPainting = true;
            objList.add(renderObj);
        }

        // Step

        for (Step step : envi.getSteps()) {

            Geom2D geom = step.getGeom();
            double height = step.getHeight();

            // side walls

            double[][] polyNodes2D = geom.getPoly2D();
            for (int i = 0; i < polyNodes2D.length; i++) {
                double[] p1 = polyNodes2D[i];
                double[] p2 = polyNodes2D[(i + 1) % polyNodes2D.length];
                double dx = p2[0] - p1[0];
                double dy = p2[1] - p1[1];
                double h = Math.hypot(dx, dy);
                // sC is the dot product of the edge's unit normal (dy, -dx)/h with the ground
                // light direction. It therefore lies in [-1, 1] and depends only on which way the
                // wall faces.
                double sC = (dy * LIGHT_X - dx * LIGHT_Y) / h;
                int[] col = step.colI;
                // Each channel is c/2 - (c/3 as an integer) * sC, which lies between c/6 and 5c/6.
                // For c = 240: sC = 1 gives 120 - 80 = 40, sC = 0 gives 120 and sC = -1 gives 200.
                // The same formula with alpha 180 shades every obstacle wall below.
                int r = (col[0] >> 1) - (int) (col[0] / 3 * sC);
                int g = (col[1] >> 1) - (int) (col[1] / 3 * sC);
                int b = (col[2] >> 1) - (int) (col[2] / 3 * sC);
                // One wall quad per polygon edge, wrapping from the last vertex to the first,
                // ordered floor p1, floor p2, top p2, top p1.
                double[][] pnts3D = new double[][]{{p1[0], p1[1], baseHeight}, {p2[0], p2[1], baseHeight}, {p2[0], p2[1], height}, {p1[0], p1[1], height}};
                Color tC = new Color(r, g, b, 180);
                objList.add(new PlainPoly(pnts3D, tC, null));
            }

            // Top area

            double[][] pnts3D = geom.getPolyAs3D(baseHeight + height);
            // The top polygon uses colTrans, while the walls use colI with the shading above.
            objList.add(new PlainPoly(pnts3D, step.colTrans, null));
        }

        // Slope

        for (Slope slope : envi.getSlopes()) {

            // side walls

            Geom2D geom = slope.getGeom();
            double[][] polyNodes2D = geom.getPoly2D();
            double[][] topPolyNodes3D = new double[polyNodes2D.length][];
            for (int i = 0; i < polyNodes2D.length; i++) {
                double[] p1 = polyNodes2D[i];
                double[] p2 = polyNodes2D[(i + 1) % polyNodes2D.length];
                // Height is sampled at each vertex, so a wall's top edge can slant, and the top
                // polygon is built from the same vertex heights.
                double h1 = slope.getHeight(p1[0], p1[1]);
                double h2 = slope.getHeight(p2[0], p2[1]);
                double dx = p2[0] - p1[0];
                double dy = p2[1] - p1[1];
                double h = Math.hypot(dx, dy);
                double sC = (dy * LIGHT_X - dx * LIGHT_Y) / h;
                int[] col = slope.colI;
                int r = (col[0] >> 1) - (int) (col[0] / 3 * sC);
                int g = (col[1] >> 1) - (int) (col[1] / 3 * sC);
                int b = (col[2] >> 1) - (int) (col[2] / 3 * sC);
                // Each vertex enters topPolyNodes3D once, as p1 of its own edge, so the top face
                // has exactly as many points as the outline.
                topPolyNodes3D[i] = new double[]{p1[0], p1[1], h1};
                double[][] pnts3D = new double[][]{{p1[0], p1[1], baseHeight}, {p2[0], p2[1], baseHeight}, {p2[0], p2[1], h2}, {p1[0], p1[1], h1}};
                Color tC = new Color(r, g, b, 180);
                objList.add(new PlainPoly(pnts3D, tC, null));
            }

            // Top area

            objList.add(new PlainPoly(topPolyNodes3D, slope.colTrans, null));
        }

        // Slice (analoge Geometrie zu Step)

        for (Slice slice : envi.getSlices()) {

            Geom2D geom = slice.getGeom();
            double height = slice.getHeight();
            // Walls span from lowerHeight to height rather than from the floor, while the top face
            // sits at baseHeight + height as for Step.
            double lowerHeight = slice.getLowerHeight();

            // side walls

            double[][] polyNodes2D = geom.getPoly2D();
            for (int i = 0; i < polyNodes2D.length; i++) {
                double[] p1 = polyNodes2D[i];
                double[] p2 = polyNodes2D[(i + 1) % polyNodes2D.length];
                double dx = p2[0] - p1[0];
                double dy = p2[1] - p1[1];
                double h = Math.hypot(dx, dy);
                double sC = (dy * LIGHT_X - dx * LIGHT_Y) / h;
                int[] col = slice.colI;
                int r = (col[0] >> 1) - (int) (col[0] / 3 * sC);
                int g = (col[1] >> 1) - (int) (col[1] / 3 * sC);
                int b = (col[2] >> 1) - (int) (col[2] / 3 * sC);
                double[][] pnts3D = new double[][]{{p1[0], p1[1], lowerHeight}, {p2[0], p2[1], lowerHeight}, {p2[0], p2[1], height}, {p1[0], p1[1], height}};
                Color tC = new Color(r, g, b, 180);
                objList.add(new PlainPoly(pnts3D, tC, null));
            }

            // Top area

            double[][] pnts3D = geom.getPolyAs3D(baseHeight + height);
            objList.add(new PlainPoly(pnts3D, slice.colTrans, null));
        }

        // Wedge

        for (Wedge wedge : envi.getWedges()) {

            // side walls

            Geom2D geom = wedge.getGeom();
            double[][] polyNodes2D = geom.getPoly2D();
            double[][] topPolyNodes3D = new double[polyNodes2D.length][];
            for (int i = 0; i < polyNodes2D.length; i++) {
                double[] p1 = polyNodes2D[i];
                double[] p2 = polyNodes2D[(i + 1) % polyNodes2D.length];
                double h1 = wedge.getHeight(p1[0], p1[1]);
                double h2 = wedge.getHeight(p2[0], p2[1]);
                // Both the lower and the upper height are sampled per vertex, so wall quads can
                // slant at top and bottom.
                double l1 = wedge.getLowerHeight(p1[0], p1[1]);
                double l2 = wedge.getLowerHeight(p2[0], p2[1]);
                double dx = p2[0] - p1[0];
                double dy = p2[1] - p1[1];
                double h = Math.hypot(dx, dy);
                double sC = (dy * LIGHT_X - dx * LIGHT_Y) / h;
                int[] col = wedge.colI;
                int r = (col[0] >> 1) - (int) (col[0] / 3 * sC);
                int g = (col[1] >> 1) - (int) (col[1] / 3 * sC);
                int b = (col[2] >> 1) - (int) (col[2] / 3 * sC);
                topPolyNodes3D[i] = new double[]{p1[0], p1[1], h1};
                double[][] pnts3D = new double[][]{{p1[0], p1[1], l1}, {p2[0], p2[1], l2}, {p2[0], p2[1], h2}, {p1[0], p1[1], h1}};
                Color tC = new Color(r, g, b, 180);
                objList.add(new PlainPoly(pnts3D, tC, null));
            }
            // Top area

            objList.add(new PlainPoly(topPolyNodes3D, wedge.colTrans, null));
        }

        // Conveyor

        for (Conveyor conveyor : envi.getConveyors()) {

            // side walls

            Geom2D geom = conveyor.getGeom();
            double[][] polyNodes2D = geom.getPoly2D();
            double[][] topPolyNodes3D = new double[polyNodes2D.length][];
            // Conveyor walls and top follow the same per-vertex scheme as Wedge.
            for (int i = 0; i < polyNodes2D.length; i++) {
                double[] p1 = polyNodes2D[i];
                double[] p2 = polyNodes2D[(i + 1) % polyNodes2D.length];
                double h1 = conveyor.getHeight(p1[0], p1[1]);
                double h2 = conveyor.getHeight(p2[0], p2[1]);
                double l1 = conveyor.getLowerHeight(p1[0], p1[1]);
                double l2 = conveyor.getLowerHeight(p2[0], p2[1]);
                double dx = p2[0] - p1[0];
                double dy = p2[1] - p1[1];
                double h = Math.hypot(dx, dy);
                double sC = (dy * LIGHT_X - dx * LIGHT_Y) / h;
                int[] col = conveyor.colI;
                int r = (col[0] >> 1) - (int) (col[0] / 3 * sC);
                int g = (col[1] >> 1) - (int) (col[1] / 3 * sC);
                int b = (col[2] >> 1) - (int) (col[2] / 3 * sC);
                topPolyNodes3D[i] = new double[]{p1[0], p1[1], h1};
                double[][] pnts3D = new double[][]{{p1[0], p1[1], l1}, {p2[0], p2[1], l2}, {p2[0], p2[1], h2}, {p1[0], p1[1], h1}};
                Color tC = new Color(r, g, b, 180);
                objList.add(new PlainPoly(pnts3D, tC, null));
            }
            // Top area

            objList.add(new PlainPoly(topPolyNodes3D, conveyor.colTrans, null));

            // waves

            for (double[][] pnts3D : conveyor.getRipples(time)) {
                // Ripple polygons come from getRipples for the given time, so they differ between
                // calls; they are grey and cast no shadow.
                RenderObj ro = new PlainPoly(pnts3D, GREY, null);
                ro.hasShaddow = false;
                objList.add(ro);
            }
        }

        // Sphere

        for (kin.env.obstacles.Sphere obstacleSphere : envi.getSpheres()) {

            // Static spheres and dynamic balls both become Sphere primitives with their own
            // centre, radius and colour, and white as the second colour.
            objList.add(new Sphere(obstacleSphere.cx, obstacleSphere.cy, obstacleSphere.cz, obstacleSphere.rad, obstacleSphere.col, WHITE_COL));
        }

        // Ball

        for (Ball obstacleBall : envi.getBalls()) {

            objList.add(new Sphere(obstacleBall.cx, obstacleBall.cy, obstacleBall.cz, obstacleBall.rad, obstacleBall.col, WHITE_COL));
        }

        // Cuboid

        for (Cuboid o : envi.getCuboids()) {

            // Bits of the corner index pick the sign of each half size: bit 2 for x, bit 1 for y,
            // bit 0 for z, so p5 is (+x, -y, +z). Each corner is mapped into world coordinates by
            // the cuboid's pose.
            double[] p0 = o.pose.rotoTranslate(new double[]{-o.sizeXhalf, -o.sizeYhalf, -o.sizeZhalf});
            double[] p1 = o.pose.rotoTranslate(new double[]{-o.sizeXhalf, -o.sizeYhalf, o.sizeZhalf});
            double[] p2 = o.pose.rotoTranslate(new double[]{-o.sizeXhalf, o.sizeYhalf, -o.sizeZhalf});
            double[] p3 = o.pose.rotoTranslate(new double[]{-o.sizeXhalf, o.sizeYhalf, o.sizeZhalf});
            double[] p4 = o.pose.rotoTranslate(new double[]{o.sizeXhalf, -o.sizeYhalf, -o.sizeZhalf});
            double[] p5 = o.pose.rotoTranslate(new double[]{o.sizeXhalf, -o.sizeYhalf, o.sizeZhalf});
            double[] p6 = o.pose.rotoTranslate(new double[]{o.sizeXhalf, o.sizeYhalf, -o.sizeZhalf});
            double[] p7 = o.pose.rotoTranslate(new double[]{o.sizeXhalf, o.sizeYhalf, o.sizeZhalf});

            // poly0 and poly1 are the -x and +x faces, poly2 and poly3 the -y and +y faces, and
            // poly4 and poly5 the -z and +z faces.
            double[][] poly0 = {p0, p1, p3, p2};
            double[][] poly1 = {p4, p6, p7, p5};
            double[][] poly2 = {p0, p4, p5, p1};
            double[][] poly3 = {p2, p3, p7, p6};
            double[][] poly4 = {p0, p2, p6, p4};
            double[][] poly5 = {p1, p5, p7, p3};

            // Each face gets its own shade from polyLight, which derives the face normal from its
            // first three corners, so the corner order above sets the normal's direction.
            objList.add(new PlainPoly(poly0, polyLight(poly0, o.colI), null));
            objList.add(new PlainPoly(poly1, polyLight(poly1, o.colI), null));
            objList.add(new PlainPoly(poly2, polyLight(poly2, o.colI), null));
            objList.add(new PlainPoly(poly3, polyLight(poly3, o.colI), null));
            objList.add(new PlainPoly(poly4, polyLight(poly4, o.colI), null));
            objList.add(new PlainPoly(poly5, polyLight(poly5, o.colI), null));
        }

        // Triggers

        if ((flags & FLAGS_TRIGGER_AREAS) > 0) {

            // Runs only when FLAGS_TRIGGER_AREAS is set. Any trigger type other than
            // PositionTrigger and BarrierTrigger throws IllegalArgumentException.
            for (EnvironmentTrigger trigger : envi.getTriggers()) {

                if (trigger instanceof PositionTrigger) {

                    PositionTrigger positionTrigger = (PositionTrigger) trigger;

                    // The polygon is built on the first call and stored on the trigger, and later
                    // calls add the same object again. It keeps the position, radius and colour
                    // the trigger had at that first call.
                    if (positionTrigger.renderObj == null) {

                        // The disc is raised to at least floor level by taking the larger of the
                        // trigger height and baseHeight.
                        double[][] poly3D = new Circle(positionTrigger.posX, positionTrigger.posY, positionTrigger.rad).getPolyAs3D(Math.max(positionTrigger.height, baseHeight));
                        Color filleColor = LIGHT_RED_TRANS;
                        if (positionTrigger.color != null)
                            filleColor = new Color(positionTrigger.color[0], positionTrigger.color[1], positionTrigger.color[2], 0x80);
                        positionTrigger.renderObj = new PlainPoly(poly3D, filleColor, null);
                        positionTrigger.renderObj.hasShaddow = false;
                    }

                    objList.add(positionTrigger.renderObj);

                } else if (trigger instanceof BarrierTrigger) {

                    BarrierTrigger barrierTrigger = (BarrierTrigger) trigger;

                    if (barrierTrigger.renderObjFX == null) {

                        double dx = barrierTrigger.posX2 - barrierTrigger.posX1;
                        double dy = barrierTrigger.posY2 - barrierTrigger.posY1;

                        // Scaling by 2/length turns (dx, dy) into a vector of length 2 along the
                        // barrier, and (dy, -dx) then offsets the strip's edges 2 to each side, 4
                        // wide in all. Example: (0,0) to (10,0) gives s = 0.2, dx = 2 and dy = 0,
                        // with corners (0,-2), (10,-2), (10,2), (0,2) at the barrier height.
                        double s = 2.0 / Math.hypot(dx, dy);
                        dx *= s;
                        dy *= s;

                        double[][] poly3D = {{barrierTrigger.posX1 + dy, barrierTrigger.posY1 - dx, barrierTrigger.height}, {barrierTrigger.posX2 + dy, barrierTrigger.posY2 - dx, barrierTrigger.height}, {barrierTrigger.posX2 - dy, barrierTrigger.posY2 + dx, barrierTrigger.height}, {barrierTrigger.posX1 - dy, barrierTrigger.posY1 + dx, barrierTrigger.height}};
                        Color filleColor = LIGHT_RED_TRANS;
                        if (barrierTrigger.color != null)
                            filleColor = new Color(barrierTrigger.color[0], barrierTrigger.color[1], barrierTrigger.color[2], 0x80);
                        barrierTrigger.renderObj = new PlainPoly(poly3D, filleColor, null);
                        barrierTrigger.renderObj.hasShaddow = false;
                    }

                    objList.add(barrierTrigger.renderObj);

                } else {
                    throw new IllegalArgumentException("Do not know how to render Trigger " + trigger.getClass().getName());
                }
            }
        }
    }


    //--------------------------------------------------

    private static Color polyLight(double[][] poly, int[] col) {

        double[] p0 = poly[0];
        double[] p1 = poly[1];
        // The normal is the cross product of the edges p1→poly[2] and p1→p0. Its cosine with LIGHT
        // replaces sC in the same channel formula used for walls, giving channels between c/6 and
        // 5c/6 with alpha 180.
        double cos = Matrix.vectorCos(Matrix.vectorProduct(Matrix.sub(poly[2], p1), Matrix.sub(p0, p1)), LIGHT);
        int r = (col[0] >> 1) - (int) (col[0] / 3 * cos);
        int g = (col[1] >> 1) - (int) (col[1] / 3 * cos);
        int b = (col[2] >> 1) - (int) (col[2] / 3 * cos);
        return new Color(r, g, b, 180);
    }

    public static void addDebugPos(ArrayList<RenderObj> objList, double[] pos) {

        // A three-element position gets radius 5 appended, and a four-element one uses its last
        // entry as radius. A null or any other length adds nothing.
        if (pos != null && pos.length == 3)
            pos = new double[]{pos[0], pos[1], pos[2], 5.0};
        if (pos != null && pos.length == 4)
            objList.add(new Sphere(pos[0], pos[1], pos[2], pos[3], BLUE, WHITE_COL));
    }

    public static void addDebugVec(ArrayList<RenderObj> objList, double[] vec) {
        if (vec != null && vec.length == 6) {
            // vec holds start x, y, z then end x, y, z; a red beam of radius 1 joins them and a
            // dark red sphere of radius 3 marks the end.
            objList.add(new Beam(vec[0], vec[1], vec[2], vec[3], vec[4], vec[5], 1, RED));
            objList.add(new Sphere(vec[3], vec[4], vec[5], 3, DARK_RED, WHITE_COL));
        }
    }
}
