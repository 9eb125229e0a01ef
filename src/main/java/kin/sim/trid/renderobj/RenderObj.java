/*
 * Builds the list of render objects for the 3D view and defines what each of them must do:
 * project3Dto2D fills per-object projected state from a Camera, is2Doutside then tests that state
 * against a 2D clip rectangle, and paint draws it. The static add methods append to a caller-owned
 * list in the order they are called. They add a checkerboard floor of BottomGrid cells, and
 * polygons, spheres and boxes for the environment's obstacles. They also add polygons and lines
 * for a robot's component tree, found by walking connection points, and pixels and lines decoded
 * from a debug overlay's numeric paint commands.
 */
package kin.sim.trid.renderobj;

import java.awt.Color;
import java.util.ArrayList;

import kin.dyn.Body;
import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.FixSidePart;
import kin.dyn.LinearMotorComponent;
import kin.dyn.Segment;
import kin.dyn.TouchSegment;
import kin.dyn.closed.LinearPassiveElement;
import kin.env.Environment;
import kin.env.obstacles.Conveyor;
import kin.env.obstacles.Slice;
import kin.env.obstacles.Slope;
import kin.env.obstacles.Step;
import kin.env.obstacles.Wedge;
import kin.env.obstaclesdyn.Ball;
import kin.env.obstaclesdyn.Cuboid;
import kin.render.Camera;
import kin.sim.ArmBot;
import kin.sim.debug.SimDebugPainterOverlay3D;
import kin.sim.trid.Map3DCanvas;

/**
 * Base of the objects rendered in the 3D view, with helpers that build
 * the render objects of the bottom grid, the environment, the robot scene
 * and the debug paint commands.
 */
public abstract class RenderObj {	
	private static final Color LIGHT_GREY = new Color(200,200,200);
	private static final Color YELLOW = new Color(255,255,0);
	private static final Color BLUE = new Color(0,0,255);
	private static final Color LIGHT_GREEN = new Color(180,255,180); 
	
	/**
	 * Target edge length of a floor cell; the real cell size is stretched so that a whole number
	 * of cells fills the borders.
	 */
	private static final double GRID_SIZE = 50.0;
	
	/** Less number - render prior. */
	public static final int RENDER_PRIO_BOTTOM = 1;    // This is for the grid
	/**
	 * Returned by getRenderPriority unless a subclass overrides it; the grid's value 1 is lower,
	 * so the grid renders first.
	 */
	public static final int RENDER_PRIO_OBJECT = 4;
	
	/**
	 * Distances from the camera, set by subclasses during projection; Sphere stores the same value
	 * in both.
	 */
	public double viewDistance = 0.0;
	public double viewDistanceNearest = 0.0;
	
	public abstract void project3Dto2D(Camera cam);
	
	public abstract void paint(Camera cam);
	
	/** Of 2D space of course - after 3D to 2D conversion. */
	public abstract boolean is2Doutside(double x0, double y0, double x1, double y1);
	
	/**
	 * You can override this.
	 * 
	 * @param proj2D must be set already.
	 */
	public boolean is2Doutside(double x0, double y0, double x1, double y1, double[][] proj2D) {
		// Each flag stays true only while every projected point lies past one edge: rx0 with x
		// less than x0, rx1 with x greater than x1, ry0 with y less than y0, ry1 with y greater
		// than y1. An empty proj2D leaves all four true, so it is reported outside.
		boolean rx0 = true;
		boolean rx1 = true;
		boolean ry0 = true;
		boolean ry1 = true;
		for (int i = 0; i < proj2D.length; i++) {
			if (Double.isNaN(proj2D[i][0]) || Double.isNaN(proj2D[i][1]))
				return true;
			if (Math.abs(proj2D[i][0]) > 2000.0 || Math.abs(proj2D[i][1]) > 2000.0) {  // Projections this far off are treated as outside
				return true;
			}
			if (proj2D[i][0] >= x0)
				rx0 = false;
			if (proj2D[i][0] <= x1)
				rx1 = false;
			if (proj2D[i][1] >= y0)
				ry0 = false;
			if (proj2D[i][1] <= y1)
				ry1 = false;
		} // for
		// The object is outside only when all its points fall past the same edge; one point left
		// of x0 and another right of x1 keep it inside even though no point lies within the
		// rectangle.
		if (rx0 || rx1 || ry0 || ry1)
			return true;
		return false;	
	} // is2Doutside()
	
	public int getRenderPriority() { return RENDER_PRIO_OBJECT; }
	
