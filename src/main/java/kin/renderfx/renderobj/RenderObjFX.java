/*
 * Builds JavaFX scene nodes for a kinematic system and its surroundings by turning each component,
 * obstacle, trigger, ball and cuboid into PlainPolyFX, BeamFX, SphereFX or BottomGridFX objects,
 * then appending their Shape3D (and usually a flat shadow Shape) to a Group supplied by the
 * caller. recursivelyAddScene walks the component tree from a root, descending through the
 * tail-side parts of FixSidePart connection points, and hands each node to addRenderObj, which
 * picks geometry by runtime type. addEnvironment draws the floor grid, bottom paints and static
 * obstacles, and draws trigger areas when FLAGS_TRIGGER_AREAS is set; those trigger polygons are
 * cached on the trigger objects. addBalls, addCuboids and addConveyorRipples draw moving items
 * from their current state, and addDebugPos and addDebugVec draw markers. Every method here only
 * appends children to the group.
 */
package kin.renderfx.renderobj;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;
import javafx.scene.shape.Shape3D;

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
import kin.env.obstacles.Sphere;
import kin.env.obstacles.Step;
import kin.env.obstacles.Wedge;
import kin.env.obstaclesdyn.Ball;
import kin.env.obstaclesdyn.Cuboid;
import kin.env.trigger.BarrierTrigger;
import kin.env.trigger.EnvironmentTrigger;
import kin.env.trigger.PositionTrigger;

/** RenderObj implementation for javafx.
*/
public abstract class RenderObjFX {
  private static final Color DYN_OBJ_COLOR = Color.rgb(180,160,30);
  private static final Color WHITE_COL = Color.rgb(255,255,255);
  private static final Color WHITE_COL_TRANS = Color.rgb(255,255,255,0.5);
  private static final Color GREY = Color.rgb(100,100,100);
  private static final Color LIGHT_GREY = Color.rgb(200,200,200);
  private static final Color LIGHT_GREEN = Color.rgb(180,255,180);
  private static final Color ORANGE = Color.rgb(240,200,0);
  private static final Color RED = Color.rgb(255,0,0);
  private static final Color DARK_RED = Color.rgb(100,0,0);
  private static final Color YELLOW = Color.rgb(255,255,0);
  private static final Color BLUE = Color.rgb(0,0,255);
  private static final Color LIGHT_RED = Color.rgb(255,100,100);
  private static final Color LIGHT_RED_TRANS = Color.rgb(255,100,100,0.5);
  
  public static final int FLAGS_MOVING_SERVO = 1; // color servos that are moving
  public static final int FLAGS_SMALL_RADS = 2; // render beams and others small
  public static final int FLAGS_TRIGGER_AREAS = 4; // render trigger areas
  public static final int FLAGS_FULLSPEED_SERVO = 8; // color servos that move with full speed
  /**
   * Combines moving-servo, trigger-area and full-speed-servo coloring (1 | 4 | 8 = 13) but leaves
   * out FLAGS_SMALL_RADS, so FLAGS_ALL still renders beams and spheres at full size.
   */
  public static final int FLAGS_ALL = FLAGS_MOVING_SERVO | FLAGS_TRIGGER_AREAS | FLAGS_FULLSPEED_SERVO;
  public static final int FLAGS_NONE = 0;
  
  /**
   * Target edge length of a floor tile; addEnvironment stretches it so a whole number of tiles
   * fills the borders exactly.
   */
  private static final double GRID_SIZE = 50.0;
  /**
   * Base radii for component spheres and beams; addRenderObj multiplies both by 0.4 when
   * FLAGS_SMALL_RADS is set.
   */
  private static final double SPHERE_RAD = 4.0;
  private static final double BEAM_RAD = 3.0;

  private static final double BOTTOM_EPSILON = 1.0;
  private static final double BOTTOM_EPSILON_FOOTPRINT = 3.0;
  private static final boolean SHOW_SHADDOW = true;
  /**
   * Black at alpha 0.1, so overlapping shadows darken the floor only slightly.
   */
  private static final Color SHADDOW_COLOR = Color.rgb(0, 0, 0, 0.1);
  /**
   * Passed as slideX and slideY to every getShaddow call, so all shadows in the scene share one
   * offset direction.
   */
  private static final double SHADDOW_DX = 0.3;
  private static final double SHADDOW_DY = 0.5;

  /**
   * Returns the 3D node that the static helpers below add to the parent group.
   */
  public abstract Shape3D getFXobj();

  /**
   * Returns a flat shadow Shape for the object. Callers here pass the shared slide offsets, a
   * shadow height (botEps + 1 for components, 1.0 for environment items) and SHADDOW_COLOR.
   */
  public abstract Shape getShaddow(double slideX, double slideY, double shaddowZ, Color shaddowColor);

