package kin.env;

import basics.math.Geom;
import basics.util.ColorUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.scene.paint.Color;

import kin.env.geom.Circle;
import kin.env.geom.Geom2D;
import kin.env.geom.Poly;
import kin.env.geom.Rect;
import kin.env.obstacles.Conveyor;
import kin.env.obstacles.Obstacle;
import kin.env.obstacles.Slice;
import kin.env.obstacles.Slope;
import kin.env.obstacles.Sphere;
import kin.env.obstacles.Step;
import kin.env.obstacles.Wedge;
import kin.env.obstaclesdyn.Ball;
import kin.env.obstaclesdyn.Cuboid;
import kin.env.trigger.BallBarrierTrigger;
import kin.env.trigger.BallPositionTrigger;
import kin.env.trigger.CuboidBarrierTrigger;
import kin.env.trigger.CuboidPositionTrigger;
import kin.env.trigger.EnvironmentTrigger;

import platform.Syslog;

import robotinterface.Evaluator;

/** 
 * Environment read from an environment configuration (.env) file.
 */
public class Environment implements Evaluator {

	/** New vertical coordinate range for obstacle Slices; the distance bottom to top must be greater or equal */
	public static final double SLICE_LOWER_HEIGHT_DELTA = 10;

	/** Reader of the environment file */
	private BufferedReader br = null;

	/** Line number read from {@link br}, for diagnostic messages */
	private int brLine = 0;

	/** Image and area for a paint that shall modify the RGBA values of the bottom picture */
	private ArrayList<BottomPaint> bottomPaints = new ArrayList<BottomPaint>();

	/** "Obstacle" which is a step like upper carpet */
	private ArrayList<Step> steps = new ArrayList<Step>();

	/** "Obstacle" which is an inclined plane*/
	private ArrayList<Slope> slopes = new ArrayList<Slope>();

	/** "Obstacle" which has length in height */
	private ArrayList<Slice> slices = new ArrayList<Slice>();

	/** "Obstacle" which is an inclined object */
	private ArrayList<Wedge> wedges = new ArrayList<Wedge>();

	/** "Obstacle" which is a conveyor belt */
	private ArrayList<Conveyor> conveyors = new ArrayList<Conveyor>();

	/** All static obstacles: steps, slopes, slices, wedges, conveyors and spheres */
	private ArrayList<Obstacle> obstacles = new ArrayList<Obstacle>();

	/** Static spheres */
	private ArrayList<Sphere> spheres = new ArrayList<Sphere>();

	/** The movable balls */
	private ArrayList<Ball> balls = new ArrayList<Ball>();

	/** The movable cuboids */
	private ArrayList<Cuboid> cuboids = new ArrayList<Cuboid>();

	/** {@link obstacles}+{@link cuboids} for collision detection in Robot  */ 
	private ArrayList<Obstacle> obstaclesAndCuboids = new ArrayList<Obstacle>();

	/** {@link obstaclesAndCuboids}+{@link balls} for collision detection in Robot  */ 
	private ArrayList<Obstacle> obstaclesAndCuboidsAndBalls = new ArrayList<Obstacle>();

	/** Number variables of this environment */
	private HashMap<String,Double> numberVariables = new HashMap<String,Double>();

	/** String variables of this environment */
	private HashMap<String,String> stringVariables = new HashMap<String,String>();

	/** Trigger for ball and cuboid moves */
	private ArrayList<EnvironmentTrigger> triggers = new ArrayList<EnvironmentTrigger>();

	/** Left coordinate of the cartesian border; set by the BORDER directive, {@link Double.NaN} before */
	private double borderMinX = Double.NaN;

	/** Top coordinate of the cartesian border; set by the BORDER directive, {@link Double.NaN} before */
	private double borderMinY = Double.NaN;

	/** Right coordinate of the cartesian border; set by the BORDER directive, {@link Double.NaN} before */
	private double borderMaxX = Double.NaN;

	/** Bottom coordinate of the cartesian border; set by the BORDER directive, {@link Double.NaN} before */
	private double borderMaxY = Double.NaN;

	/** 
	 * Additional paints onto the floor: colors for 50 x 50 tiles of the floor. Used by the TILE-directive.
	 * Not used if null.
	 * @see #bottomTimeColsNative for this array but with native java.awt.Color elements
	 */
	public static Color[][] bottomTimeColsFX = null;

	/** Equivalent of field {@link bottomTimeColsFX} but with native java.awt.Color elements */
	public static java.awt.Color[][] bottomTimeColsNative = null;

	/** Set by the optional ROBOT directive. Keys all possible robot numbers,
	 * value is the {X,Y,ANGLE} array or null if none was defined.
	 * Its length is 1 if no MULTIROBOT directive was used or otherwise the count of robots. */
	public double[][] initialRobotPose = new double[1][];

	/** Configuration string for every robot; null if none was defined */ 
	public String[] robotControllerConfig = new String[1];

	/** Optional controller class for every robot, either from the MULTIROBOT number range
	 * or just one exists; null else.
	 * @see #manipulatorClass */
	public String[] robotControllerClass = new String[1];

	/** Manipulator class for every robot, either from the MULTIROBOT number range
	 * or just one exists; null if none was defined.
	 * @see #gripperClass */
	public String[] manipulatorClass = new String[1];

	/** Gripper class for every robot, either from the MULTIROBOT number range
	 * or just one exists; null if none was defined. */
	public String[] gripperClass = new String[1];

	/** Trigger processor class, like {@link robotControllerClass} */
	public String triggerProcessorClass = null;

	/** Instance number of trigger processor */
	public int triggerProcessorInstNr = -1;

	/** Configuration string for the trigger processor, like {@link robotControllerConfig} */
	public String triggerProcessorConfiguration = null;

	/** Count of robots to spawn if the MULTIROBOT directive was found; -1 if directive not given */
	private int multiRobot = -1;

	/** Count of robots to spawn, even if the MULTIROBOT directive is unused */
	private int countRobots = 1;