	/**
	 * Adds one BottomGrid per floor cell at height zero, covering borders read as xmin, ymin,
	 * xmax, ymax.
	 */
	public static void addBottom(ArrayList<RenderObj> a, Environment env) {
		double z = 0.0;
		
		Color fillCol = null;
		Color fillCol1 = BottomGrid.FILLCOLOR1;
		Color fillCol2 = BottomGrid.FILLCOLOR2;
		double[] xyminmax;
		if (ArmBot.environment == null) // Default borders when no environment is set yet
			xyminmax = new double[]{-500,-500,500,500};
		else
			xyminmax = ArmBot.environment.getBorders();
		double xmin = xyminmax[0];
		double ymin = xyminmax[1];
		double xmax = xyminmax[2];
		double ymax = xyminmax[3];
		
		// The cell count is the span over GRID_SIZE, rounded: a span of 1020 gives round(20.4) =
		// 20 cells of 51 each, and a span under 25 rounds to zero cells, so nothing is added.
		int nx = (int) Math.round((xmax-xmin)/GRID_SIZE);
		int ny = (int) Math.round((ymax-ymin)/GRID_SIZE);
		double sizeX = (xmax-xmin)/nx;
		double sizeY = (ymax-ymin)/ny;
		for (int i = 0; i < nx; i++)
			for (int j = 0; j < ny; j++) {
				double x = xmin + i*sizeX;
				double y = ymin + j*sizeY;
				// A per-cell color table, when present, is indexed [i][j] and must hold at least
				// nx by ny entries; a null entry falls back to the checkerboard, where equal
				// parity of i and j picks FILLCOLOR1.
				if (Environment.bottomTimeColsNative == null) {
					fillCol = null;
				} else { 
					fillCol = Environment.bottomTimeColsNative[i][j];
				}
				if (fillCol == null) {
					if ((i&1) == (j&1)) // checkerboard pattern
						fillCol = fillCol1;
					else
						fillCol = fillCol2;
				}
				// Corners go around the cell from (x, y) through (x, y+sizeY) and (x+sizeX,
				// y+sizeY) to (x+sizeX, y).
				BottomGrid bottom = new BottomGrid(x, y, x, ymin + (j+1)*sizeY, xmin + (i+1)*sizeX, ymin + (j+1)*sizeY, xmin + (i+1)*sizeX, y, z, fillCol);
				a.add(bottom); 
			}	
	} // addBottom()
	