  /**
   * Renders one component, choosing geometry through an instanceof chain in which the first match
   * wins. TConnector and TerminationPoint add nothing, and any other unlisted type throws
   * IllegalArgumentException. Most branches read getConnectionPoints()[0], so those components
   * need at least one connection point.
   */
  private static void addRenderObj(Group parentGroup, Component obj, int flags, Color dynObjColor) {
    double scale = 1.0;
    // With FLAGS_SMALL_RADS, beamRad becomes 3.0 × 0.4 = 1.2 and sphereRad becomes 4.0 × 0.4 =
    // 1.6.
    if ((flags & FLAGS_SMALL_RADS) > 0) scale = 0.4;
    double beamRad = BEAM_RAD * scale;
    double sphereRad = SPHERE_RAD * scale;

    // Floor height for components; every shadow below is placed at botEps + 1 = 1.
    double botEps = 0.0; // bottom good if Z=botEps
    // A body is drawn as a 20-gon of radius 8 at local z = 1, moved into world space by the body's
    // pose and filled with dynObjColor.
    if (obj instanceof Body) {
      Body body = (Body) obj;
      RotoTranslation rt = body.getRotoTranslationWorld();
      int npolyPts = 20;
      double[][] worldPts = new double[npolyPts][];
      for (int n = 0; n < worldPts.length; n++) {
        // Spreads the vertices evenly over a full turn; for example, n = 5 gives angle π/2 and the
        // local point (0, 8, 1).
        double angl = Math.PI * n * 2 / npolyPts;
        double radXY = 8.0;
        double[] localPt = new double[] { radXY * Math.cos(angl), radXY * Math.sin(angl), 1.0 };
        worldPts[n] = rt.rotoTranslate(localPt);
      }
      RenderObjFX polyBody = new PlainPolyFX(worldPts, dynObjColor);
      parentGroup.getChildren().add(polyBody.getFXobj());
      
      // Triangle half a unit above the disk, with its base from local y = -4 to 4 and its tip at
      // local x = 8 on the rim, so it shows the direction of the body's local +x axis.
      double[][] arrowPts = new double[][] { {0,4,1.5},{0,-4,1.5}, {8, 0, 1.5} };
      double[][] arrowPtsWorld = new double[arrowPts.length][];
      for (int n=0; n<arrowPts.length; n++) arrowPtsWorld[n] = rt.rotoTranslate(arrowPts[n]);
      RenderObjFX polyArrow = new PlainPolyFX(arrowPtsWorld, ORANGE);
      parentGroup.getChildren().add(polyArrow.getFXobj());

      // Each closed chain gets a light green sphere of radius 2 × sphereRad (8, or 3.2 when small)
      // at its current unification position.
      for (ClosedChain cchain: body.getClosedChains()) {
        // position where the closed chain unifies
        double[] cpos = cchain.currentUnificationPosition();
        RenderObjFX led = new SphereFX(cpos[0], cpos[1], cpos[2], 2*sphereRad, LIGHT_GREEN, LIGHT_GREY);
        parentGroup.getChildren().add(led.getFXobj());

        // footprint
        parentGroup.getChildren().add(led.getShaddow(SHADDOW_DX, SHADDOW_DY, botEps + 1, SHADDOW_COLOR));
      }
    } else if (obj instanceof Segment || obj instanceof TouchSegment) {
      // The beam runs from the segment's own world position to its first connection point. Its
      // radius is 1.5 × beamRad (4.5, or 1.8 when small).
      ConnectionPoint[] cpoints = obj.getConnectionPoints();
      double[] pos = obj.getRotoTranslationWorld().getTranslation();
      ConnectionPoint conP = cpoints[0];
      double[] conPos = conP.getRotoTranslationWorld().getTranslation();
      Color beamCol = YELLOW;
      // Only a TouchSegment reaches this test as a non-Segment, so touch segments are drawn blue
      // and plain segments yellow.
      if (!(obj instanceof Segment)) {
        beamCol = BLUE;
      }
      RenderObjFX beam = new BeamFX(pos[0], pos[1], pos[2], conPos[0], conPos[1], conPos[2],  1.5*beamRad, beamCol);
      parentGroup.getChildren().add(beam.getFXobj());
      parentGroup.getChildren().add(beam.getShaddow(SHADDOW_DX, SHADDOW_DY, botEps + 1, SHADDOW_COLOR));
    } else if (obj instanceof TConnector) {
      // not rendered
    } else if (obj instanceof ServoComponent) {
      ServoComponent servObj = (ServoComponent) obj;
      // The servo is a short thick cylinder centred on its first connection point and aligned with
      // that point's local z axis.
      ConnectionPoint cp = servObj.getConnectionPoints()[0]; // connection point for free side (3D model oriented on connection rpoint)
      RotoTranslation rt = cp.getRotoTranslationWorld();
      // The endpoints use the unscaled BEAM_RAD, so the cylinder is always 6 long, while its
      // thickness 3 × sphereRad (12, or 4.8 when small) follows FLAGS_SMALL_RADS.
      double[] ledPosFrom = rt.rotoTranslate(new double[] { 0.0, 0.0,  -BEAM_RAD });
      double[] ledPosTo = rt.rotoTranslate(new double[] { 0.0, 0.0,  BEAM_RAD });
      
      Color ledCol = WHITE_COL;
      // The two checks are independent and both set the same color, so either a moving servo or a
      // speed portion of at least 0.95 is enough to turn it light red when its flag is enabled.
      if (((flags & FLAGS_MOVING_SERVO) > 0) && servObj.isMoving()) ledCol = LIGHT_RED;
      if (((flags & FLAGS_FULLSPEED_SERVO) > 0) && servObj.currentSpeedPortion()>=0.95) ledCol = LIGHT_RED;
      RenderObjFX beam = new BeamFX(ledPosFrom[0], ledPosFrom[1], ledPosFrom[2], ledPosTo[0], ledPosTo[1], ledPosTo[2], 3.0*sphereRad, ledCol);
      parentGroup.getChildren().add(beam.getFXobj());

      // footprint
      parentGroup.getChildren().add(beam.getShaddow(SHADDOW_DX, SHADDOW_DY, botEps + 1, SHADDOW_COLOR));
    } else if (obj instanceof LinearMotorComponent) {
      // A linear motor is drawn as a grey beam from the motor to its first connection point, plus
      // a thinner light grey beam running parallel beside it.
      LinearMotorComponent motObj = (LinearMotorComponent) obj;
      ConnectionPoint cp = motObj.getConnectionPoints()[0];
      
      RotoTranslation rtBody = motObj.getRotoTranslationWorld();
      double[] motorPos = rtBody.getTranslation();
      // A point 1.5 × beamRad (4.5) along the motor's local y axis. The sideways offset is taken
      // in world space as motorSidePosX − motorPos.
      double[] motorSidePosX = rtBody.rotoTranslate(new double[] { 0, beamRad * 1.5, 0 });
      
      RotoTranslation rtConnPoint = cp.getRotoTranslationWorld();
      double[] connPointPos = rtConnPoint.getTranslation();
      // Adding the same world offset to the connection point keeps the second beam parallel to the
      // first at every extension.
      double[] connPointPosX = Matrix.add(connPointPos, Matrix.sub(motorSidePosX, motorPos));
      RenderObjFX beam = new BeamFX(motorPos[0], motorPos[1], motorPos[2], connPointPos[0], connPointPos[1], connPointPos[2], beamRad, GREY);
      parentGroup.getChildren().add(beam.getFXobj());
      parentGroup.getChildren().add(beam.getShaddow(SHADDOW_DX, SHADDOW_DY, botEps + 1, SHADDOW_COLOR));
      RenderObjFX beam2 = new BeamFX(motorSidePosX[0], motorSidePosX[1], motorSidePosX[2], connPointPosX[0], connPointPosX[1], connPointPosX[2], beamRad / 2.0, LIGHT_GREY);
      parentGroup.getChildren().add(beam2.getFXobj());
      parentGroup.getChildren().add(beam2.getShaddow(SHADDOW_DX, SHADDOW_DY, botEps + 1, SHADDOW_COLOR));
    } else if (obj instanceof TouchPoint) {
      // A touch point is a white sphere of radius sphereRad at its world position.
      double[] pos = obj.getRotoTranslationWorld().getTranslation();
      Color circCol = WHITE_COL;
      RenderObjFX circ = new SphereFX(pos[0], pos[1], pos[2],  sphereRad, circCol, LIGHT_GREY);
      parentGroup.getChildren().add(circ.getFXobj());
      parentGroup.getChildren().add(circ.getShaddow(SHADDOW_DX, SHADDOW_DY, botEps + 1, SHADDOW_COLOR));
    } else if (obj instanceof TerminationPoint) {
      //  nothing
    } else if (obj instanceof FullRotationPassiveElement) {
      // Drawn like a closed-chain unification point: a light green sphere of radius 2 × sphereRad.
      double[] pos = obj.getRotoTranslationWorld().getTranslation();
      RenderObjFX led = new SphereFX(pos[0], pos[1], pos[2], 2*sphereRad, LIGHT_GREEN, LIGHT_GREY);
      parentGroup.getChildren().add(led.getFXobj());
      parentGroup.getChildren().add(led.getShaddow(SHADDOW_DX, SHADDOW_DY, botEps + 1, SHADDOW_COLOR));
    } else if (obj instanceof AxisRotationPassiveElement) {
      // Cylinder along the first connection point's local z axis from -2 to +2. Its fixed length
      // of 4 is not scaled, but its thickness 2 × sphereRad is.
      RotoTranslation rt = obj.getConnectionPoints()[0].getRotoTranslationWorld();
      double[] ledPosFrom = rt.rotoTranslate(new double[] { 0.0, 0.0,  -2 });
      double[] ledPosTo = rt.rotoTranslate(new double[] { 0.0, 0.0,  2 });
      Color ledCol = LIGHT_GREEN;
      RenderObjFX beam = new BeamFX(ledPosFrom[0], ledPosFrom[1], ledPosFrom[2], ledPosTo[0], ledPosTo[1], ledPosTo[2], 2*sphereRad, ledCol);
      parentGroup.getChildren().add(beam.getFXobj());
      parentGroup.getChildren().add(beam.getShaddow(SHADDOW_DX, SHADDOW_DY, botEps + 1, SHADDOW_COLOR));
    } else if (obj instanceof LinearPassiveElement) {
      // Light green beam from the element's position to its first connection point, with radius
      // 1.5 × beamRad.
      LinearPassiveElement servObj = (LinearPassiveElement) obj;
      ConnectionPoint cp = servObj.getConnectionPoints()[0]; // connection point for free side (3D model oriented on connection rpoint)
      
      double[] motorPos = servObj.getRotoTranslationWorld().getTranslation();
      RotoTranslation rtConnPoint = cp.getRotoTranslationWorld();
      double[] connPointPos = rtConnPoint.getTranslation();
      RenderObjFX beam = new BeamFX(motorPos[0], motorPos[1], motorPos[2], connPointPos[0], connPointPos[1], connPointPos[2], beamRad*1.5, LIGHT_GREEN);
      parentGroup.getChildren().add(beam.getFXobj());
      parentGroup.getChildren().add(beam.getShaddow(SHADDOW_DX, SHADDOW_DY, botEps + 1, SHADDOW_COLOR));
    } else throw new IllegalArgumentException("Don't know how to render object of class " + obj.getClass().getName());
  }