	/**
	 * <pre>
	 * Read environment configuration file.
	 * Set up always a fully functional environment if the file is correct. 
	 * Throws IO and/or illegal arguments exception if the file is incorrect.
	 * Throws also illegal argument exceptions if not all required directives are found.
	 * 
	 * Supported directives (their arguments can be expressions):
	 * DEBUGNAME
	 * NUMBER
	 * STRING
	 * MULTIROBOT
	 * ROBOT ROBOT&lt;0|1|...&gt;
	 * CONFIG CONFIG&lt;0|1|...&gt;
	 * CONTROLLER CONTROLLER&lt;0|1|...&gt;
	 * MANIPULATOR MANIPULATOR&lt;0|1|...&gt;
	 * GRIPPER GRIPPER&lt;0|1|...&gt;
	 * TRIGGERPROCESSOR
	 * TPCONFIG
	 * BORDER
	 * TRIGGER
	 * TILE
	 * BOTTOMPAINT
	 * STEP
	 * SLOPE
	 * SLICE
	 * WEDGE
	 * CONVEYOR
	 * SPHERE
	 * BALL
	 * CUBOID
	 * 
	 * Geometries:
	 * RECT
	 * CIRCLE
	 * POLY (followed by lines with the POLY-points)
	 *
	 * Line comments start with "//", block comments are lines from "/*" to a line ending with the comment end.
	 * 
	 * @param fileName the path to the environment file
	 * @param commandLineRobots the initial robot poses from the command line; entries may be null
	 * @throws IOException on read error
	 * @throws IllegalArgumentException on syntax error(s)
	 * </pre>
	 */
	public Environment(String fileName, String[] commandLineRobots) throws IOException, IllegalArgumentException {
		// Without a file name nothing is read or checked. All lists stay empty, the borders stay
		// NaN, and there is one robot slot with no pose.
		if (fileName == null) {
			return;
		}

		// br stays a field because nextLine() and readGeom2D() consume the following lines of
		// multi-line directives from the same reader.
		br = new BufferedReader(new InputStreamReader(new DataInputStream(new FileInputStream(new File(fileName)))));
		// for equality check at the end what was defined
		boolean gotBORDER = false;
		// content not yet printed; gets reset to null if content got printed
		String debugName = null;

		// now read and evaluate routine lines - each is one(!) directive
		for (String forThisLine=""; (forThisLine = nextLine()) != null; ) {
			// remove empty lines & comments
			String line = removeComments(forThisLine);
			if (line.equals(""))
				continue;

			// split string into substrings
			ArrayList<String> arg = args(line);

			// detect the directive(s) and evaluate its argument(s) 
			boolean debugNameDirective = false;
			// Set to true when the pending DEBUGNAME was given to the object this directive
			// created.
			boolean nameUsed = false;
			if (arg.get(0).equals("DEBUGNAME")) {
				// will be used during the following obstacles resp. robots
				throwIllegalArgsCount(line, arg, 2);
				// Only one name can be pending, so a second DEBUGNAME before an obstacle, ball or
				// cuboid throws.
				if (debugName != null) 
					throw new IllegalArgumentException("Second DEBUGNAME, but first was not used [Line "+brLine+"]");
				debugName = arg.get(1);
				debugNameDirective = true;

				/*
        		NUMBER <name> <value>
     			value is an expression and defines a new number variable, a synonym for a number.
				 */
			} else if (arg.get(0).equals("NUMBER")) {
				throwIllegalArgsCount(line, arg, 3);

				String varName = arg.get(1);
				double varValue = doubleFromArg(arg, 2);

				// The value is evaluated immediately, so a NUMBER may use only variables defined
				// on earlier lines. A name cannot be redefined.
				if (numberVariables.get(varName) != null)
					throw new IllegalArgumentException("Number variable '"+varName+"' defined twice [Line "+brLine+"]");

				numberVariables.put(varName, varValue);

				/*
        		STRING <name> <value>
     			value is a STRING and defines a new string variable, a synonym for a text fragment.
     			The variables has to be put down into the string using '_S{name}_'
				 */
			} else if (arg.get(0).equals("STRING")) {
				throwIllegalArgsCount(line, arg, 3);

				String varName = arg.get(1);
				String varValue = strFromArg(arg, 2);

				// String variables are likewise single-assignment and must be defined before any
				// _S{name}_ refers to them.
				if (stringVariables.get(varName) != null)
					throw new IllegalArgumentException("String variable '"+varName+"' defined twice [Line "+brLine+"]");

				stringVariables.put(varName, varValue);

				/*
        		MULTIROBOT <int>
        		Must not follow a ROBOT directive.
     			Enables robots 0...int-1, addressed by the numbered directives like ROBOT<n>.
				 */
			} else if (arg.get(0).equals("MULTIROBOT")) {
				// multiRobot starts at -1 and a valid directive sets it to 1..10, so any positive
				// value means an earlier MULTIROBOT.
				if (multiRobot > 0) 
					throw new IllegalArgumentException("Multiple MULTIROBOT directives [Line "+brLine+"]");
				// ROBOT writes into slot 0 of the current array. The reallocation below would
				// discard it, so ROBOT must not precede MULTIROBOT.
				if (initialRobotPose[0] != null)
					throw new IllegalArgumentException("MULTIROBOT directives was behind ROBOT directive [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				multiRobot = intFromArg(arg, 1);
				// Assigned before the range check. An out-of-range value throws right after, so
				// the constructor never completes with it.
				this.countRobots = multiRobot;
				if (multiRobot < 1 || multiRobot > 10) 
					throw new IllegalArgumentException("Illegal MULTIROBOT directive ("+multiRobot+" not in 1...10) [Line "+brLine+"]");

				// and now all other "robot-per-instance" fields
				initialRobotPose = new double[multiRobot][];
				robotControllerConfig = new String[multiRobot];
				robotControllerClass = new String[multiRobot];
				manipulatorClass = new String[multiRobot];
				gripperClass = new String[multiRobot];

				/*
        		ROBOT <double> <double> <double>
     			position and orientation of the robot: X, Y and ANGLE.
     			This is an optional directive; the pose can also be set from the command line.
     			If neither is given, the constructor throws an IllegalArgumentException.
 				 */
			} else if (arg.get(0).equals("ROBOT")) {
				// The unnumbered form always fills slot 0, so after MULTIROBOT it collides with
				// ROBOT0.
				if (initialRobotPose[0] != null)
					throw new IllegalArgumentException("Multiple ROBOT directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 4);
				double x = doubleFromArg(arg, 1);
				double y = doubleFromArg(arg, 2);
				double angle = doubleFromArg(arg, 3);
				initialRobotPose[0] = new double[]{ x,y,angle };

			} else if (arg.get(0).startsWith("ROBOT")) {
				int instance = instanceNumber(arg.get(0).substring(5));
				if (initialRobotPose[instance] != null)
					throw new IllegalArgumentException("Multiple ROBOT"+instance+" directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 4);
				double x = doubleFromArg(arg, 1);
				double y = doubleFromArg(arg, 2);
				double angle = doubleFromArg(arg, 3);
				initialRobotPose[instance] = new double[]{ x,y,angle };

				/*
        		CONFIG <String>
     			configuration string for newly spawning robot.
     			Defaults (without this directive) to null.
 				 */
			} else if (arg.get(0).equals("CONFIG")) {
				if (robotControllerConfig[0] != null)
					throw new IllegalArgumentException("Multiple CONFIG directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				robotControllerConfig[0] = strFromArg(arg, 1);

			} else if (arg.get(0).startsWith("CONFIG")) {
				// 6 is the length of "CONFIG". The numbered variants below skip 10 ("CONTROLLER"),
				// 11 ("MANIPULATOR") and 7 ("GRIPPER") characters.
				int instance = instanceNumber(arg.get(0).substring(6));
				if (robotControllerConfig[instance] != null)
					throw new IllegalArgumentException("Multiple CONFIG"+instance+" directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				robotControllerConfig[instance] = strFromArg(arg, 1);

				/*
        		CONTROLLER <String>
     			class name of the controller; null if not seen.
 				 */
			} else if (arg.get(0).equals("CONTROLLER")) {
				if (robotControllerClass[0] != null)
					throw new IllegalArgumentException("Multiple CONTROLLER directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				// The class name is taken verbatim, with no _I{}_/_D{}_/_S{}_ substitution. The
				// same applies to MANIPULATOR, GRIPPER and TRIGGERPROCESSOR. CONFIG and TPCONFIG,
				// by contrast, go through strFromArg.
				robotControllerClass[0] = arg.get(1);

			} else if (arg.get(0).startsWith("CONTROLLER")) {
				int instance = instanceNumber(arg.get(0).substring(10));
				if (robotControllerClass[instance] != null)
					throw new IllegalArgumentException("Multiple CONTROLLER"+instance+" directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				robotControllerClass[instance] = arg.get(1);

			} 
			/*
        		TPCONFIG <STRING>
     			configuration-string for a trigger processor; null if not seen.
			 */
			else if (arg.get(0).startsWith("TPCONFIG")) {
				if (triggerProcessorConfiguration != null)
					throw new IllegalArgumentException("Multiple TPCONFIG directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				triggerProcessorConfiguration = strFromArg(arg, 1);
			} 
			/*
        		TRIGGERPROCESSOR <instanceNumber> <String>
     			instance number (at least 1) and class name of the trigger processor; null if not seen.
 				 */
			else if (arg.get(0).equals("TRIGGERPROCESSOR")) {
				if (triggerProcessorClass != null)
					throw new IllegalArgumentException("Multiple TRIGGERPROCESSOR directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 3);
				triggerProcessorInstNr = intFromArg(arg, 1);
				if (triggerProcessorInstNr < 1)
					throw new IllegalArgumentException("Illegal trigger processor instance number "+triggerProcessorInstNr+"' [Line "+brLine+"]");
				triggerProcessorClass = arg.get(2);				

				/*
        		MANIPULATOR <String>
     			class name of the manipulator; null if not seen.
			 */
			} else if (arg.get(0).equals("MANIPULATOR")) {
				if (manipulatorClass[0] != null)
					throw new IllegalArgumentException("Multiple MANIPULATOR directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				manipulatorClass[0] = arg.get(1);
			} else if (arg.get(0).startsWith("MANIPULATOR")) {
				int instance = instanceNumber(arg.get(0).substring(11));
				if (manipulatorClass[instance] != null)
					throw new IllegalArgumentException("Multiple MANIPULATOR"+instance+" directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				manipulatorClass[instance] = arg.get(1);

				/*
        		GRIPPER <String>
     			class name of the gripper; null if not seen.
			 */
			} else if (arg.get(0).equals("GRIPPER")) {
				if (gripperClass[0] != null)
					throw new IllegalArgumentException("Multiple GRIPPER directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				gripperClass[0] = arg.get(1);
			} else if (arg.get(0).startsWith("GRIPPER")) {
				int instance = instanceNumber(arg.get(0).substring(7));
				if (gripperClass[instance] != null)
					throw new IllegalArgumentException("Multiple GRIPPER"+instance+" directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 2);
				gripperClass[instance] = arg.get(1);

				/*
        		BORDER <minX> <minY> <maxX> <maxY>
     			cartesian border of the walk-able area; each side at least 50 away from the origin.
				 */
			} else if (arg.get(0).equals("BORDER")) {
				// command for border may appear one time only
				if (gotBORDER)
					throw new IllegalArgumentException("Multiple BORDER directives [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 5);
				borderMinX = doubleFromArg(arg, 1);
				borderMinY = doubleFromArg(arg, 2);
				borderMaxX = doubleFromArg(arg, 3);
				borderMaxY = doubleFromArg(arg, 4);

				// check and gut sense
				throwIllegalDouble(borderMaxX, borderMaxX >= 50, "borderMaxX>=50");
				throwIllegalDouble(borderMaxY, borderMaxY >= 50, "borderMaxY>=50");
				throwIllegalDouble(borderMinX, borderMinX <= -50, "borderMaxX<=-50");
				throwIllegalDouble(borderMinY, borderMinY <= -50, "borderMaxY<=-50");
				throwIllegalDouble(borderMaxX, borderMaxX >= borderMinX, "borderMaxX>=borderMinX");
				throwIllegalDouble(borderMaxY, borderMaxY >= borderMinY, "borderMaxY>=borderMinY");

				// tiles are square, 50 x 50
				int xCount = (int)Math.round((borderMaxX - borderMinX)/50.0);
				int yCount = (int)Math.round((borderMaxY - borderMinY)/50.0);

				// These arrays are static, so each Environment that reads a BORDER replaces the
				// tile colors for all users of these fields.
				bottomTimeColsFX = new Color[xCount][yCount];
				bottomTimeColsNative = new java.awt.Color[xCount][yCount];

				gotBORDER = true;

				/*
        		TRIGGER <type> <slot> <info> ...
        		see readTrigger for the types and their arguments
				 */
			} else if (arg.get(0).equals("TRIGGER")) {
				EnvironmentTrigger tri = readTrigger(line, arg);
				triggers.add(tri);

				/*
        		TILE <x|xFrom~xTo> <y|yFrom~yTo> <HEX_COL>
     			Colors the given tiles of the floor; tile numbers range from 0 to count-1.
				 */
			} else if (arg.get(0).equals("TILE")) {
				// requires the tile array created by BORDER
				if (!gotBORDER) 
					throw new IllegalArgumentException("BORDER directive has appear prior to TILE [Line "+brLine+"]");
				throwIllegalArgsCount(line, arg, 4);

				// the color HEX-string (always the same)
				int[] rgb = ColorUtil.hex2col(arg.get(3));
				Color fxPaint = Color.rgb(rgb[0], rgb[1], rgb[2]);
				java.awt.Color nativePaint = new java.awt.Color(rgb[0], rgb[1], rgb[2]);

				// from-to X & Y-tile, each tile from 0 to size-1 (which is at the right/bottom side)
				// either single numbers 2,5 (taken twice) or ranged 2~5,9~9
				int[][] tiles = new int[2][2];
				for (int i=0; i<2; i++) {
					String tilRaw = arg.get(i+1);

					// separate is there was a "~"
					String[] fromTo = tilRaw.split("~");
					String[] tilStr = new String[2];
					if (fromTo.length == 1) {
						// single tile
						tilStr[0] = fromTo[0];
						tilStr[1] = fromTo[0];
					} else if (fromTo.length == 2) {
						// range tiles
						tilStr[0] = fromTo[0];
						tilStr[1] = fromTo[1];
					} else 
						throw new IllegalArgumentException("TILE argument '"+tilRaw+"' contains too many '~' [Line "+brLine+"]");
					for (int k=0; k<2; k++) {
						try {
							tiles[i][k] = Integer.parseInt(tilStr[k]);
						} catch (NumberFormatException fuckIt) {
							throw new IllegalArgumentException("TILE number argument '"+tilStr[k]+"' is not a number [Line "+brLine+"]");
						}
						// valid range check
						int[] iCount = new int[]{ bottomTimeColsFX.length, bottomTimeColsFX[0].length };
						if (tiles[i][k] < 0 || tiles[i][k] >= iCount[i]) 
							throw new IllegalArgumentException("TILE number argument '"+tilStr[k]+
									"' is out of range 0..."+(iCount[i]-1)+" [Line "+brLine+"]");					
					}
					// from-to order correct?
					if (tiles[i][0] > tiles[i][1]) 
						throw new IllegalArgumentException("TILE number arguments "+tiles[i][0]+","+tiles[i][1]+
								" have wrong ordering [Line "+brLine+"]");
				}

				// color all tiles in the selected region
				for (int x=tiles[0][0]; x<=tiles[0][1]; x++) {
					for (int y=tiles[1][0]; y<=tiles[1][1]; y++) {
						bottomTimeColsFX[x][y] = fxPaint;
						bottomTimeColsNative[x][y] = nativePaint;
					}
				}

				/*
        		BOTTOMPAINT <HEX_COL> <int> <Geometry> ENDBOTTOMPAINT
     			Rectangle or circle or polygon painted onto the bottom
     			The int is the color-alpha-value (0...255)
     			RECT [x] [y] [width] [height]
     			CIRCLE [x] [y] [r]
     			POLY [cornerCount] followed by cornerCount lines [x] [y]
				 */
			} else if (arg.get(0).equals("BOTTOMPAINT")) {
				// read all the bottom paints
				BottomPaint paint = readBottomPaint(line, arg);
				bottomPaints.add(paint);

				/*
        		STEP <double> <HEX_COL> <Geometry> ENDSTEP
     			Rectangle or circle or polygon
     			The height must me greater or equal 0.5
				 */
			} else if (arg.get(0).equals("STEP")) {
				// read all steps
				Step tmp = readStep(line, arg);
				steps.add(tmp);
				obstacles.add(tmp);
				// The running number is taken after the add, so the default names count from 1
				// across all static obstacles. For example, a Step read as the third static
				// obstacle is named "Step3".
				nameUsed = assignDebugName(debugName, tmp, obstacles.size());

				/*
        		SLOPE <double> <double> <x|y> <HEX_COL> <GeometryRect> ENDSLOPE
     			Rectangle
     			DOUBLEs are the start and the stop height (at least 0.5)
     			x|y is the axis of the inclination
				 */
			} else if (arg.get(0).equals("SLOPE")) {
				// read all slopes
				Slope tmp = readSlope(line, arg);
				slopes.add(tmp);
				obstacles.add(tmp);
				nameUsed = assignDebugName(debugName, tmp, obstacles.size());

				/*
        		SLICE <double> <double> <HEX_COL> <Geometry> ENDSLICE
     			Geometry is rectangle or circle or polygon
     			The doubles are the lower and the upper height, both at least 0.5,
     			the lower one more than 0.5 below the upper one.
				 */
			} else if (arg.get(0).equals("SLICE")) {
				// read all slices
				Slice tmp = readSlice(line, arg);
				slices.add(tmp);
				obstacles.add(tmp);
				nameUsed = assignDebugName(debugName, tmp, obstacles.size());
				
				/*
        		WEDGE <double> <double> <double> <double> <x|y> <HEX_COL> <GeometryRect> ENDWEDGE
     			GeometryRect is a rectangle
     			the first two DOUBLEs are the upper heights, the last two the lower heights
     			x|y is the axis of the inclination
				 */			
			} else if (arg.get(0).equals("WEDGE")) {
				// read all wedge-shaped objects
				Wedge tmp = readWedge(line, arg);
				wedges.add(tmp);
				obstacles.add(tmp);
				nameUsed = assignDebugName(debugName, tmp, obstacles.size());
				
				/*
        		CONVEYOR <int> <run|stop> <double> <double> <x|y> <double> <double> <HEX_COL> <GeometryRect> ENDCONVEYOR
     			GeometryRect is a rectangle
     			int is the instance number, the first two doubles are the heights,
     			the last two doubles are the speed and the speed to the middle
				 */			
			} else if (arg.get(0).equals("CONVEYOR")) {
				// read all conveyors 
				Conveyor tmp = readConveyor(line, arg);
				conveyors.add(tmp);
				obstacles.add(tmp);
				nameUsed = assignDebugName(debugName, tmp, obstacles.size());

				/*
        		SPHERE <double> <double> <double> <double> <HEX_COL>
     			X, Y and Z of the center point; radius.
				 */			
			} else if (arg.get(0).equals("SPHERE")) {
				// read all static spheres
				throwIllegalArgsCount(line, arg, 6);
				double x = doubleFromArg(arg, 1);
				double y = doubleFromArg(arg, 2);
				double z = doubleFromArg(arg, 3);
				double rad = doubleFromArg(arg, 4);
				int[] rgb = ColorUtil.hex2col(arg.get(5));

				Sphere tmp = new Sphere(x,y,z,rad, rgb);
				spheres.add(tmp);
				obstacles.add(tmp);
				nameUsed = assignDebugName(debugName, tmp, obstacles.size());

				/*
        		BALL <double> <double> <double> <double> <double> <double> <HEX_COL>
     			x, y and z coordinate, radius (10...20), resistance (0.1...1.0), bounce (0.0...1.0) and color
				 */
			} else if (arg.get(0).equals("BALL")) {
				// read this ball
				throwIllegalArgsCount(line, arg, 8);

				double X = doubleFromArg(arg, 1);
				double Y = doubleFromArg(arg, 2);
				double Z = doubleFromArg(arg, 3);
				double rad = doubleFromArg(arg, 4);
				double resistance = doubleFromArg(arg, 5);
				double bounce = doubleFromArg(arg, 6);

				throwIllegalDouble(rad, rad >= 10 && rad <= 20, "10.0<=rad<=20.0");
				throwIllegalDouble(resistance, resistance <= 1.0 && resistance >= 0.1, "0.1<=resistance<=1.0");
				throwIllegalDouble(bounce, bounce <= 1.0 && bounce >= 0.0, "0.0<=bounce<=1.0");

				int[] rgb = ColorUtil.hex2col(arg.get(7));

				// The ball's id is its 0-based index from before the add, while the default debug
				// name uses the 1-based count after it. For example, the first ball gets id 0 and
				// the name "Ball1".
				Ball tmp = new Ball(balls.size(), X, Y, Z, rad, resistance, bounce, rgb);
				balls.add(tmp);
				nameUsed = assignDebugName(debugName, tmp, balls.size());

				/*
        		CUBOID <double> <double> <double> <double> <double> <double> <HEX_COL>
     			X, Y and Z coordinate, size in x, y and z (each at least 2) and color.
				 */
			} else if (arg.get(0).equals("CUBOID")) {
				// read this cuboid
				throwIllegalArgsCount(line, arg, 8);

				double X = doubleFromArg(arg, 1);
				double Y = doubleFromArg(arg, 2);
				double Z = doubleFromArg(arg, 3);
				double sizeX = doubleFromArg(arg, 4);
				double sizeY = doubleFromArg(arg, 5);
				double sizeZ = doubleFromArg(arg, 6);

				throwIllegalDouble(sizeX, sizeX >= 2, "sizeX>=2");
				throwIllegalDouble(sizeY, sizeY >= 2, "sizeY>=2");
				throwIllegalDouble(sizeZ, sizeZ >= 2, "sizeZ>=2");

				int[] rgb = ColorUtil.hex2col(arg.get(7));

				// Same numbering as balls: a 0-based id, and a default name counting from 1 among
				// cuboids only.
				Cuboid tmp = new Cuboid(cuboids.size(), X, Y, Z, sizeX, sizeY, sizeZ, rgb);
				cuboids.add(tmp);
				nameUsed = assignDebugName(debugName, tmp, cuboids.size());

			} else {
				throw new IllegalArgumentException("Don't understand directive '"+line+"' [Line "+brLine+"]");
			}
			// A DEBUGNAME must be consumed by the very next directive, which must be STEP, SLOPE,
			// SLICE, WEDGE, CONVEYOR, SPHERE, BALL or CUBOID. Any other directive in between
			// throws. Empty and comment lines do not count because they never reach this point.
			if (!debugNameDirective) {
				if (debugName != null && !nameUsed) 
					throw new IllegalArgumentException("DEBUGNAME '"+debugName+"' was not used [Line "+brLine+"]");
				debugName = null;
			}
		}
		br.close();

		if (!gotBORDER) 
			throw new IllegalArgumentException("No BORDER directive found");

		// if a command line robot was given, use it overwriting the environment file
		for (int instance=0; instance<countRobots; instance++) {
			// commandLineRobots is indexed for every robot, so it needs at least countRobots
			// entries. A non-null entry must hold three expressions, "x y angle", and replaces the
			// pose from the file.
			if (commandLineRobots[instance] != null) {
				ArrayList<String> arg = args(commandLineRobots[instance]);
				throwIllegalArgsCount(commandLineRobots[instance], arg, 3);
				double x = doubleFromArg(arg, 0);
				double y = doubleFromArg(arg, 1);
				double angle = doubleFromArg(arg, 2);
				if (initialRobotPose[instance] != null)
					Syslog.println("SIM> Note: Environment file contains a ROBOT configuration, but also the command line -robot"+" - ignore environment config");
				initialRobotPose[instance] = new double[]{ x,y,angle };
			}
		}
		// ...and give the user a hint that his settings were ignored
		for (int instance=countRobots; instance<commandLineRobots.length; instance++) {
			if (commandLineRobots[instance] != null) 
				Syslog.println("SIM> Note: Environment file specifies "+countRobots+" robots, but command line -robot"+instance+""+" exists - ignored");
		}
		
		// all sorts of checks, but only if all other configuration can be expected to work fine

		// if no robot was defined, neither in the command line nor the environment file
		for (int i=0; i<initialRobotPose.length; i++) {
			// Every robot needs a pose from the file or the command line. The border test is
			// inclusive, so a pose exactly on the border is accepted.
			if (initialRobotPose[i] == null)
				throw new IllegalArgumentException("Initial robot position #"+i+" is not set");
			double x = initialRobotPose[i][0];
			double y = initialRobotPose[i][1];
			if (x > borderMaxX || x < borderMinX || y > borderMaxY || y < borderMinY ) 
				throw new IllegalArgumentException("Initial robot position #"+i+" is not inside the border"); 
		}

		// check if everything is within the border
		for (BottomPaint p: bottomPaints) {
			// Checked against the bounding rectangle of each geometry, after all directives are
			// read, so BORDER may come after these directives in the file.
			if (!p.geom.isInsideMBR(borderMinX, borderMinY, borderMaxX, borderMaxY)) {
				throw new IllegalArgumentException("At least a bottompaint is not inside the border");
			}
		}
		for (Step s: steps) {
			if (!s.getGeom().isInsideMBR(borderMinX, borderMinY, borderMaxX, borderMaxY)) {
				throw new IllegalArgumentException("At least a step is not inside the border");
			}
		}

		// combined lists for collision detection
		this.obstaclesAndCuboids = new ArrayList<Obstacle>(obstacles.size()+cuboids.size());
		this.obstaclesAndCuboids.addAll(obstacles);
		this.obstaclesAndCuboids.addAll(cuboids);
		this.obstaclesAndCuboidsAndBalls = new ArrayList<Obstacle>(obstacles.size()+cuboids.size()+balls.size());
		this.obstaclesAndCuboidsAndBalls.addAll(obstacles);
		this.obstaclesAndCuboidsAndBalls.addAll(cuboids);
		this.obstaclesAndCuboidsAndBalls.addAll(balls);
	}



	// PRIVATE MEMBER------------------------------------------------------------
	// //////////////////////////////////////////////////////////

	/**
	 * Convert a single (!) String to a robot instance number 
	 */
	private int instanceNumber(String instanceText) {
		int instanceNumber;
		try {
			instanceNumber = Integer.parseInt(instanceText);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Robot instance '"+instanceText+"' is not a number [Line "+brLine+"]");
		}
		if (instanceNumber < 0)
			throw new IllegalArgumentException("Robot instance '"+instanceText+"' is less than 0 [Line "+brLine+"]"); 			
		// A numbered directive such as ROBOT1 requires an earlier MULTIROBOT, and its number must
		// lie in 0 to multiRobot-1.
		if (multiRobot < 0)
			throw new IllegalArgumentException("Robot instance number requires MULTIROBOT directive [Line "+brLine+"]"); 			
		if (instanceNumber >= multiRobot)
			throw new IllegalArgumentException("Robot instance '"+instanceText+"' is larger than the largest robot number "+(multiRobot-1)+" according MULTIROBOT [Line "+brLine+"]"); 			
		return instanceNumber;
	}

	/** Returns true if the <strong>debugName</strong> is used */
	private boolean assignDebugName(String debugName, Obstacle debuggable, int runningNr) {
		// A given name is applied and reported as used. Otherwise the object gets its class's
		// simple name plus the running number, and the pending-name bookkeeping is left untouched.
		if (debugName != null) {
			debuggable.setDebugName(debugName);
			return true;
		} else {
			debuggable.setDebugName(debuggable.getClass().getSimpleName()+runningNr);
			return false;
		}
	}



	// PUBLIC MEMBER-------------------------------------------------------------
	// //////////////////////////////////////////////////////////

	/** Returns {@link countRobots} */
	public int countRobots() {
		return countRobots;
	}

	/** Save command preferred access to cartesian border
	 * @return { borderMinX, borderMinY, borderMaxX, borderMaxY } */
	public double[] getBorders() {
		// Returns a new array on each call. The values are NaN only when no file was read.
		return new double[]{ borderMinX, borderMinY, borderMaxX, borderMaxY };
	}

	/** Reset all balls */
	public void resetAllBalls() {
		for (Ball b: balls)
			b.resetBall();
	}

	/** Reset all cuboids */
	public void resetAllCuboids() {
		for (Cuboid c: cuboids)
			c.resetCuboid();
	}

	/** Reset all conveyor belts */
	public void resetAllConveyors() {
		for (Conveyor c: conveyors)
			c.resetConveyor();
	}

	/** Save command preferred access to all obstacles */
	public ArrayList<Obstacle> getObstacles() {
		// This and the getters below return the live lists, so a caller's changes reach this
		// Environment.
		return obstacles;
	}

	/** Save command preferred access to all {@link Step}s */
	public ArrayList<Step> getSteps() {
		return steps;
	}

	/** Save command preferred access to all {@link Slope}s */
	public ArrayList<Slope> getSlopes() {
		return slopes;
	}

	/** Save command preferred access to all {@link Slice}s */
	public ArrayList<Slice> getSlices() {
		return slices;
	}

	/** Save command preferred access to all {@link Wedge}s */
	public ArrayList<Wedge> getWedges() {
		return wedges;
	}

	/** Save command preferred access to all {@link Conveyor}s */
	public ArrayList<Conveyor> getConveyors() {
		return conveyors;
	}

	/** Save command preferred access to all {@link bottomPaints}s */
	public ArrayList<BottomPaint> getBottomPaints() {
		return bottomPaints;
	}

	/** Save command preferred access to all {@link Sphere}s */
	public ArrayList<Sphere> getSpheres() {
		return spheres;
	}

	/** Save command preferred access to all {@link Ball}s */
	public ArrayList<Ball> getBalls() {
		return balls;
	}

	/** Save command preferred access to all {@link Cuboid}s */
	public ArrayList<Cuboid> getCuboids() {
		return cuboids;
	}

	/** Save command preferred access to all obstacles and {@link Cuboid}s  */
	public ArrayList<Obstacle> getObstaclesAndCuboids() {
		return obstaclesAndCuboids;
	}

	/** Save command preferred access to all obstacles, {@link Cuboid}s and {@link Ball}s */
	public ArrayList<Obstacle> getObstaclesAndCuboidsAndBalls() {
		return obstaclesAndCuboidsAndBalls;
	}

	/** the triggers for ball and cuboid moves; constant after loading and parsing file */
	public ArrayList<EnvironmentTrigger> getTriggers() {
		return triggers;
	}



	// HELPER METHODS------------------------------------------------------------
	// //////////////////////////////////////////////////////////

	/**
	 * Trim the line and remove line comments; guarantees that the result contains no '//' anymore.
	 */
	private String removeComments(String line) {
		line = line.trim();
		// shall we remove a comment?
		int lineComment = line.indexOf("//");
		if (lineComment >= 0)
			line = line.substring(0, lineComment);
		return line;
	}

	/**
	 * Save command preferred method to obtain the next line from the configuration file.
	 * Skips block comments starting with a line beginning with "/*".
	 * @throws IOException on read error
	 * @return the next line, or null at end of file
	 */
	private String nextLine() throws IOException {
		// brLine counts every physical line, comment lines included, so error messages give the
		// file position. After the constructor it holds the last line read. evalStringExpression
		// and the other public evaluators still report that number.
		String ret = br.readLine();
		brLine++;
		if (ret != null && ret.trim().startsWith("/*")) {
			// ... and it was a starter of a comment; unless it closes on the same line, it should be
			// closed later on
			if (ret.trim().length() < 4 || !ret.trim().endsWith("*/")) {
				ret = br.readLine();
				brLine++;
			}
			while (ret != null && ret.trim().endsWith("*/") == false) {
				// next line, please
				ret = br.readLine();
				if (ret != null)
					ret = ret.trim();
				brLine++;
			}
			// now this line finally is the ending line; grab the next one
			if (ret != null) {
				ret = br.readLine();
				brLine++;
				if (ret != null)
					ret = ret.trim();
			}
		} // ret==null or multi-line comment closed
		return ret;
	}

	/**
	 * Get one generic argument and returns a String.
	 * Integer, double and string subexpressions (_I{...}_, _D{...}_, _S{...}_) are replaced by their values.
	 */
	private String strFromArg(ArrayList<String> arg, int i) throws IllegalArgumentException {
		String ret = arg.get(i);

		// resolve variables and expressions
		for (int j=0; j<3; j++) {
			String fromBracket = new String[]{ "_I{", "_D{", "_S{" }[j];
			for (int start; (start=ret.indexOf(fromBracket)) >= 0; ) {
				// The search for "}_" starts after the three-character opening marker, so the
				// opening marker's own brace is never taken as the end.
				int end = ret.indexOf("}_", start+3);
				if (end<0) 
					throw new IllegalArgumentException("Illegal string '"+ret+"': subexpression start '"+fromBracket+"', without ending '}_' [Line "+brLine+"]");
				String expr = ret.substring(start+3, end);
				String replace = null;
				if (j==0)
					replace = ""+evalIntExpression(expr);
				else if (j==1)
					replace = ""+evalDoubleExpression(expr);
				else
					replace = evalStringExpression(expr);
				ret = ret.substring(0, start) + replace + ret.substring(end+2);
			}
		}

		return ret;
	}

	/**
	 * Called by self::strFromArg() and external users, like trigger processors, for mapping a string variable (without "_S{" and "}_") onto its replacement
	 * @throws IllegalArgumentException if the value couldn't be found
	 */
	public String evalStringExpression(String expression) {
		// String variables are looked up by exact name. An unknown name throws, tagged with the
		// current brLine.
		String strValue = stringVariables.get(expression);
		if (strValue == null)
			throw new IllegalArgumentException("Illegal string expression '"+expression+"': variable not found [Line "+brLine+"]");
		return strValue;
	}

	/**
	 * Get this generic argument and returns an int, evaluated by self::evalIntExpression().
	 */
	private int intFromArg(ArrayList<String> arg, int i) throws IllegalArgumentException {
		return evalIntExpression(arg.get(i));
	}

	/**
	 * Get this generic argument and returns a double, evaluated by self::evalDoubleExpression().
	 */
	private double doubleFromArg(ArrayList<String> arg, int i) throws IllegalArgumentException {
		return evalDoubleExpression(arg.get(i));
	}

	/**
	 * Calls {self::recursiveEvalExpression}, using the result as double, but
	 * check that the result is within the int limits
	 */
	public int evalIntExpression(String expr) throws IllegalArgumentException {
		// Parsed as an integer expression, so every literal must be an integer. The range check
		// runs before the cast so that an out-of-range value throws instead of being clipped by
		// the (int) conversion.
		double ret = recursiveEvalExpression(expr, expr, true);
		if (ret > Integer.MAX_VALUE || ret < Integer.MIN_VALUE  ) 
			throw new IllegalArgumentException("Illegal integer '"+expr+"': value exceeds int limits [Line "+brLine+"]");
		return (int)ret;
	}

	/** Calls {self::recursiveEvalExpression} with the double result */
	public double evalDoubleExpression(String expr) throws IllegalArgumentException {
		return recursiveEvalExpression(expr, expr, false);
	}

	/**
	 * Evaluates a numeric expression recursively, splitting it at its last operator of lowest precedence
	 * outside brackets. String variables must not be included in numeric expressions.
	 * @param fullExpr is like {@link subExpr} but the latter is evaluated, the first is unchanged for error messages
	 * @param integer should the existence of an integer expression be checked and performed?
	 */
	private double recursiveEvalExpression(String fullExpr, String subExpr, boolean integer) throws IllegalArgumentException {
		if (subExpr.length() == 0)
			throw new IllegalArgumentException("Illegal expression '"+fullExpr+"': empty subexpression [Line "+brLine+"]");
		double ret = 0;

		try {
			if (!integer) {
				ret = Double.parseDouble(subExpr);
			} else {
				// In integer mode a text that parses as a double but not as an int, like "2.5" or
				// "1e3", is rejected at once. The thrown exception is not a NumberFormatException,
				// so the outer catch does not turn it into operator parsing.
				ret = Double.parseDouble(subExpr);
				try {
					ret = Integer.parseInt(subExpr);
				} catch (NumberFormatException nfe) {
					throw new IllegalArgumentException("Illegal expression '"+fullExpr+"': '"+subExpr+"' is a number must be an integer [Line "+brLine+"]");
				}
			}

		} catch (NumberFormatException nfe) {
			// not a plain number: find the operator to split at

			int openBracket = 0;
			boolean expectTerm = true;
			// operator to split at
			char foundOp = 0;
			int foundOpAt = -1;
			int foundOpRank = -1;
			// 0: in brackets never before
			// 1: in first brackets
			// 2: in first brackets, but currently not
			// 3: everything in in-brackets
			int inBracketsStatus = 0;

			// Scans left to right and keeps the last operator outside brackets with the weakest
			// binding. A later '+' or '-' always replaces an earlier pick. A '*' or '/' replaces
			// only another '*' or '/'. Splitting at the last one makes chains left-associative:
			// "8-3-2" splits into "8-3" and "2", giving 3, and "8/4/2" gives 1.
			for (int i=0; i<subExpr.length(); i++) {
				char verb = subExpr.charAt(i);
				switch (verb) {
				case '(': openBracket+=1; 
					expectTerm = true; 
					break;
				case ')': if (--openBracket < 0) 
					throw new IllegalArgumentException("Illegal expression '"+fullExpr+"': the subexpression '"+subExpr+"' has more ')' than '(' [Line "+brLine+"]");
					expectTerm = false;
					break;
					// multiply and divide bind stronger
				case '*':
				case '/':
					// only outside brackets and if no '+' or '-' was found yet
					if (openBracket == 0 && (foundOpRank <= 1)) {
						foundOpAt = i;
						foundOp = verb;
						foundOpRank = 1;
					}
					expectTerm = true;
					break;
					// add and subtract bind weakest
				case '+':
				case '-':
					// only outside brackets and not as a sign in front of a term
					if (!expectTerm && openBracket == 0) {
						foundOpAt = i;
						foundOp = verb;
						foundOpRank = 2;
					}
					expectTerm = true;
					break;
				default: 
					expectTerm = false;
				}
				// remember the status of the expression
				if (openBracket == 0) {
					// Status 3 means the first bracket opened was closed by the very last
					// character. "(1+2)" reaches 3. "(1)*(2)" stays at 2 because the bracket
					// closes before the end, so its outer brackets must not be stripped.
					if (inBracketsStatus == 1) {
						if (i == subExpr.length()-1)
							inBracketsStatus = 3;
						else
							inBracketsStatus = 2;
					}
				} else {
					if (inBracketsStatus == 0)
						inBracketsStatus = 1;
				}
			}
			if (openBracket > 0)
				throw new IllegalArgumentException("Illegal expression '"+fullExpr+"': the subexpression '"+subExpr+"' has more '(' than ')' [Line "+brLine+"]");

			// Handles a leading minus only when no operator outside brackets was found, for
			// example "-(2+3)" gives -5 and "-x" gives the negated variable. A plain "-2" never
			// gets here, because parseDouble already accepts it.
			if ((foundOpRank < 0) && subExpr.startsWith("-")) {
				// work-around for term negation
				return -recursiveEvalExpression(fullExpr, subExpr.substring(1), integer);
			}

			// The startsWith check keeps "a(b)" from losing its first and last characters. That
			// string also reaches status 3, because its first bracket closes at the end.
			if (foundOpRank < 0 && inBracketsStatus == 3 && subExpr.startsWith("("))
				// the whole expression is in brackets: strip them
				return recursiveEvalExpression(fullExpr, subExpr.substring(1, subExpr.length()-1), integer);
			// A name is looked up only when the whole subexpression starts with a letter and holds
			// no operator. Texts that Double.parseDouble accepts, such as "NaN" or "Infinity", are
			// read as those values and never reach this lookup.
			if (foundOpRank < 0 && Character.isLetter(subExpr.charAt(0))) {
				// try to find it as a number variable
				Double value = numberVariables.get(subExpr);
				if (value != null)
					return value.doubleValue();
				else
					throw new IllegalArgumentException("Illegal expression '"+fullExpr+"': '"+subExpr+"' is not a known variable [Line "+brLine+"]");
			}
			if (foundOpRank < 0)
				throw new IllegalArgumentException("Illegal expression '"+fullExpr+"': the subexpression '"+subExpr+"' does not have '*', '/', '+' or '-' outside brackets [Line "+brLine+"]");
			// An operator needs text on both sides. For example, "3+" picks the '+' at the last
			// index, and "*3" picks the '*' at index 0.
			if (foundOpAt == 0 || foundOpAt == subExpr.length()-1) 
				// an operator needs operands on both sides
				throw new IllegalArgumentException("Illegal expression '"+fullExpr+"': the subexpression '"+subExpr+"' has '*', '/', '+' or '-' at start or end [Line "+brLine+"]");

			// evaluate both operands and apply the operator
			String a = subExpr.substring(0, foundOpAt);
			String b = subExpr.substring(foundOpAt+1);
			switch (foundOp) {
			case '+': return recursiveEvalExpression(fullExpr, a, integer) + recursiveEvalExpression(fullExpr, b, integer);
			case '-': return recursiveEvalExpression(fullExpr, a, integer) - recursiveEvalExpression(fullExpr, b, integer);
			case '*': return recursiveEvalExpression(fullExpr, a, integer) * recursiveEvalExpression(fullExpr, b, integer);
			case '/': 
				// The divisor is evaluated first so that a zero divisor is reported before the
				// dividend is evaluated. In integer mode the quotient is truncated toward zero:
				// "7/2" gives 3 and "-7/2" gives -3.
				double tmp = recursiveEvalExpression(fullExpr, b, integer);
				if (tmp == 0)
					throw new IllegalArgumentException("Illegal expression '"+fullExpr+"': divided by subexpression '"+b+"' that is evaluated to 0 [Line "+brLine+"]");
				tmp = recursiveEvalExpression(fullExpr, a, integer) / tmp;
				if (integer)
					return (int)tmp;
				else
					return tmp;
			default:	throw new IllegalArgumentException("Illegal expression '"+fullExpr+"': illegal op '"+foundOp+"' [Line "+brLine+"]");
			}
		}
		return ret;
	}

	/**
	 * Throw IllegalArgumentException if the condition is false
	 * @param condition the condition that must hold
	 * @param description what the condition means, like "x>=4"
	 */
	private void throwIllegalInt(int arg, boolean condition, String description) throws IllegalArgumentException {
		if (condition == false) {
			throw new IllegalArgumentException("An int should hold the condition '"+
					description+"' but its value is "+arg+" [Line "+brLine+"]");
		}
	}

	/**
	 * Throw IllegalArgumentException if the condition is false
	 * @param condition the condition that must hold
	 * @param description what the condition means, like "x>=4"
	 */
	private void throwIllegalDouble(double arg, boolean condition, String description) throws IllegalArgumentException {
		if (condition == false) {
			throw new IllegalArgumentException("A double should hold the condition '"+
					description+"' but its value is "+arg+" [Line "+brLine+"]");
		}
	}

	/**
	 * Throw IllegalArgumentException if the number of arguments does not match (the length of args is not equal).
	 */
	private void throwIllegalArgsCount(String line, ArrayList<String> args, int countExpect) throws IllegalArgumentException {
		if (args.size() != countExpect)
			throw new IllegalArgumentException("'"+
					line.trim()+"' has "+args.size()+" arguments but not "+countExpect+" as expected"+
					" [Line "+brLine+"]");  
	}

	/**
	 * Split the line at white spaces and join all arguments which are in quotas!
	 */
	public ArrayList<String> args(String line) {
		// first split according to the white spaces
		String[] tmpArgs = line.split("\\s+");
		ArrayList<String> args = new ArrayList<String>(); 
		boolean hasOpenQuota = false;		// is the last string complete?
		for (String oneArg: tmpArgs) {
			if (oneArg.startsWith("\"")) {
				// quotas start within this string
				if (oneArg.endsWith("\"")) {
					/* quoted string starts and ends in this part - take it,
				   or a single " which opens or closes a string
				     */
					if (oneArg.length() == 1) {
						// A lone `"` token opens a new empty argument, or closes the one being
						// collected. So `" x "` yields the argument "x " with its trailing space
						// kept.
						if (hasOpenQuota) {
							// closes the open string
							hasOpenQuota = false;
						} else {
							// opens a string - create an empty string and start collecting 
							args.add("");
							hasOpenQuota = true;
						}
					} else {
						if (hasOpenQuota) {
							throw new IllegalArgumentException("'"+oneArg+"' contains opening \", but last string was not terminated [Line "+brLine+"]");
						}
						// something typical
						args.add(oneArg.substring(1, oneArg.length()-1));
					}
				} else {
					// string continues after whitespace, so start collecting substrings for it
					if (hasOpenQuota) 
						throw new IllegalArgumentException("'"+oneArg+"' contains opening \", but last string was not terminated [Line "+brLine+"]");
					// The trailing space joins this piece to the next one. The closing piece is
					// appended without a space.
					args.add(oneArg.substring(1)+" ");
					hasOpenQuota = true;
				}
			} else if (oneArg.endsWith("\"")) {
				// last part of a splitted string
				if (hasOpenQuota == false) 
					throw new IllegalArgumentException("'"+oneArg+"' contains closing \", but last string was not opened [Line "+brLine+"]");
				args.set(args.size()-1, args.get(args.size()-1) + oneArg.substring(0,oneArg.length()-1));
				hasOpenQuota = false;
			} else {
				// quotas are not open?
				if (hasOpenQuota) {
					// then continue collecting substrings 
					args.set(args.size()-1, args.get(args.size()-1) + oneArg + " ");
				} else {
					// or a single standalone string IS the next string
					args.add(oneArg);
				}
			}
		}
		if (hasOpenQuota) {
			throw new IllegalArgumentException("'"+line.trim()+"' has unclosed \" [Line "+brLine+"]");
		}
		return args;
	}

	/**
	 * Read from file geometry definition like rect or poly - must be a definition of an obstacle, but can be just a paint area
	 * @param doenWith the keyword to detect the end of an obstacle section
	 * @return the geometry
	 * @throws IllegalArgumentException in case of syntax error or end of file
	 * @throws IOException on read error
	 */
	private Geom2D readGeom2D(String doenWith) throws IOException, IllegalArgumentException {
		// Reads lines until the end keyword. Exactly one RECT, CIRCLE or POLY must appear before
		// it. Hitting end of file throws.
		Geom2D ret = null;

		// read til a null or the end-of-geometry line appears
		findEndLine:
			for (String forThisGeom = ""; (forThisGeom = nextLine()) != null;) {
				// remove comments
				String geom = removeComments(forThisGeom);
				if (geom.equals(""))
					continue findEndLine;
				ArrayList<String> startNewObst = args(geom);

				// keyword reached?
				if (startNewObst.get(0).equals(doenWith)) {
					// try to care for user mistakes like missing geometry
					throwIllegalArgsCount(geom, startNewObst, 1);
					if (ret == null)
						throw new IllegalArgumentException("No geometry defined before '"+doenWith+"' [Line "+brLine+"]");
					// else no problems left
					return ret;

				} else if (startNewObst.get(0).equals("RECT")) {
					if (ret != null) {
						throw new IllegalArgumentException("Two geometries defined before '"+doenWith+"' [Line "+brLine+"]");
					}
					throwIllegalArgsCount(geom, startNewObst, 5);
					// center, width and height
					double x = doubleFromArg(startNewObst, 1);
					double y = doubleFromArg(startNewObst, 2);
					double w = doubleFromArg(startNewObst, 3);
					double h = doubleFromArg(startNewObst, 4);
					// RECT takes the center and size. For example, RECT 100 50 40 20 spans x 80 to
					// 120 and y 40 to 60.
					ret = new Rect(x - w/2.0, y - h/2.0, x + w/2.0, y + h/2.0);
				} else if (startNewObst.get(0).equals("CIRCLE")) {
					if (ret != null) {
						throw new IllegalArgumentException("Two geometries defined before '"+doenWith+"' [Line "+brLine+"]");
					}
					throwIllegalArgsCount(geom, startNewObst, 4);
					double x = doubleFromArg(startNewObst, 1);
					double y = doubleFromArg(startNewObst, 2);
					double r = doubleFromArg(startNewObst, 3);
					ret = new Circle(x, y, r);
				} else if (startNewObst.get(0).equals("POLY")) {
					if (ret != null) {
						throw new IllegalArgumentException("Two geometries defined before '"+doenWith+"' [Line "+brLine+"]");
					}
					throwIllegalArgsCount(geom, startNewObst, 2);

					// how many edges
					int count = intFromArg(startNewObst, 1);
					if (count < 3 || count > 20) 
						throw new IllegalArgumentException("Illegal POLY count "+count+" [Line "+brLine+"]");

					double[][] points = new double[count][];

					// Blank and comment-only lines between POLY points do not count toward the
					// point count.
					for (int j=0; j<count; j++) {
						String pointLine = nextLine();
						if (pointLine == null) 
							throw new IllegalArgumentException("End of file reached before POLY completed [Line "+brLine+"]");
						// remove comments
						pointLine = removeComments(pointLine);
						if (pointLine.equals(""))
							// empty lines
							j--;
						else {
							ArrayList<String> poly = args(pointLine);
							throwIllegalArgsCount(pointLine, poly, 2);
							double px = doubleFromArg(poly, 0);
							double py = doubleFromArg(poly, 1);
							points[j] = new double[]{ px,py };
						}
					}

					// only convex polygons are supported
					if (Geom.isConvex(points) == false) 
						throw new IllegalArgumentException("Currently only convex POLY are supported [Line "+brLine+"]");
					// check for degenerated polygon
					double aSizeSigned = Geom.areaSize2Dsigned(points);
					// A convex point set with almost zero area is rejected, for example three
					// points on one line.
					if (Math.abs(aSizeSigned) < 0.00001) 
						throw new IllegalArgumentException("Spawned POLY area is nearly zero [Line "+brLine+"]");
					// Reversing makes every stored Poly have a negative signed area as computed by
					// Geom.areaSize2Dsigned, whatever order the file used.
					if (aSizeSigned > 0) {
						// reverse the order of the points
						double[][] backwards = new double[points.length][];
						for (int j=0; j<points.length; j++)
							backwards[points.length-1-j] = points[j];
						points = backwards;
					}
					// ok
					ret = new Poly(points);
				} else {
					throw new IllegalArgumentException("Illegeal geometry definition '"+startNewObst.get(0)+"' [Line "+brLine+"]");
				}
			}

		// end of file reached
		throw new IllegalArgumentException("Eof reached without '"+doenWith+"' [Line "+brLine+"]");
	}

	/**
	 * Read from .env-file a definition of a new BottomPaint 
	 * @param arg - all arguments of the BOTTOMPAINT directive line
	 * @return the new BottomPaint
	 * @throws IllegalArgumentException in case of syntax error
	 * @throws IOException on read error
	 */
	private BottomPaint readBottomPaint(String line, ArrayList<String> arg) throws IOException, IllegalArgumentException {
		throwIllegalArgsCount(line, arg, 3);
		int[] colAB_HEX = ColorUtil.hex2col(arg.get(1));
		int colA = intFromArg(arg, 2);
		throwIllegalDouble(colA, colA >= 0 && colA <= 255, "colAlpha in 0...255");
		// The alpha from the directive becomes the fourth component after the RGB taken from the
		// hex color.
		int[] rgba_col = new int[]{ colAB_HEX[0], colAB_HEX[1], colAB_HEX[2], colA };

		Geom2D geom = readGeom2D("ENDBOTTOMPAINT");
		return new BottomPaint(geom, rgba_col);
	}

	/**
	 * Read from .env-file a definition of a new Step
	 * @param arg - all arguments of the STEP directive line
	 * @return the new Step
	 * @throws IllegalArgumentException in case of syntax error
	 * @throws IOException on read error
	 */
	private Step readStep(String line, ArrayList<String> arg) throws IOException, IllegalArgumentException {
		throwIllegalArgsCount(line, arg, 3);
		double height = doubleFromArg(arg, 1);
		int[] rgb = ColorUtil.hex2col(arg.get(2));
		// The height is checked before the geometry lines are read, so an error message names the
		// STEP line itself. The other read methods keep the same order.
		throwIllegalDouble(height, height >= 0.5, "height>=0.5");

		Geom2D geom = readGeom2D("ENDSTEP");
		return new Step(height, rgb, geom);
	}

	/**
	 * Read from .env-file a definition of a new Slope
	 * @param arg - all arguments of the SLOPE directive line
	 * @return the new Slope
	 * @throws IllegalArgumentException in case of syntax error
	 * @throws IOException on read error
	 */
	private Slope readSlope(String line, ArrayList<String> arg) throws IOException, IllegalArgumentException {
		throwIllegalArgsCount(line, arg, 5);
		double heightA = doubleFromArg(arg, 1);
		double heightB = doubleFromArg(arg, 2);
		boolean alongX = false;
		if (arg.get(3).equalsIgnoreCase("x"))
			alongX = true;
		else if (arg.get(3).equalsIgnoreCase("y"))
			alongX = false;
		else throw new IllegalArgumentException("Incline must be 'x' or 'y' but is '"+arg.get(3)+"' [Line "+brLine+"]");
		int[] rgb = ColorUtil.hex2col(arg.get(4));

		throwIllegalDouble(heightA, heightA >= 0.5, "height1>=0.5");
		throwIllegalDouble(heightB, heightB >= 0.5, "height2>=0.5");

		Geom2D geom = readGeom2D("ENDSLOPE");
		if (geom instanceof Rect == false)
			throw new IllegalArgumentException("Slope geometry must be RECT [Line "+brLine+"]");
		return new Slope(heightA, heightB, alongX, rgb, geom);
	}

	/**
	 * Read from .env-file a definition of a new Slice
	 * @param arg - all arguments of the SLICE directive line
	 * @return the new Slice
	 * @throws IllegalArgumentException in case of syntax error
	 * @throws IOException on read error
	 */
	private Slice readSlice(String line, ArrayList<String> arg) throws IOException, IllegalArgumentException {
		throwIllegalArgsCount(line, arg, 4);
		double lowerHeight = doubleFromArg(arg, 1);
		double upperHeight = doubleFromArg(arg, 2);
		int[] rgb = ColorUtil.hex2col(arg.get(3));

		throwIllegalDouble(lowerHeight, lowerHeight >= 0.5, "lowerHeight>=0.5");
		throwIllegalDouble(upperHeight, upperHeight >= 0.5, "upperHeight>=0.5");
		throwIllegalDouble(lowerHeight, lowerHeight < upperHeight - 0.5, "lowerHeight<upperHeight-0.5");

		Geom2D geom = readGeom2D("ENDSLICE");
		return new Slice(lowerHeight, upperHeight, rgb, geom);
	}

	/**
	 * Read from .env-file a definition of a new Wedge
	 * @param arg - all arguments of the WEDGE directive line
	 * @return the new Wedge
	 * @throws IllegalArgumentException in case of syntax error
	 * @throws IOException on read error
	 */
	private Wedge readWedge(String line, ArrayList<String> arg) throws IOException, IllegalArgumentException {
		throwIllegalArgsCount(line, arg, 7);
		double heightA1 = doubleFromArg(arg, 1);
		double heightA2 = doubleFromArg(arg, 2);
		double heightB1 = doubleFromArg(arg, 3);
		double heightB2 = doubleFromArg(arg, 4);

		boolean alongX = false;
		if (arg.get(5).equalsIgnoreCase("x"))
			alongX = true;
		else if (arg.get(5).equalsIgnoreCase("y"))
			alongX = false;
		else throw new IllegalArgumentException("Incline must be 'x' or 'y' but is '"+arg.get(5)+"' [Line "+brLine+"]");
		int[] rgb = ColorUtil.hex2col(arg.get(6));

		// At each end the upper height must be at least 0.5 above the lower one. For example, a
		// lower height of 2 needs an upper height of at least 2.5.
		throwIllegalDouble(heightA1, heightA1 >= heightB1 + 0.5d, "upperHeight1>=lowerHeight1+0.5d");
		throwIllegalDouble(heightA2, heightA2 >= heightB2 + 0.5d, "upperHeight2>=lowerHeight2+0.5d");
		throwIllegalDouble(heightA1, heightA1 >= 0.5, "upperHeight1>=0.5");
		throwIllegalDouble(heightA2, heightA2 >= 0.5, "upperHeight2>=0.5");
		throwIllegalDouble(heightB1, heightB1 >= 0.5, "lowerHeight1>=0.5");
		throwIllegalDouble(heightB2, heightB2 >= 0.5, "lowerHeight2>=0.5");

		Geom2D geom = readGeom2D("ENDWEDGE");
		if (geom instanceof Rect == false)
			throw new IllegalArgumentException("Wedge geometry must be RECT [Line "+brLine+"]");
		return new Wedge(heightA1, heightA2, heightB1, heightB2,	alongX, rgb, geom);
	}

	/**
	 * Read from .env-file a definition of a new Conveyor
	 * @param arg - all arguments of the CONVEYOR directive line
	 * @return the new Conveyor
	 * @throws IllegalArgumentException in case of syntax error
	 * @throws IOException on read error
	 */
	private Conveyor readConveyor(String line, ArrayList<String> arg) throws IOException, IllegalArgumentException {
		throwIllegalArgsCount(line, arg, 9);
		int instance = intFromArg(arg, 1);
		// Accepts -1 or any number from 1 upward. Zero and values below -1 are rejected.
		if (instance < -1 || instance == 0)
			throw new IllegalArgumentException("Illegal conveyor instance number "+instance+"' [Line "+brLine+"]");

		boolean running = false;
		if (arg.get(2).equalsIgnoreCase("run"))
			running = true;
		else if (arg.get(2).equalsIgnoreCase("stop"))
			running = false;
		else throw new IllegalArgumentException("Initial must be 'run' or 'stop' but is '"+arg.get(2)+"' [Line "+brLine+"]");
		double heightA = doubleFromArg(arg, 3);
		double heightB = doubleFromArg(arg, 4);	
		boolean alongX = false;
		if (arg.get(5).equalsIgnoreCase("x"))
			alongX = true;
		else if (arg.get(5).equalsIgnoreCase("y"))
			alongX = false;
		else throw new IllegalArgumentException("Incline must be 'x' or 'y' but is '"+arg.get(5)+"' [Line "+brLine+"]");

		double speedDir = doubleFromArg(arg, 6);
		double speedToMid = doubleFromArg(arg, 7);
		int[] rgb = ColorUtil.hex2col(arg.get(8));

		throwIllegalDouble(heightA, heightA >= 0.5, "height1>=0.5");
		throwIllegalDouble(heightB, heightB >= 0.5, "height2>=0.5");
		// The speed must have an absolute value of 1 to 50, so both signs are allowed but values
		// between -1 and 1 are not.
		throwIllegalDouble(speedDir, Math.abs(speedDir) <= 50.0, "abs(speed)<=50.0");
		throwIllegalDouble(speedDir, Math.abs(speedDir) >= 1.0, "abs(speed)>=1.0");
		throwIllegalDouble(speedToMid, speedToMid >= 0.0, "speedToMiddle>=0.0");
		throwIllegalDouble(speedToMid, speedToMid <= 50.0, "speedToMiddle<=50.0");

		Geom2D geom = readGeom2D("ENDCONVEYOR");
		if (geom instanceof Rect == false)
			throw new IllegalArgumentException("Conveyor geometry must be RECT [Line "+brLine+"]");

		return new Conveyor(instance, running, heightA, heightB, alongX, speedDir, speedToMid, rgb, geom);
	}

	/**
	 * Read from .env-file a definition of a new trigger:
	 * BALLENTERS, BALLLEAVES, CUBOIDENTERS or CUBOIDLEAVES with four doubles and a color or '*',
	 * BALLBARRIER or CUBOIDBARRIER with a line from-to, a tolerance and a color or '*'.
	 * @param arg - all arguments of the TRIGGER directive line
	 * @return the new trigger
	 * @throws IllegalArgumentException in case of syntax error
	 * @throws IOException on read error
	 */
	private EnvironmentTrigger readTrigger(String line, ArrayList<String> arg) throws IOException, IllegalArgumentException {
		// The token count includes "TRIGGER" itself. The slot and info are evaluated before the
		// type is known, so errors in them come before an unknown-type error.
		if (arg.size() < 4)
			throw new IllegalArgumentException(
					"'"+line.trim()+"' has "+arg.size()+" arguments but at least 3 were expected"+
							" [Line "+brLine+"]");

		String trigType = arg.get(1);
		int trigSlot = intFromArg(arg, 2);
		String trigProcInfo = strFromArg(arg, 3);

		// recognize this as a point-in-shape-trigger?
		if (trigType.equalsIgnoreCase("BALLENTERS") || trigType.equalsIgnoreCase("BALLLEAVES") ||
				trigType.equalsIgnoreCase("CUBOIDENTERS") || trigType.equalsIgnoreCase("CUBOIDLEAVES")) {
			// entering and leaving event
			boolean entering = trigType.equalsIgnoreCase("BALLENTERS") || trigType.equalsIgnoreCase("CUBOIDENTERS") ? true : false; 
			boolean parentBall = trigType.equalsIgnoreCase("BALLENTERS") || trigType.equalsIgnoreCase("BALLLEAVES") ? true : false; 
			// Position triggers take 9 tokens: TRIGGER, type, slot, info, four doubles and a color
			// or '*'.
			throwIllegalArgsCount(line, arg, 9);
			int[] rgb = null;
			// A '*' leaves rgb null instead of parsing a color.
			if (!arg.get(8).equals("*"))
				// '*' means no color
				rgb = ColorUtil.hex2col(arg.get(8));

			if (parentBall)
				return new BallPositionTrigger(this, trigSlot, trigProcInfo, 
						doubleFromArg(arg, 4), doubleFromArg(arg, 5), doubleFromArg(arg, 6), doubleFromArg(arg, 7), entering, rgb); 
			else
				return new CuboidPositionTrigger(this, trigSlot, trigProcInfo, 
						doubleFromArg(arg, 4), doubleFromArg(arg, 5), doubleFromArg(arg, 6), doubleFromArg(arg, 7), entering, rgb); 


			// recognize this as a line-crossing-trigger?
		} else if (trigType.equalsIgnoreCase("BALLBARRIER") || trigType.equalsIgnoreCase("CUBOIDBARRIER")){
			// Barrier triggers take 10 tokens: TRIGGER, type, slot, info, from x and y, to x and
			// y, tolerance and a color or '*'.
			throwIllegalArgsCount(line, arg, 10);
			boolean ballBarrier = trigType.equalsIgnoreCase("BALLBARRIER") ? true : false; 
			int[] rgb = null;
			if (!arg.get(9).equals("*"))
				// '*' means no color
				rgb = ColorUtil.hex2col(arg.get(9));
			double fromX = doubleFromArg(arg, 4);
			double fromY = doubleFromArg(arg, 5);
			double toX = doubleFromArg(arg, 6);
			double toY = doubleFromArg(arg, 7);
			double tolerance = doubleFromArg(arg, 8);

			// The two barrier endpoints must be at least 1 apart, measured as a straight-line
			// distance.
			if (Math.hypot(toX - fromX, toY - fromY) < 1) 
				throw new IllegalArgumentException("BALLBARRIER/CUBOIDBARRIER line points too close [Line "+brLine+"]");

			if (ballBarrier)
				return new BallBarrierTrigger(this, trigSlot, trigProcInfo, fromX, fromY, toX, toY, tolerance, rgb);
			else
				return new CuboidBarrierTrigger(this, trigSlot, trigProcInfo, fromX, fromY, toX, toY, tolerance, rgb);
		}

		throw new IllegalArgumentException("Unknown trigger type '"+
				trigType+"' [Line "+brLine+"]");  
	}

}