	/**
	 * Each footprint edge of a step, slope, slice, wedge or conveyor becomes a vertical quad, and
	 * wedges and conveyors also get a top polygon. Spheres and balls become Sphere objects, and
	 * cuboids become Box objects.
	 */
	public static void addEnvironment(ArrayList<RenderObj> a, Environment env) {
		double z01 = 0.0;
		
		ArrayList<Step> steps = env.getSteps();
		for (Step step : steps) {
			double[][] poly2D = step.getGeom().getPoly2D();
			double z02 = step.getHeight();
			int nPoly = poly2D.length;
			for (int i = 0; i < nPoly; i++) {
				double[] p0 = poly2D[i];
				// The modulo wraps the last vertex to the first so the closing edge also gets a
				// wall; in a square footprint, i = 3 pairs vertex 3 with vertex 0.
				double[] p1 = poly2D[(i+1)%nPoly];
				double[][] poly3D = new double[][] {
						new double[] {p0[0], p0[1], z01},
						new double[] {p1[0], p1[1], z01},
						new double[] {p1[0], p1[1], z02},
						new double[] {p0[0], p0[1], z02}
					};
						
				// Steps get walls from the ground up to their height only; no top face is added
				// for them.
				PlainPoly pp = new PlainPoly(poly3D, step.colTrans);
				a.add(pp);
			}
		} // Steps
		
		
		ArrayList<Slope> slopes = env.getSlopes();
		for (Slope slope : slopes) {
			double[][] poly2D = slope.getGeom().getPoly2D();
			int nPoly = poly2D.length;
			for (int i = 0; i < nPoly; i++) {
				double[] p0 = poly2D[i];
				double[] p1 = poly2D[(i+1)%nPoly];
				// Slope walls follow the surface height at each end of the edge, so the top edge
				// of the quad can tilt while its bottom stays on the ground.
				double z12 = slope.getHeight(p0[0], p0[1]);
				double z22 = slope.getHeight(p1[0], p1[1]);
				double[][] poly3D = new double[][] {
						new double[] {p0[0], p0[1], z01},
						new double[] {p1[0], p1[1], z01},
						new double[] {p1[0], p1[1], z22},
						new double[] {p0[0], p0[1], z12}
					};
				PlainPoly pp = new PlainPoly(poly3D, slope.colTrans);
				a.add(pp);
			}
		} // slopes
		
		
		ArrayList<Slice> slices = env.getSlices();
		for (Slice slice : slices) {
			double[][] poly2D = slice.getGeom().getPoly2D();
			double z11 = slice.getHeight(); 
			// Slice walls span from the lower height to the upper one instead of starting at the
			// ground.
			double z21 = slice.getLowerHeight();
			int nPoly = poly2D.length;
			for (int i = 0; i < nPoly; i++) {
				double[] p0 = poly2D[i];
				double[] p1 = poly2D[(i+1)%nPoly];
				double[][] poly3D = new double[][] {
						new double[] {p0[0], p0[1], z21},
						new double[] {p1[0], p1[1], z21},
						new double[] {p1[0], p1[1], z11},
						new double[] {p0[0], p0[1], z11}
					};
				PlainPoly pp = new PlainPoly(poly3D, slice.colTrans);
				a.add(pp);
			}
		} // Slices
		
		
		ArrayList<Wedge> wedges = env.getWedges();
		for (Wedge wedge : wedges) {
			double[][] pol2D = wedge.getGeom().getPoly2D();
			int nPol = pol2D.length;
			double[][] poly3Dup = new double[nPol][]; // So the array is out of the loop
			for (int i = 0; i < nPol; i++) { 
				double[] p0 = pol2D[i];
				double[] p1 = pol2D[(i+1)%nPol];
				double z12 = wedge.getHeight(p0[0], p0[1]);
				double z22 = wedge.getHeight(p1[0], p1[1]);
				double z12lo = wedge.getLowerHeight(p0[0], p0[1]);
				double z22lo = wedge.getLowerHeight(p1[0], p1[1]);
				
				// Upper side
				poly3Dup[i] = new double[] {p0[0], p0[1], z12};
				
				// side 
				double[][] poly3Dvert = new double[][] {
						new double[] {p0[0], p0[1], z12lo},
						new double[] {p1[0], p1[1], z22lo},
						new double[] {p1[0], p1[1], z22},
						new double[] {p0[0], p0[1], z12}
					};
				PlainPoly ppVert = new PlainPoly(poly3Dvert, wedge.colTrans);
				a.add(ppVert);
			}
			// The top face joins every footprint vertex at its surface height; it is filled across
			// the loop's iterations, so the array is created before the loop.
			a.add(new PlainPoly(poly3Dup, wedge.colTrans));
		} // Wedges

		
		ArrayList<Conveyor> convs = env.getConveyors();
		for (Conveyor conveyor : convs) {
			double[][] pol2D = conveyor.getGeom().getPoly2D();
			int nPol = pol2D.length;
			double[][] poly3Dup = new double[nPol][]; // So the array is out of the loop
			for (int i = 0; i < nPol; i++) {
				double[] p0 = pol2D[i];
				double[] p1 = pol2D[(i+1)%nPol];
				double z12 = conveyor.getHeight(p0[0], p0[1]);
				double z22 = conveyor.getHeight(p1[0], p1[1]);
				double z12lo = conveyor.getLowerHeight(p0[0], p0[1]);
				double z22lo = conveyor.getLowerHeight(p1[0], p1[1]);
				
				// Upper side
				poly3Dup[i] = new double[] {p0[0], p0[1], z12};
				
				// side 
				double[][] poly3Dvert = new double[][] {
						new double[] {p0[0], p0[1], z12lo},
						new double[] {p1[0], p1[1], z22lo},
						new double[] {p1[0], p1[1], z22},
						new double[] {p0[0], p0[1], z12}
					};
				PlainPoly ppVert = new PlainPoly(poly3Dvert, conveyor.colTrans);
				a.add(ppVert);
			}
			a.add(new PlainPoly(poly3Dup, conveyor.colTrans));
		} // Conveyors
		
		
		// Static spheres and dynamic balls both map to the Sphere render object from their center,
		// radius and color.
		for (kin.env.obstacles.Sphere sphere : env.getSpheres()) {
			RenderObj rendSphere = new Sphere(sphere.cx, sphere.cy, sphere.cz, sphere.rad, sphere.col);
			a.add(rendSphere);
		}
		
		for (Ball ball : env.getBalls()) {	
			a.add(new Sphere(ball.cx, ball.cy, ball.cz, ball.rad, ball.col));
		}
		
		for (Cuboid cuboid : env.getCuboids()) {
			// The eight corners are the half sizes with every sign combination, moved into the
			// world by the cuboid's pose. In each index, bits 2, 1 and 0 choose the plus sign for
			// x, y and z, so p5 is (+x, -y, +z).
			double[] p0 = cuboid.pose.rotoTranslate(new double[]{-cuboid.sizeXhalf, -cuboid.sizeYhalf, -cuboid.sizeZhalf});
			double[] p1 = cuboid.pose.rotoTranslate(new double[]{-cuboid.sizeXhalf, -cuboid.sizeYhalf,  cuboid.sizeZhalf});
			double[] p2 = cuboid.pose.rotoTranslate(new double[]{-cuboid.sizeXhalf,  cuboid.sizeYhalf, -cuboid.sizeZhalf});
			double[] p3 = cuboid.pose.rotoTranslate(new double[]{-cuboid.sizeXhalf,  cuboid.sizeYhalf,  cuboid.sizeZhalf});
			double[] p4 = cuboid.pose.rotoTranslate(new double[]{ cuboid.sizeXhalf, -cuboid.sizeYhalf, -cuboid.sizeZhalf});
			double[] p5 = cuboid.pose.rotoTranslate(new double[]{ cuboid.sizeXhalf, -cuboid.sizeYhalf,  cuboid.sizeZhalf});
			double[] p6 = cuboid.pose.rotoTranslate(new double[]{ cuboid.sizeXhalf,  cuboid.sizeYhalf, -cuboid.sizeZhalf});
			double[] p7 = cuboid.pose.rotoTranslate(new double[]{ cuboid.sizeXhalf,  cuboid.sizeYhalf,  cuboid.sizeZhalf});
			
		// Box
			a.add(new Box(p0, p1, p2, p3, p4, p5, p6, p7, cuboid.col));
		} // Cuboids loop
	} // addEnvironment()
	
	
	/**
	 * Adds the shape of one component only, without its children. A Body becomes a polygon through
	 * the world positions of its connection points in the given color, and the four linear kinds
	 * become a line with width argument 3. Any other type adds nothing.
	 */
	private static void addRenderObj(ArrayList<RenderObj> a, Component component, Color color) {
		if (component instanceof Body) {
			ConnectionPoint[] points = ((Body) component).getConnectionPoints();
			double[][] pointsD = new double[points.length][];
			for (int i = 0; i < points.length; i++)
				pointsD[i] = points[i].getRotoTranslationWorld().getTranslation();
			
			PlainPoly plainPoly = new PlainPoly(pointsD, color);
			a.add(plainPoly); 
			
		} else if (component instanceof Segment || component instanceof TouchSegment || 
			  component instanceof LinearPassiveElement || component instanceof LinearMotorComponent) {
			// Drawn as a line from the component to its first connection point
			ConnectionPoint point1 = component.getConnectionPoints()[0];
			double[] seg0 = component.getRotoTranslationWorld().getTranslation();
			double[] seg1 = point1.getRotoTranslationWorld().getTranslation();

			// The line color depends on the type alone and ignores the color argument;
			// TouchSegment falls through to blue.
			Color col;
			if      (component instanceof Segment) 
				col = YELLOW;
			else if (component instanceof LinearPassiveElement)
				col = LIGHT_GREEN;
			else if (component instanceof LinearMotorComponent)
				col = LIGHT_GREY;
			else
				col = BLUE;

				
			a.add(new Line(seg0[0], seg0[1], seg0[2], seg1[0], seg1[1], seg1[2], col, 3));
		}
	} // addRenderObj()