  /**
   * Renders sysObj and, only when it is a FixSidePart, recurses into the tail-side part of each of
   * its connection points, so only those parts lead further into the tree. No visited set is kept,
   * so the parts reached through tail sides must not loop back. Each tail-side part must be a
   * Component, or the cast fails.
   */
  public static void recursivelyAddScene(Group parentGroup, Component sysObj, int flags, Color dynObjColor) {
    addRenderObj(parentGroup, sysObj, flags, dynObjColor);
    if (sysObj instanceof FixSidePart) {
      ConnectionPoint[] conPoints = sysObj.getConnectionPoints();
      for (ConnectionPoint conP : conPoints) {
        Component part = (Component) conP.getTailSidePart();
        recursivelyAddScene(parentGroup, part, flags, dynObjColor);
      }
    }
  }

  /** puts environment into parent group.
   */
  public static void addEnvironment(Group parentGroup, Environment env, int flags) {
    // The floor lies at z = 0. Bottom paints sit at 1, and environment shadows are placed at 1.0.
    double botEps = 0.0;
    // The borders array is read as minX, minY, maxX, maxY.
    double[] borders = env.getBorders();
    double minX = borders[0];
    double minY = borders[1];
    double maxX = borders[2];
    double maxY = borders[3];
    
    // The tile count is rounded so tiles stay near GRID_SIZE. For example, a width of 520 gives
    // round(10.4) = 10 tiles of 52 each. An extent under 25 rounds to 0 tiles, and then no tiles
    // are drawn.
    int nGridX = (int) Math.round((maxX-minX) / GRID_SIZE);
    int nGridY = (int) Math.round((maxY-minY) / GRID_SIZE);
    double gridSizeX = (maxX - minX) / nGridX;
    double gridSizeY = (maxY - minY) / nGridY;

    for (int gridX = 0; gridX < nGridX; gridX++) {
      for (int gridY = 0; gridY < nGridY; gridY++) {
        double x1 = minX + gridX * gridSizeX;
        double y1 = minY + gridY * gridSizeY;
        double x2 = minX + (gridX+1) * gridSizeX;
        double y2 = minY + (gridY+1) * gridSizeY;
        // Environment.bottomTimeColsFX is indexed [gridX][gridY] and must cover at least nGridX ×
        // nGridY cells. A null entry falls back to the checkerboard: (0,0) and (1,1) get
        // FILLCOLOR1, while (1,0) gets FILLCOLOR2.
        Color bcol = Environment.bottomTimeColsFX[gridX][gridY];
        if (bcol == null) {
          bcol = (((gridX&1) == (gridY&1)) ? BottomGridFX.FILLCOLOR1 : BottomGridFX.FILLCOLOR2);
        }
        // The four corners go in the order (x1,y1), (x1,y2), (x2,y2), (x2,y1), all at floor
        // height, converted to float.
        BottomGridFX fx = new BottomGridFX((float) x1, (float) y1, (float) x1, (float) y2, (float) x2, (float) y2, (float) x2, (float) y1, (float) botEps,  bcol);
        parentGroup.getChildren().add(fx.getFXobj());
      }
    }
    // Bottom paints are flat polygons one unit above the tiles, with no shadow.
    for (BottomPaint bpaint : env.getBottomPaints()) {
      double[][] outlinePts = bpaint.geom.getPolyAs3D(botEps+1);
      RenderObjFX fx = new PlainPolyFX(outlinePts, bpaint.colorFX);
      parentGroup.getChildren().add(fx.getFXobj());
    }
    // Each step is a prism: one vertical quad per polygon edge from the floor up to the step
    // height, then a top face at that height.
    for (Step step : env.getSteps()) {
      Geom2D geom = step.getGeom();
      double[][] polyPts = geom.getPoly2D(); // get polygon 2d pointa from step

      double stepHeight = step.getHeight();
      // add every boundary as wall
      for (int n=0; n<polyPts.length; n++) {
        double[] from = polyPts[n];
        // The modulo closes the outline. For a 4-point polygon, edge 3 runs from point 3 back to
        // point 0.
        double[] to = polyPts[(n+1) % polyPts.length];
        
        double[][] wallPoints = new double[][] { {from[0],from[1],botEps}, {to[0],to[1],botEps}, {to[0],to[1],botEps+stepHeight}, {from[0],from[1],botEps+stepHeight} };
        RenderObjFX tubePoly = new PlainPolyFX(wallPoints, step.colFX);
        parentGroup.getChildren().add(tubePoly.getFXobj());
        parentGroup.getChildren().add(tubePoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      }

      double[][] outlinePts = geom.getPolyAs3D(botEps+stepHeight);
      RenderObjFX stepPoly = new PlainPolyFX(outlinePts, step.colFX);
      parentGroup.getChildren().add(stepPoly.getFXobj());
      parentGroup.getChildren().add(stepPoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
    }
    
    // A slope's side quads and top face use the height returned for each vertex. top2Dpoly[n]
    // holds vertex n, so the top keeps the outline's vertex order.
    for (Slope slope: env.getSlopes()) {
      double[][] slopePolyPoly = slope.getGeom().getPoly2D(); // polygon coordinates
      double[][] top2Dpoly = new double[slopePolyPoly.length][];
      for (int n=0; n<slopePolyPoly.length; n++) {
        double[] from2D = slopePolyPoly[n];
        double[] to2D = slopePolyPoly[(n+1) % slopePolyPoly.length];
        
        double heightFrom = slope.getHeight(from2D[0], from2D[1]);
        double heightTo = slope.getHeight(to2D[0], to2D[1]);
        top2Dpoly[n] = new double[] { from2D[0], from2D[1], heightFrom };
        double[][] sidePoly = new double[][] { {from2D[0],from2D[1],botEps}, {to2D[0],to2D[1],botEps}, {to2D[0],to2D[1],botEps+heightTo}, {from2D[0],from2D[1],botEps+heightFrom} };
        RenderObjFX tubePoly = new PlainPolyFX(sidePoly, slope.colFX);
        parentGroup.getChildren().add(tubePoly.getFXobj());
        parentGroup.getChildren().add(tubePoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      }

      RenderObjFX stepPoly = new PlainPolyFX(top2Dpoly, slope.colFX);
      parentGroup.getChildren().add(stepPoly.getFXobj());
      parentGroup.getChildren().add(stepPoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
    }

    // A slice is a slab floating between getLowerHeight and getHeight. Its walls span that band,
    // and only the top face is added.
    for (Slice slice: env.getSlices()) {
      Geom2D geom = slice.getGeom();
      double[][] slicePolyPoly = geom.getPoly2D(); // polygon coordinates

      double sliceHeight = slice.getHeight();
      double sliceLowerHeight = slice.getLowerHeight();
      // add every boundary as wall
      for (int n=0; n<slicePolyPoly.length; n++) {
        double[] from = slicePolyPoly[n];
        double[] to = slicePolyPoly[(n+1) % slicePolyPoly.length];
        
        double[][] wallPoints = new double[][] { {from[0],from[1],botEps+sliceLowerHeight}, {to[0],to[1],botEps+sliceLowerHeight}, {to[0],to[1],botEps+sliceHeight}, {from[0],from[1],botEps+sliceHeight} };
        RenderObjFX tubePoly = new PlainPolyFX(wallPoints, slice.colFX);
        parentGroup.getChildren().add(tubePoly.getFXobj());
        parentGroup.getChildren().add(tubePoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      }

      double[][] outlinePts = geom.getPolyAs3D(botEps+sliceHeight);
      RenderObjFX stepPoly = new PlainPolyFX(outlinePts, slice.colFX);
      parentGroup.getChildren().add(stepPoly.getFXobj());
      parentGroup.getChildren().add(stepPoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
    }

    // Like a slope but with a separate lower surface from getLowerHeight. The walls span from the
    // lower height to the upper height at each vertex.
    for (Wedge wedge: env.getWedges()) {
      double[][] slopePolyPoly = wedge.getGeom().getPoly2D(); // polygon coordinates
      double[][] topPolyPoly = new double[slopePolyPoly.length][];
      double[][] bottomPolyPoly = new double[slopePolyPoly.length][];
      for (int n=0; n<slopePolyPoly.length; n++) {
        double[] from2D = slopePolyPoly[n];
        double[] to2D = slopePolyPoly[(n+1) % slopePolyPoly.length];
        
        double heightFrom = wedge.getHeight(from2D[0], from2D[1]);
        double heightTo = wedge.getHeight(to2D[0], to2D[1]);

        double lowerHeightFrom = wedge.getLowerHeight(from2D[0], from2D[1]);
        double lowerHeightTo = wedge.getLowerHeight(to2D[0], to2D[1]);

        topPolyPoly[n] = new double[] { from2D[0], from2D[1], heightFrom };
        // The bottom is filled in reverse index order, so its winding is opposite to the top and
        // it faces downward. With 4 vertices, vertex 0 goes to slot 3 and vertex 3 to slot 0.
        bottomPolyPoly[slopePolyPoly.length-n-1] = new double[] { from2D[0], from2D[1], lowerHeightFrom };
        double[][] sidePoly = new double[][] { {from2D[0],from2D[1],lowerHeightFrom}, {to2D[0],to2D[1],lowerHeightTo}, {to2D[0],to2D[1],heightTo}, {from2D[0],from2D[1],heightFrom} };
        RenderObjFX tubePoly = new PlainPolyFX(sidePoly, wedge.colFX);
        parentGroup.getChildren().add(tubePoly.getFXobj());
        parentGroup.getChildren().add(tubePoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      } 

      RenderObjFX slopePoly = new PlainPolyFX(topPolyPoly, wedge.colFX);
      parentGroup.getChildren().add(slopePoly.getFXobj());
      parentGroup.getChildren().add(slopePoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));

      // The bottom face gets no shadow, because the top face already casts one.
      RenderObjFX slopePolyBottom = new PlainPolyFX(bottomPolyPoly, wedge.colFX);
      parentGroup.getChildren().add(slopePolyBottom.getFXobj());
    }

    // Built exactly like a wedge, from the conveyor's upper and lower heights.
    for (Conveyor conveyor: env.getConveyors()) {
      double[][] slopePolyPoly = conveyor.getGeom().getPoly2D(); // polygon coordinates
      double[][] topPolyPoly = new double[slopePolyPoly.length][];
      double[][] bottomPolyPoly = new double[slopePolyPoly.length][];
      for (int n=0; n<slopePolyPoly.length; n++) {
        double[] from2D = slopePolyPoly[n];
        double[] to2D = slopePolyPoly[(n+1) % slopePolyPoly.length];
        
        double heightFrom = conveyor.getHeight(from2D[0], from2D[1]);
        double heightTo = conveyor.getHeight(to2D[0], to2D[1]);

        double lowerHeightFrom = conveyor.getLowerHeight(from2D[0], from2D[1]);
        double lowerHeightTo = conveyor.getLowerHeight(to2D[0], to2D[1]);

        topPolyPoly[n] = new double[] { from2D[0], from2D[1], heightFrom };
        bottomPolyPoly[slopePolyPoly.length-n-1] = new double[] { from2D[0], from2D[1], lowerHeightFrom };
        double[][] sidePoly = new double[][] { {from2D[0],from2D[1],lowerHeightFrom}, {to2D[0],to2D[1],lowerHeightTo}, {to2D[0],to2D[1],heightTo}, {from2D[0],from2D[1],heightFrom} };
        RenderObjFX tubePoly = new PlainPolyFX(sidePoly, conveyor.colFX);
        parentGroup.getChildren().add(tubePoly.getFXobj());
        parentGroup.getChildren().add(tubePoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      } 

      RenderObjFX slopePoly = new PlainPolyFX(topPolyPoly, conveyor.colFX);
      parentGroup.getChildren().add(slopePoly.getFXobj());
      parentGroup.getChildren().add(slopePoly.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));

      RenderObjFX slopePolyBottom = new PlainPolyFX(bottomPolyPoly, conveyor.colFX);
      parentGroup.getChildren().add(slopePolyBottom.getFXobj());
    }

    // Static spheres use their own center, radius and color, with white as the second color.
    for (Sphere sphereStatic: env.getSpheres()) {
      RenderObjFX led = new SphereFX(sphereStatic.cx, sphereStatic.cy, sphereStatic.cz, sphereStatic.rad, sphereStatic.colFX, WHITE_COL);
      parentGroup.getChildren().add(led.getFXobj());
      parentGroup.getChildren().add(led.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
    }

    // add trigger shapes.
    if ((flags & FLAGS_TRIGGER_AREAS) > 0) {
      // Any trigger type other than PositionTrigger and BarrierTrigger throws
      // IllegalArgumentException.
      for (EnvironmentTrigger trigger: env.getTriggers()) {
        if (trigger instanceof PositionTrigger) {
          PositionTrigger pTrigger = (PositionTrigger) trigger;
          // The polygon is built once and cached in pTrigger.renderObjFX, and later calls add the
          // cached node again. Changes to position, radius, height or color after the first render
          // therefore do not show.
          if (pTrigger.renderObjFX == null) {
            Circle circle = new Circle(pTrigger.posX, pTrigger.posY, pTrigger.rad);
            // The area is raised to at least botEps + 2 = 2, which puts it above the floor tiles
            // and the bottom paints at 1.
            double[][] circlePolyAs3D = circle.getPolyAs3D(Math.max(pTrigger.height, botEps + 2.0));
            Color ledCol = LIGHT_RED_TRANS;
            if (pTrigger.color != null) {
              // Color components are read as 0 to 255. Alpha is fixed at 0.5, so the trigger area
              // stays see-through.
              ledCol = Color.rgb(pTrigger.color[0], pTrigger.color[1], pTrigger.color[2], 0.5);
            }
            pTrigger.renderObjFX = new PlainPolyFX(circlePolyAs3D, ledCol);
          }
          parentGroup.getChildren().add(pTrigger.renderObjFX.getFXobj());
        } else if (trigger instanceof BarrierTrigger) {
          // A barrier is drawn as a rectangle 4 wide centred on the segment from (posX1, posY1) to
          // (posX2, posY2), at the trigger's height with no minimum.
          BarrierTrigger pTrigger = (BarrierTrigger) trigger;
          if (pTrigger.renderObjFX == null) {
            double dx = pTrigger.posX2 - pTrigger.posX1;
            double dy = pTrigger.posY2 - pTrigger.posY1;
            // Scales the direction to length 2, and (dy, -dx) is its perpendicular. The endpoints
            // must differ: equal endpoints give 0 × infinity = NaN coordinates.
            double dl = 2.0 / Math.hypot(dx, dy);
            dx *= dl;
            dy *= dl;
            // For a barrier from (0,0) to (10,0): dx = 2 and dy = 0, giving the corners (0,-2),
            // (10,-2), (10,2), (0,2).
            double[][] boxPolyAs3D = new double[][] { {pTrigger.posX1+dy,pTrigger.posY1-dx,pTrigger.height}, {pTrigger.posX2+dy,pTrigger.posY2-dx,pTrigger.height}, {pTrigger.posX2-dy,pTrigger.posY2+dx,pTrigger.height}, {pTrigger.posX1-dy,pTrigger.posY1+dx,pTrigger.height} };
            Color ledCol = LIGHT_RED_TRANS;
            if (pTrigger.color != null) {
              ledCol = Color.rgb(pTrigger.color[0], pTrigger.color[1], pTrigger.color[2], 0.5);
            }
            pTrigger.renderObjFX = new PlainPolyFX(boxPolyAs3D, ledCol);
          }
          parentGroup.getChildren().add(pTrigger.renderObjFX.getFXobj());        
        } else throw new IllegalArgumentException("Do not know how to render Trigger " + trigger.getClass().getName());
      }
    }
  }


  /**
   * Adds a new sphere for each ball at its current center and radius on every call, with a shadow,
   * so it reflects the ball state at call time.
   */
  public static void addBalls(Group parentGroup, Environment envDyn) {
    for (Ball ballDyn: envDyn.getBalls()) {
      double sphereRad = ballDyn.rad;
      RenderObjFX led = new SphereFX(ballDyn.cx, ballDyn.cy, ballDyn.cz, sphereRad, ballDyn.colFX, WHITE_COL);
      parentGroup.getChildren().add(led.getFXobj());
      parentGroup.getChildren().add(led.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
    }
  }

  /**
   * Each cuboid becomes six quads whose corners come from its half sizes, moved into world space
   * by its pose, all in the cuboid's color and each with a shadow.
   */
  public static void addCuboids(Group parentGroup, Environment envDyn) {
    for (Cuboid cuboidDyn: envDyn.getCuboids()) {
      // corners named by sign of x, y, z (0 = negative, 1 = positive half size)
      double[] c000 = cuboidDyn.pose.rotoTranslate(new double[] { - cuboidDyn.sizeXhalf, - cuboidDyn.sizeYhalf, - cuboidDyn.sizeZhalf });
      double[] c001 = cuboidDyn.pose.rotoTranslate(new double[] { - cuboidDyn.sizeXhalf, - cuboidDyn.sizeYhalf, + cuboidDyn.sizeZhalf });
      double[] c010 = cuboidDyn.pose.rotoTranslate(new double[] { - cuboidDyn.sizeXhalf, + cuboidDyn.sizeYhalf, - cuboidDyn.sizeZhalf });
      double[] c011 = cuboidDyn.pose.rotoTranslate(new double[] { - cuboidDyn.sizeXhalf, + cuboidDyn.sizeYhalf, + cuboidDyn.sizeZhalf });
      double[] c100 = cuboidDyn.pose.rotoTranslate(new double[] { + cuboidDyn.sizeXhalf, - cuboidDyn.sizeYhalf, - cuboidDyn.sizeZhalf });
      double[] c101 = cuboidDyn.pose.rotoTranslate(new double[] { + cuboidDyn.sizeXhalf, - cuboidDyn.sizeYhalf, + cuboidDyn.sizeZhalf });
      double[] c110 = cuboidDyn.pose.rotoTranslate(new double[] { + cuboidDyn.sizeXhalf, + cuboidDyn.sizeYhalf, - cuboidDyn.sizeZhalf });
      double[] c111 = cuboidDyn.pose.rotoTranslate(new double[] { + cuboidDyn.sizeXhalf, + cuboidDyn.sizeYhalf, + cuboidDyn.sizeZhalf });

      // Each face lists its corners so that, by the right-hand rule, its normal points out of the
      // cuboid. For this x-negative face, (0,0,1) × (0,1,0) = (-1,0,0). Keep this order when
      // adding or editing faces.
      double[][] face0 = new double[][] { c000, c001, c011, c010 };
      double[][] face180= new double[][] { c100, c110, c111, c101 };
      double[][] face270 = new double[][] { c000, c100, c101, c001 };
      double[][] face90 = new double[][] { c010, c011, c111, c110 };
      double[][] face180L = new double[][] { c000, c010, c110, c100 };
      double[][] face0L = new double[][] { c001, c101, c111, c011 };
      
      RenderObjFX led = new PlainPolyFX(face0, cuboidDyn.colFX);
      parentGroup.getChildren().add(led.getFXobj());
      parentGroup.getChildren().add(led.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      
      RenderObjFX led180 = new PlainPolyFX(face180, cuboidDyn.colFX);
      parentGroup.getChildren().add(led180.getFXobj());
      parentGroup.getChildren().add(led180.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      
      RenderObjFX led270 = new PlainPolyFX(face270, cuboidDyn.colFX);
      parentGroup.getChildren().add(led270.getFXobj());
      parentGroup.getChildren().add(led270.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      
      RenderObjFX led90 = new PlainPolyFX(face90, cuboidDyn.colFX);
      parentGroup.getChildren().add(led90.getFXobj());
      parentGroup.getChildren().add(led90.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      
      RenderObjFX led180L = new PlainPolyFX(face180L, cuboidDyn.colFX);
      parentGroup.getChildren().add(led180L.getFXobj());
      parentGroup.getChildren().add(led180L.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));

      RenderObjFX led0L = new PlainPolyFX(face0L, cuboidDyn.colFX);
      parentGroup.getChildren().add(led0L.getFXobj());
      parentGroup.getChildren().add(led0L.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
    }
  }

  /**
   * Draws each ripple that the conveyor reports for currTime as grey quads. Each ripple needs at
   * least four points, since the reversed copy reads indices 0 to 3.
   */
  public static void addConveyorRipples(Group parentGroup, Environment env, long currTime) {
    for (Conveyor conveyor: env.getConveyors()) {
      for (double[][] ripple: conveyor.getRipples(currTime)) {
        RenderObjFX poly = new PlainPolyFX(ripple, GREY);
        parentGroup.getChildren().add(poly.getFXobj());

        // same quad with reversed orientation, so it is visible from both sides
        double[][] rippleRev = new double[][] { ripple[3], ripple[2], ripple[1], ripple[0] };
        // Without this copy, a ripple would show from one side only.
        RenderObjFX poly2 = new PlainPolyFX(rippleRev, GREY);
        parentGroup.getChildren().add(poly2.getFXobj());
      }
    }
  }
  
  /**
   * A 3-element position is given a default radius of 5, and a 4-element array uses its fourth
   * value as the radius. Null or any other length draws nothing.
   */
  public static void addDebugPos(Group parentGroup, double[] pos) {
    if (pos != null && pos.length == 3) pos = new double[] { pos[0], pos[1],  pos[2], 5.0 };
    if (pos != null && pos.length == 4) {
        double[] ledPosFrom = pos;
        RenderObjFX beam = new SphereFX(ledPosFrom[0], ledPosFrom[1], ledPosFrom[2], ledPosFrom[3], BLUE, WHITE_COL);
        parentGroup.getChildren().add(beam.getFXobj());
        parentGroup.getChildren().add(beam.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
    } else return; // invalid
  }
  

  /**
   * Expects the start x, y, z followed by the end x, y, z. It draws a red beam of radius 1 and a
   * dark red dot of radius 3 at the end to show the direction; null or any other length draws
   * nothing.
   */
  public static void addDebugVec(Group parentGroup, double[] vec) {
    if (vec != null && vec.length == 6) {
      double[] ledPosFrom = new double[] { vec[0], vec[1],  vec[2] };
      double[] ledPosTo = new double[] { vec[3], vec[4], vec[5] };
      RenderObjFX beam = new BeamFX(ledPosFrom[0], ledPosFrom[1], ledPosFrom[2], ledPosTo[0], ledPosTo[1], ledPosTo[2], 1.0, RED);
      parentGroup.getChildren().add(beam.getFXobj());
      parentGroup.getChildren().add(beam.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
      RenderObjFX dot = new SphereFX(ledPosTo[0], ledPosTo[1], ledPosTo[2], 3.0, DARK_RED, WHITE_COL);
      parentGroup.getChildren().add(dot.getFXobj());
      parentGroup.getChildren().add(dot.getShaddow(SHADDOW_DX, SHADDOW_DY, 1.0, SHADDOW_COLOR));
    } else return; // invalid
  }
  
}