	/**
	 * Walks the component tree depth first, adding each component before its children; only
	 * FixSidePart components are descended into, following the tail side part of each connection
	 * point.
	 */
	public static void recursivelyAddScene(ArrayList<RenderObj> a, Component component, Color color) {
		addRenderObj(a, component, color);
		if (component instanceof FixSidePart) { 
			ConnectionPoint[] points = component.getConnectionPoints();
			for (ConnectionPoint point : points) {
				Component childComp = (Component) point.getTailSidePart();
				RenderObj.recursivelyAddScene(a, childComp, color);
			}
		}
	}

	
	/**
	 * Entry 0 of each command is its code. Code 1 is a pixel with x, y, z and red, green, blue in
	 * entries 1 to 6. Code 2 is a line with x0, y0, z0, x1, y1, z1 and red, green, blue in entries
	 * 1 to 9. Color entries are truncated to int and must lie in 0 to 255, or the Color
	 * constructor throws.
	 */
	public static void addPaintCommands(ArrayList<RenderObj> a, SimDebugPainterOverlay3D deb) {
		ArrayList<double[]> paintCommand = deb.paintCommands;
		
		for (int i = 0; i < paintCommand.size(); i++) {
			double[] paintC = paintCommand.get(i);
			int commandCode = (int) paintC[0];
			switch(commandCode) {
			case 1: // pixel
				a.add(new Pixel(paintC[1], paintC[2], paintC[3], new Color((int)paintC[4], (int)paintC[5], (int)paintC[6]), 
					  Map3DCanvas.pixSize));
				break;
			case 2: // line
				a.add(new Line(paintC[1], paintC[2], paintC[3], paintC[4], paintC[5], paintC[6], 
			  new Color((int)paintC[7], (int)paintC[8], (int)paintC[9]), Map3DCanvas.pixSize));
				break;
			default:
				// Any other code aborts with a RuntimeException, so no later commands in the list
				// are added.
				throw new RuntimeException("Illegal case " + commandCode); 
			}
		}
	} // addPaintCommands()


	
} // class
