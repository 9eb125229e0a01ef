/*
 * Runs the robot-arm simulator. main turns the command line into static settings and per-robot
 * class-name arrays, and the constructor merges these with the environment file. The constructor
 * then creates the gripper, manipulator, controller and optional trigger-processor objects by
 * reflection, wires them together and opens a Swing window drawn by either JavaFX or a native
 * canvas. A background loop sleeps one simulation tick, advances the Simulation only while some
 * controller reports running, and redraws. Menu actions run each controller on its own thread,
 * pause, stop or reset it, and window geometry is saved to a file on exit and restored at startup.
 */
package kin.sim;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.AmbientLight;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import kin.dyn.Body;
import kin.env.Environment;
import kin.env.obstacles.Conveyor;
import kin.execmodels.GripperModel;
import kin.execmodels.ManipulatorModel;
import kin.render.CamCanvas;
import kin.render.renderobj.RenderObj;
import kin.renderfx.CamCanvasFX;
import kin.renderfx.renderobj.RenderObjFX;
import kin.sim.cmd.SimCommander;
import kin.sim.debug.SimDebugConsole;
import kin.sim.debug.SimDebugOut;
import kin.sim.debug.SimDebugPainter3D;
import kin.sim.trid.Map3D;
import kin.sim.trid.Map3DCanvas;
import kin.trigger.TriggerDistributor;

import platform.PlatformTime;
import platform.Setup;
import platform.Skills;
import platform.Syslog;

import robotinterface.RobotController;
import robotinterface.trigger.TriggerProcessor;

/**
 * ARMBOT SIMULATOR:<br>
 * Simulate a robot arm by rendering its body, allows to control the robot arm by a user-defined java program.
 */

public class ArmBot extends JFrame implements WindowListener, ActionListener, ItemListener
{
  private static final long serialVersionUID = 1231587944;

  public static final String SIM_PROMPT = "SIM> ";

  /**
   * The file is resolved against the process working directory. Its binary layout is defined by
   * saveScreenConfiguration and must be read back field by field in the same order by
   * loadScreenConfiguration.
   */
  private static final String SCREENCONFIGFILE = "armbot.cfg";

  /**
   * Simulated milliseconds per simulation tick
   */
  public static final long SIMULATION_TICK_DELTA = 50L;
 
/**
 * Version of the simulator implementation
 */
  public static final String VERSION_STR = "1.01";
  
  /**
   * The constructor creates exactly one of camCanvas and camCanvasFX, chosen by render_fx, and
   * leaves the other null. Any code touching a canvas must therefore branch on render_fx first, as
   * updateScene does.
   */
  private CamCanvas camCanvas = null;
  private CamCanvasFX camCanvasFX = null;
  /**
   * The JavaFX scene graph has three parts. sceneRoot holds the lights and the fixed group.
   * sceneFixObjects holds the environment, built once per setSceneFX call. sceneMovingObjects is
   * replaced as a whole by updateSceneFX on every drawn frame.
   */
  private Group sceneRoot;
  private Group sceneMovingObjects;
  private Group sceneFixObjects;
  private PointLight pointLight;
  
  /**
   * main sets this from -render before the frame is constructed, and it is not changed afterwards:
   * true selects JavaFX and false the native CamCanvas.
   */
  public static boolean render_fx = true;
  /**
   * The minimum number of real milliseconds between two drawn frames. The default -1, used when
   * -renderms is absent, turns throttling off, so updateScene draws on every loop pass.
   */
  public static int render_ms = -1;
  /**
   * The real time of the last drawn frame, or -1 before the first one. It is only updated when
   * render_ms is non-negative.
   */
  private long lastRenderMillis = -1;

  /**
   * The current environment during execution. The values are valid after the construction is completed!
   */
  public static Environment environment = null;
  
  /**
   * The constructor assigns this as its very first step, before any dialog or model receives the
   * frame.
   */
  public static ArmBot armbot;

  /**
   * The main frame's geometry. It stays -1 until loadScreenConfiguration fills it from the file or
   * from the 1000 by 700 default at position 0,0.
   */
  private int screen_width = -1;
  private int screen_height = -1;
  private int screen_x = -1;
  private int screen_y = -1;

  /**
   * A bit set of RenderObj.FLAGS_* values. main builds it from -renderflags, and the Render Flags
   * menu toggles single bits. Both renderers read it on every frame.
   */
  private static int render_flags = 0;
  /**
   * main sets this from -e, or to environment.txt when -e is absent, before the constructor hands
   * it to Environment.
   */
  private static String environmentFile = null;
  
  /**
   * The robot colour as red, green and blue components from 0 to 255. Before any rendering, main
   * derives robotColorCol, a variant with alpha 150 and robotColorColFX from it.
   */
  public static int[] robotColor = new int[]{ 0, 0, 200};
  public static Color robotColorCol = null;
  public static Color robotColorColTranspartent = null;
  public static javafx.scene.paint.Color robotColorColFX = null;
    
  private Simulation simulation = null;
  /**
   * The simulation loop rewrites this on every pass. It is true while at least one controller
   * reports isRunning.
   */
  public static boolean simulationRunning = false;
  
/**
 * Body classes allowing to exercise instructions on the robot
 */
  public static Body [] body = null;

  /**
   * These arrays, like body and controllerThread, are sized to environment.countRobots() and
   * indexed by robot instance number. The same index ties together one gripper, one manipulator,
   * one body and one controller.
   */
  private static ManipulatorModel [] manipulatorInstance = null;
  private static GripperModel [] gripperInstance = null;
  
  private static RobotController [] controllerInstance = null;

  /**
   * Stays null unless -tp or the environment file names a trigger processor class.
   */
  private static TriggerProcessor triggerProcessorInstance = null;
  
  /**
   * performStart fills this anew on each start. The entries are null until the first start, which
   * is why pause, stop and reset test them before interrupting.
   */
  private Thread[] controllerThread = null;

  private JMenuBar menubar = null;

  private JMenu executeMenu = null;
  private JMenuItem startItem = null;
  private JMenuItem pauseItem = null;
  private JMenuItem stopItem = null;
  private JMenuItem resetItem = null;
  private JMenuItem exitItem = null;

  private JMenu windowsMenu = null;
  private JMenuItem enterCommandsItem = null;
  private JMenuItem debugOutItem = null;
  private JMenuItem map3DItem = null;
  private JMenuItem robotControllerStateItem = null;
  private JMenuItem triggerConsoleItem = null;

  private JMenu renderMenu = null;
  private JCheckBoxMenuItem movingservosItem = null;
  private JCheckBoxMenuItem fullspeedservosItem = null;
  private JCheckBoxMenuItem triggerareaItem = null;

  public static TriggerDistributor triggerSystem = null;
  private SimCommander simCommander = null;
  public static SimDebugConsole simDebugConsole = null;
  
  public static Map3D map3D = null;
  
  private ControllerStateConsole controllerStateConsole = null;
  public static TriggerConsole triggerConsole = null;
  
  /**
   * The toast dialog
   */
  public static ToastDialog toastDialog = null;

  /**
   * Optional debug markers. When a list is non-null, both renderers draw every element on every
   * frame through addDebugPos or addDebugVec.
   */
  public static ArrayList<double[]>debugRenderPos = null;
  public static ArrayList<double[]>debugRenderVec = null;
  
  /**
   * The ArmBot constructor
   * @param manipulatorClasses the fully qualified class names of the <code>kin.execmodels.ManipulatorModel</code> classes that model the robot's kinematics
   * @param gripperClasses the fully qualified class names of the <code>kin.execmodels.GripperModel</code> classes that model the grippers
   * @param controllerClasses the fully qualified class names of the <code>RobotController</code> classes that define the programs controlling the robot
   * @param controllerConfigurations the configuration strings for the robot controllers
   * @param robotStartPoses the start pose definitions of the robots
   * @param tpInstanceNr the instance number of the trigger processor
   * @param tpClassName the class name of the trigger processor
   * @param tpConfig the configuration string for the trigger processor
   */
  public ArmBot(String [] manipulatorClasses, String [] gripperClasses, String [] controllerClasses, String[] controllerConfigurations,
      String [] robotStartPoses, int tpInstanceNr, String tpClassName, String tpConfig)
  {
    // armbot is assigned here, before the dialogs created below receive this frame.
    super("ArmBot - Simulator");
    armbot = this;
    
  //Set the window icons
    try
    {
      // Two icon sizes are offered to the window system. A failure to load them is only logged.
      ArrayList<Image> icons = new ArrayList<Image>();
      icons.add(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/armbotlogo32x32.png")));
      icons.add(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/armbotlogo64x64.png")));
      setIconImages(icons);
    }
    catch (Exception e) {Syslog.println(e.toString());}
    
  //Instantiate the Environment object (so it parses the environment definition file)

        try
        {
          // Environment must come first, because every array size and loop bound below is
          // environment.countRobots(). The start poses from -robot are passed in here as well. Any
          // failure ends the process with exit code 1.
          environment = new Environment(environmentFile, robotStartPoses);
        }
        catch (Exception e)
        {
          Syslog.println("SIM> Cannot process environment file '" + environmentFile + "': " + e.toString());
          System.exit(1);
        }

    //Config controllerConfigurations by Environment, if they are null (not defined by command line arguments)
    for (int i=0; i < environment.countRobots(); i++)
      if (environment.robotControllerConfig[i] != null)
        if (controllerConfigurations[i] != null)
          Syslog.println("SIM> Note: Environment file contains a CONFIG" + i + " configuration, but also the command line -cfg" + i + " - ignore environment config");
        else
          controllerConfigurations[i] = environment.robotControllerConfig[i];
    // In the loop above, a -cfg entry from the command line wins over the environment's CONFIG
    // entry, and the environment only fills the gaps. The command-line arrays have ten slots, so
    // entries beyond the environment's robot count are reported here and otherwise never used.
    for (int i=environment.countRobots(); i < controllerConfigurations.length; i++)
      if (controllerConfigurations[i] != null)
        Syslog.println("SIM> Note: Environment file specifies " + environment.countRobots() + " robots, but command line -cfg" + i + " exists - ignored");
    
  //Body, Manipulator, Controller

    body = new Body[environment.countRobots()];
    // All per-robot arrays share the same length, so index i always refers to the same robot
    // across body, models, controllers and threads.
    manipulatorInstance = new ManipulatorModel[environment.countRobots()];
    gripperInstance = new GripperModel[environment.countRobots()];
    controllerInstance = new RobotController[environment.countRobots()];
    controllerThread = new Thread[environment.countRobots()];
    
  //Instantiate the well-known dialogs
  
    simCommander = new SimCommander(this);

    // The consoles and Map3D are created before any model exists. The SimDebugOut objects given to
    // the trigger processor and the controllers write to simDebugConsole, and
    // loadScreenConfiguration later restores the geometry of all of these windows.
    simDebugConsole = new SimDebugConsole(this);
    controllerStateConsole = new ControllerStateConsole(this);
    
    map3D = new Map3D(this);
    
    triggerConsole = new TriggerConsole(this);
    
  //Instantiate the GripperModel and ManipulatorModel classes
    //Combine classes from command line and environment definition file
    for (int i=0; i < environment.countRobots(); i++)
      if (environment.gripperClass[i] != null)
        if (gripperClasses[i] != null)
          Syslog.println("SIM> Note: Environment file contains a GRIPPER" + i + " entry, but also the command line -gri" + i + " - ignore environment classname");
        else
          gripperClasses[i] = environment.gripperClass[i];
    //Instantiate the gripper objects
    for (int i=0; i < environment.countRobots(); i++)
    {
      // Grippers are built before manipulators because each ManipulatorModel.create receives the
      // gripper with the same index. A class name missing from both the command line and the
      // environment ends the process.
      if (gripperClasses[i] == null)
      {
        Syslog.println("SIM> No classname for gripper #" + i + " defined");
        System.exit(1);
      }
      try
      {
        // The class needs a no-argument constructor. If that constructor throws, newInstance wraps
        // the exception in an InvocationTargetException, and the catch block unwraps it so the
        // cause is logged as well.
        Class<?> gripperClass = Class.forName(gripperClasses[i]);
        gripperInstance[i] = (GripperModel) gripperClass.getDeclaredConstructor().newInstance();
        gripperInstance[i].create();
        Syslog.println("SIM> Gripper model#" + i + " instantiated:");
        Syslog.println("SIM> ----------------- DESCRIPTION -----------------");
        Syslog.println("SIM> " + gripperInstance[i].getDescription());
        Syslog.println("SIM> -------------- END OF DESCRIPTION -------------");
      }
      catch (Exception e)
      {
        Syslog.println("SIM> Cannot instantiate gripper model for class '" + gripperClasses[i] + "': " + e.toString());
        if (e instanceof InvocationTargetException)
        {
          // getTargetException yields the exception the model's constructor itself threw, so its
          // own stack trace is printed before the wrapper's.
          Throwable ee = ((InvocationTargetException) e).getTargetException();
          Syslog.println("SIM> " + ee.toString());
          Syslog.printStackTrace(ee);
        }
        Syslog.printStackTrace(e);
        System.exit(1);
      }
    }//for (int i=0; i < environment.countRobots(); i++)

    //Combine classes from command line and environment definition file
    for (int i=0; i < environment.countRobots(); i++)
      if (environment.manipulatorClass[i] != null)
        if (manipulatorClasses[i] != null)
          Syslog.println("SIM> Note: Environment file contains a MANIPULATOR" + i + " entry, but also the command line -man" + i + " - ignore environment classname");
        else
          manipulatorClasses[i] = environment.manipulatorClass[i];
    //Instantiate the manipulator objects
    for (int i=0; i < environment.countRobots(); i++)
    {
      // The same precedence as for grippers applies: -man on the command line wins, the
      // environment's MANIPULATOR entry fills the gaps, and a name still missing ends the process.
      if (manipulatorClasses[i] == null)
      {
        Syslog.println("SIM> No classname for manipulator  #" + i + " defined");
        System.exit(1);
      }
      try
      {
        Class<?> manipulatorClass = Class.forName(manipulatorClasses[i]);
        manipulatorInstance[i] = (ManipulatorModel) manipulatorClass.getDeclaredConstructor().newInstance();
        // This binds robot i's manipulator to gripper i, which already exists because all grippers
        // were created in the previous loop.
        manipulatorInstance[i].create(gripperInstance[i]);
        Syslog.println("SIM> Manipulator model #" + i + " instantiated:");
        Syslog.println("SIM> ----------------- DESCRIPTION -----------------");
        Syslog.println("SIM> " + manipulatorInstance[i].getDescription());
        Syslog.println("SIM> -------------- END OF DESCRIPTION -------------");
      }
      catch (Exception e)
      {
        Syslog.println("SIM> Cannot instantiate manipulator model for class '" + manipulatorClasses[i] + "': " + e.toString());
        if (e instanceof InvocationTargetException)
        {
          Throwable ee = ((InvocationTargetException) e).getTargetException();
          Syslog.println("SIM> " + ee.toString());
          Syslog.printStackTrace(ee);
        }
        Syslog.printStackTrace(e);
        System.exit(1);
      }
    }//for (int i=0; i < environment.countRobots(); i++)

    //Inform each gripper about its manipulator and fetch the robot body
    for (int i=0; i < environment.countRobots(); i++)
    {
      // This runs only after every manipulator has been created, so each gripper is told about a
      // manipulator whose create has finished. The manipulator then supplies the Body that the
      // simulation and the renderers use for robot i.
      gripperInstance[i].creationCompleted(manipulatorInstance[i]);
      body[i] = manipulatorInstance[i].getRobot();
    }
    
  //Instantiate the robot controller class, passed either by command line or by environment definition file
  
    //Combine classes from command line and environment definition file
    for (int i=0; i < environment.countRobots(); i++)
      if (environment.robotControllerClass[i] != null)
        if (controllerClasses[i] != null)
          Syslog.println("SIM> Note: Environment file contains a CONTROLLER" + i + " entry, but also the command line -c" + i + " - ignore environment classname");
        else
          controllerClasses[i] = environment.robotControllerClass[i];
    //Instantiate the controller objects
    for (int i=0; i < environment.countRobots(); i++)
    {
      // Controllers follow the same precedence. Startup also stops when a controller reports
      // requiresConfiguration but received no configuration from either source, or when configure
      // rejects the string with an IllegalArgumentException.
      if (controllerClasses[i] == null)
      {
        Syslog.println("SIM> No classname for controller  #" + i + " defined");
        System.exit(1);
      }
      try
      {
        Class<?> controllerClass = Class.forName(controllerClasses[i]);
        controllerInstance[i] = (RobotController) controllerClass.getDeclaredConstructor().newInstance();
        Syslog.println("SIM> Robot controller #" + i + " instantiated:");
        Syslog.println("SIM> ----------------- DESCRIPTION -----------------");
        Syslog.println("SIM> " + controllerInstance[i].getDescription());
        Syslog.println("SIM> -------------- END OF DESCRIPTION -------------");
        if(controllerInstance[i].requiresConfiguration() && controllerConfigurations[i] == null)
        {
          Syslog.println("SIM> Robot controller #" + i + " requires a configuration, but no was passed (use -cfg to pass one)");
          System.exit(1);
        }
        if (controllerConfigurations[i] != null)
        {
          try
          {
            controllerInstance[i].configure(controllerConfigurations[i]);
          }
          catch (IllegalArgumentException e)
          {
            Syslog.println("SIM> Robot controller #" + i + " does not accept the given configuration '" + controllerConfigurations[i] + "':" + e.toString());
            System.exit(1);
          }
        }
      }
      catch (Exception e)
      {
        Syslog.println("SIM> Cannot instantiate robot controller #" + i + " for class '" + controllerClasses[i] + "': " + e.toString());
        if (e instanceof InvocationTargetException)
        {
          Throwable ee = ((InvocationTargetException) e).getTargetException();
          Syslog.println("SIM> " + ee.toString());
          Syslog.printStackTrace(ee);
        }
        Syslog.printStackTrace(e);
        System.exit(1);
      }
    }//for (int i=0; i < environment.countRobots(); i++)
    
    //Give each robot controller its 3D debug painter
    for (int i=0; i < environment.countRobots(); i++)
    {
      // Each controller gets its own SimDebugPainter3D, built with the robot index.
      controllerInstance[i].debugPainter3D = new SimDebugPainter3D(i);
    }

    //Instantiate the trigger system
    triggerSystem = new TriggerDistributor(controllerInstance);
    // The TriggerDistributor is built from all controllers before anything registers with it. Only
    // conveyors with a positive instance number join, keyed by that number, and a registration
    // failure ends the process.
    for (Conveyor cnv : environment.getConveyors())
      if (cnv.instanceNumber() > 0)
        try
        {
          triggerSystem.register(cnv.instanceNumber(), cnv);
        }
        catch (Exception e)
        {
          Syslog.println("SIM> Cannot register conveyer: " + e.toString());
          System.exit(1);
        }
    
    //Combine classes from command line and environment definition file
    if (tpClassName != null  || environment.triggerProcessorClass != null)
    {
      // Here too the command line wins. The environment's trigger-processor class and instance
      // number are taken together only when -tp was absent, and the environment's configuration
      // only when -tpcfg was absent. When -tp was given, the instance number parsed from it is
      // kept.
      if (environment.triggerProcessorClass != null)
        if (tpClassName != null)
          Syslog.println("SIM> Note: Environment file contains a TRIGGERPROCESSOR entry, but also the command line -tp - ignore environment classname");
        else
        {
          tpClassName = environment.triggerProcessorClass;
          tpInstanceNr = environment.triggerProcessorInstNr;
        }
      if (environment.triggerProcessorConfiguration != null)
        if (tpConfig != null)
          Syslog.println("SIM> Note: Environment file contains a TPCONFIG configuration, but also the command line -tpcfg - ignore environment config");
        else
          tpConfig = environment.triggerProcessorConfiguration;
      try
      {
        // The processor's instance number, trigger system, debug output and environment are
        // assigned before it is registered under that instance number and before configure is
        // called.
        triggerProcessorInstance = (TriggerProcessor) Class.forName(tpClassName).getDeclaredConstructor().newInstance();
        triggerProcessorInstance.instanceNumber = tpInstanceNr;
        triggerProcessorInstance.triggerSystem = triggerSystem;
        triggerProcessorInstance.debugOut = new SimDebugOut(simDebugConsole, tpInstanceNr);
        triggerProcessorInstance.eval = environment;
        try
        {
          triggerSystem.register(tpInstanceNr, triggerProcessorInstance);
        }
        catch (Exception e)
        {
          Syslog.println("SIM> Cannot register trigger processor: " + e.toString());
          System.exit(1);
        }
        Syslog.println("SIM> Trigger Processor instantiated:");
        Syslog.println("SIM> ----------------- DESCRIPTION -----------------");
        Syslog.println("SIM> " + triggerProcessorInstance.getDescription());
        Syslog.println("SIM> -------------- END OF DESCRIPTION -------------");
        if(triggerProcessorInstance.requiresConfiguration() && tpConfig == null)
        {
          Syslog.println("SIM> Trigger processor requires a configuration, but no was passed (use -tpcfg to pass one)");
          System.exit(1);
        }
        if (tpConfig != null)
        {
          try
          {
            triggerProcessorInstance.configure(tpConfig);
          }
          catch (IllegalArgumentException e)
          {
            Syslog.println("SIM> Trigger processor does not accept the given configuration '" + tpConfig + "':" + e.toString());
            System.exit(1);
          }
        }
      }
      catch (Exception e)
      {
        Syslog.println("SIM> Cannot instantiate trigger processor instance for class '" + tpClassName + "': " + e.toString());
        if (e instanceof InvocationTargetException)
        {
          Throwable ee = ((InvocationTargetException) e).getTargetException();
          Syslog.println("SIM> " + ee.toString());
          Syslog.printStackTrace(ee);
        }
        Syslog.printStackTrace(e);
        System.exit(1);
      }

      try
      {
        // init is only reached after instantiation, registration and configuration have succeeded,
        // because every failure above exits. It runs in its own try so that its failure is
        // reported separately.
        triggerProcessorInstance.init();
      }
      catch (Exception e)
      {
        Syslog.println("SIM> Cannot init trigger processor for class '" + tpClassName + "': " + e.toString());
        Syslog.printStackTrace(e);
        System.exit(1);
      }
      
    }//if (tpClassName != null ...)

    //Instantiate the Simulation object, which controls the robot's body
    try
    {
      // Every robot is placed at its start pose before the Simulation is built from the
      // environment, the trigger system and the bodies.
      resetRobotPosition();
      simulation = new Simulation(environment, triggerSystem, body);
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Cannot create simulation " + e.toString());
      Syslog.printStackTrace(e);
      System.exit(1);
    }

    //Wire each controller to the simulator and call its init() method
    for (int i=0; i < environment.countRobots(); i++)
    {
      // Each controller receives its index, the shared commander and trigger system, the
      // environment as eval, and its own manipulator and gripper. The manipulator shares the
      // controller's SimDebugOut. All of these are assigned before init is called, and a failing
      // init ends the process.
      controllerInstance[i].instanceNumber = i;
      controllerInstance[i].commander = simCommander;
      controllerInstance[i].triggerSystem = triggerSystem;
      controllerInstance[i].debugOut = new SimDebugOut(simDebugConsole, i);
      controllerInstance[i].eval = environment;
      controllerInstance[i].manipulator = manipulatorInstance[i];
      controllerInstance[i].gripper = gripperInstance[i];
      manipulatorInstance[i].debugOut = controllerInstance[i].debugOut;
      try
      {
        controllerInstance[i].init();
      }
      catch (Exception e)
      {
        Syslog.println("SIM> Cannot init robot controller #" + i + " for class '" + controllerClasses[i] + "': " + e.toString());
        Syslog.printStackTrace(e);
        System.exit(1);
      }
    }//for (int i=0; i < environment.countRobots(); i++)
    
    
    // The renderer is fixed for the life of the frame: render_fx decides which canvas is created
    // and placed in the centre.
    setLayout(new BorderLayout());
    if (render_fx)
    {
      camCanvasFX = new CamCanvasFX();
      // setSceneFX builds the lights, the environment and the camera here, before the window is
      // shown.
      setSceneFX();
      add("Center", camCanvasFX);
    }
    else
    {
      camCanvas = new CamCanvas();
      add("Center", camCanvas);
    }
    addMenus();
    // This applies the frame size and location and restores each console's geometry and
    // visibility. The menus are already built at this point.
    loadScreenConfiguration();
    // With the frame registered as its own window listener, closing the window goes through
    // windowClosing, which saves the configuration and exits.
    addWindowListener(this);
    
    //Open the window in a separate thread, retry if it does not open in time
    final boolean[] opened = {false};
    // setVisible runs on a helper thread that is joined for at most 2 seconds, and the one-element
    // array lets the lambda report success. Three attempts, about 6 seconds in all, are made
    // before the process exits with code 1. A helper still blocked from an earlier attempt keeps
    // running while the next attempt starts.
    for (int i=0; i < 3; i++)
    {
      if (i > 0)
        System.out.println("... next try");
      
      Thread tt = new Thread(() ->{setVisible(true);opened[0] = true;});
      tt.start();
      try
      {
        tt.join(2000);
      }
      catch (InterruptedException e)
      {
      }
      
      if (opened[0])
        break;
      
      System.out.println("Start window does not open after 2s...");
    }
    
    if (!opened[0])
    {
      System.out.println("Start window does not open after some tries; stopping...");
      System.exit(1);
    }
    
    // The toast dialog is created only after the frame is visible.
    toastDialog = new ToastDialog(this);
    
    // The startup dialog is built on its own thread, so the constructor goes on without waiting
    // for it.
    new Thread(() -> new StartupDialog(this)).start();
    
  //Paint the first state

    updateScene();

    // One tick is applied before the loop starts, whether or not any controller runs. From then on
    // the world only advances while a controller is running.
    simulation.tick(SIMULATION_TICK_DELTA);
    
  //Run the simulation in its own thread
    new Thread(new Runnable()
        { public void run() 
          {
            // The loop never ends, and the process stops only through System.exit. Each pass
            // sleeps one tick of simulated time through PlatformTime, whose ratio main sets from
            // -simtime. It then ticks only if some controller isRunning, so the world stays frozen
            // while every controller is idle, paused or stopped.
            while (true)
            {
              PlatformTime.sleepSim(SIMULATION_TICK_DELTA);
              
            //Check whether any controller is running
              
              boolean anyRunning = false;
              for (int i=0; i < environment.countRobots(); i++)
                if (controllerInstance[i].isRunning())
                {
                  anyRunning = true;
                  break;
                }
              simulationRunning = anyRunning;

            //Tick the simulation

              if (anyRunning)
              {
                // A tick reports failure through TickState.exception rather than by throwing. The
                // exception is logged to Syslog and to standard error, and the loop carries on.
                TickState s = simulation.tick(SIMULATION_TICK_DELTA);
                if (s.exception != null)
                {
                  Syslog.println("SIM> " + s.exception);
                  Syslog.printStackTrace(s.exception);
                  s.exception.printStackTrace();
                }
              }

            // The scene is redrawn on every pass, even when idle, so resets and render-flag
            // changes become visible. updateScene may still skip the frame when -renderms is set.
            updateScene();

            }
          }
        }
      ).start();

  }//ArmBot()

  /**
   * Returns the robot controller object with the given instance number
   * @return the robot controller object #i
   */
  public static RobotController getRobotController(int i) {return controllerInstance[i];}
  
  /**
   * Returns the thread that runs robot controller #i
   */
  public Thread getRobotControllerThread(int i) {return controllerThread[i];}
  
  /**
   * The source of the event is compared by identity with each stored menu item. Exit calls
   * windowClosing(null), which does not use its argument.
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == startItem)
      performStart();
    else if (e.getSource() == pauseItem)
      performPause();
    else if (e.getSource() == stopItem)
      performStop();
    else if (e.getSource() == resetItem)
      performReset();
    else if (e.getSource() == exitItem)
      windowClosing(null);
    else if (e.getSource() == enterCommandsItem)
      simCommander.showCommander();
    else if (e.getSource() == debugOutItem)
      simDebugConsole.showConsole();
    else if (e.getSource() == map3DItem)
      map3D.showScreen();
    else if (e.getSource() == robotControllerStateItem)
      controllerStateConsole.showConsole();
    else if (e.getSource() == triggerConsoleItem)
      triggerConsole.showTriggerConsole();
  }//actionPerformed(ActionEvent)
  
  /**
   * Each check box sets or clears one bit of the static render_flags with |= or &= ~, leaving the
   * other bits alone, and the renderers read the new value on the next frame. In the JavaFX scene,
   * trigger areas belong to the fixed environment group. That toggle alone therefore also rebuilds
   * the whole scene through setSceneFX on the FX thread.
   */
  @Override
  public void itemStateChanged(ItemEvent e)
  {
    //flag 1: indicate moving servos
    if (e.getSource() == movingservosItem)
      if (movingservosItem.isSelected())
        render_flags |= RenderObj.FLAGS_MOVING_SERVO;
      else
        render_flags &= ~RenderObj.FLAGS_MOVING_SERVO;
    //flag 8: indicate servos at >=95% speed
    if (e.getSource() == fullspeedservosItem)
      if (fullspeedservosItem.isSelected())
        render_flags |= RenderObj.FLAGS_FULLSPEED_SERVO;
      else
        render_flags &= ~RenderObj.FLAGS_FULLSPEED_SERVO;
    //flag 4: show trigger areas
    if (e.getSource() == triggerareaItem)
    {
      if (triggerareaItem.isSelected())
        render_flags |= RenderObj.FLAGS_TRIGGER_AREAS;
      else
        render_flags &= ~RenderObj.FLAGS_TRIGGER_AREAS;
      if (render_fx)
        Platform.runLater(() -> {setSceneFX();});
    }
    
  }//itemStateChanged(ItemEvent e)
  
  
  /**
   * Builds the Execute, Windows and Render Flags menus. The frame itself listens to every item.
   */
  private void addMenus()
  {
    menubar = new JMenuBar();

    executeMenu = new JMenu("Execute");

    startItem = new JMenuItem("Start");
    pauseItem = new JMenuItem("Pause");
    stopItem = new JMenuItem("Stop");
    resetItem = new JMenuItem("Reset");
    exitItem = new JMenuItem("Exit");

    startItem.addActionListener(this);
    pauseItem.addActionListener(this);
    stopItem.addActionListener(this);
    resetItem.addActionListener(this);
    exitItem.addActionListener(this);

    // The initial enable states match an idle simulator, with only Start, Reset and Exit
    // available. performStart and its coordinating thread switch between this state and the
    // running one.
    startItem.setEnabled(true);
    pauseItem.setEnabled(false);
    stopItem.setEnabled(false);
    resetItem.setEnabled(true);
    exitItem.setEnabled(true);

    executeMenu.add(startItem);
    executeMenu.add(pauseItem);
    executeMenu.add(stopItem);
    executeMenu.add(resetItem);
    executeMenu.add(exitItem);

    // If loading an icon fails, the error is logged and the remaining items are left without
    // icons.
    try
    {
      startItem.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/start.png"))));
      pauseItem.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/pause.png"))));
      stopItem.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/stop.png"))));
      resetItem.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/reset.png"))));
      exitItem.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/close.png"))));
    }
    catch (Exception e)
    {
      Syslog.println("SIM> " + e);
    }
    
    windowsMenu = new JMenu("Windows");

    enterCommandsItem = new JMenuItem("Enter Commmands...");
    enterCommandsItem.addActionListener(this);
    debugOutItem = new JMenuItem("Debug Out...");
    debugOutItem.addActionListener(this);
    map3DItem = new JMenuItem("3D Map...");
    map3DItem.addActionListener(this);
    robotControllerStateItem = new JMenuItem("Robot Controller State...");
    robotControllerStateItem.setEnabled(true);
    robotControllerStateItem.addActionListener(this);
    triggerConsoleItem = new JMenuItem("Trigger Console...");
    triggerConsoleItem.setEnabled(true);
    triggerConsoleItem.addActionListener(this);
    windowsMenu.add(enterCommandsItem);
    windowsMenu.add(debugOutItem);
    windowsMenu.add(map3DItem);
    windowsMenu.add(robotControllerStateItem);
    windowsMenu.add(triggerConsoleItem);

    renderMenu = new JMenu("Render Flags");

    movingservosItem = new JCheckBoxMenuItem("Show Moving Servos");
    movingservosItem.addItemListener(this);
    // The check boxes start from the flags main derived from -renderflags. The item listener is
    // already attached, so a setSelected that changes the state calls itemStateChanged. That call
    // only re-applies the same bit, and for trigger areas under JavaFX it also schedules a scene
    // rebuild.
    movingservosItem.setSelected((render_flags & RenderObj.FLAGS_MOVING_SERVO) > 0);
    renderMenu.add(movingservosItem);

    fullspeedservosItem = new JCheckBoxMenuItem("Show Servos at >=95% Speed");
    fullspeedservosItem.addItemListener(this);
    fullspeedservosItem.setSelected((render_flags & RenderObj.FLAGS_FULLSPEED_SERVO) > 0);
    renderMenu.add(fullspeedservosItem);

    triggerareaItem = new JCheckBoxMenuItem("Show Trigger Areas");
    triggerareaItem.addItemListener(this);
    triggerareaItem.setSelected((render_flags & RenderObj.FLAGS_TRIGGER_AREAS) > 0);
    renderMenu.add(triggerareaItem);
    menubar.add(executeMenu);
    menubar.add(windowsMenu);
    menubar.add(renderMenu);

    setJMenuBar(menubar);
  }

  @Override
  public void windowDeactivated(WindowEvent e)
  {
  }

  @Override
  public void windowActivated(WindowEvent e)
  {
  }

  @Override
  public void windowIconified(WindowEvent e)
  {
  }

  @Override
  public void windowDeiconified(WindowEvent e)
  {
  }

  /**
   * Saves the geometry first, then removes the default uncaught-exception handler installed by
   * createThreadProblemDetection, and exits with status 0.
   */
  @Override
  public void windowClosing(WindowEvent e)
  {
    saveScreenConfiguration();
    Thread.setDefaultUncaughtExceptionHandler(null);
    Syslog.println("SIM> bye bye...");
    System.exit(0);
  }

  @Override
  public void windowOpened(WindowEvent e)
  {
  }

  @Override
  public void windowClosed(WindowEvent e)
  {
  }
  
  /**
   * Reads the file in exactly the order saveScreenConfiguration writes it. First come the frame's
   * size and location; then, for the commander, the debug console and Map3D, a visibility flag
   * plus x, y, width and height. Map3D adds its display flags, pixel size and two name sets, and
   * the controller state and trigger consoles follow in the same form. Each section has its own
   * try, so a failure gives that section its defaults while later sections still read. If the file
   * cannot be opened, stream stays null, every later read throws, and every window gets its
   * defaults.
   */
  private void loadScreenConfiguration()
  {
    ObjectInputStream stream = null;
    try
    {
      stream = new ObjectInputStream(new FileInputStream(new File(SCREENCONFIGFILE)));
      screen_width = stream.readInt();
      screen_height = stream.readInt();
      screen_x = stream.readInt();
      screen_y = stream.readInt();
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Error reading Screen Configuration (using default) " + e.toString());
      // The default main frame is 1000 by 700 at the screen origin.
      screen_width = 1000;
      screen_height = 700;
      screen_x = 0;
      screen_y = 0;
    }
    try
    {
      boolean visible = stream.readBoolean();
      int x = stream.readInt();
      int y = stream.readInt();
      int width = stream.readInt();
      int height = stream.readInt();
      simCommander.setScreenConfiguration(x, y, width, height);
      if (visible)
        simCommander.showCommander();
      else
        simCommander.hideCommander();
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Error reading Commander Screen Configuration (using default)");
      simCommander.setScreenConfiguration(30, 30, 300, 300);
      simCommander.hideCommander();
    }
    try
    {
      boolean visible = stream.readBoolean();
      int x = stream.readInt();
      int y = stream.readInt();
      int width = stream.readInt();
      int height = stream.readInt();
      simDebugConsole.setScreenConfiguration(x, y, width, height);
      if (visible)
        simDebugConsole.showConsole();
      else
        simDebugConsole.hideConsole();
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Error reading Debug Console Screen Configuration (using default)");
      simDebugConsole.setScreenConfiguration(30, 30, 300, 300);
      simDebugConsole.hideConsole();
    }
    try
    {
      boolean visible = stream.readBoolean();
      int x = stream.readInt();
      int y = stream.readInt();
      int width = stream.readInt();
      int height = stream.readInt();
      // These Map3DCanvas display options are static and shared. They are set before
      // setScreenConfiguration and showScreen are called.
      Map3DCanvas.showBottom = stream.readBoolean();
      Map3DCanvas.showEnvironment = stream.readBoolean();
      Map3DCanvas.showRobot = stream.readBoolean();
      Map3DCanvas.pixSize = stream.readInt();
      map3D.setScreenConfiguration(x, y, width, height);
      if (visible)
        map3D.showScreen();
      else
        map3D.hideScreen();
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Error reading Map 3D Screen Configuration (using default)");
      map3D.setScreenConfiguration(60, 60, 300, 300);
      map3D.hideScreen();
    }
    try
    {
      // The disabled-overlay set is stored as a count followed by that many UTF strings. If
      // reading fails, no set is passed on and Map3D keeps whatever it already holds; the
      // disabled-robot set below works the same way.
      int size = stream.readInt();
      HashSet<String> overlayDisabled = new HashSet<>();
      for (int i=0; i < size; i++)
        overlayDisabled.add(stream.readUTF());
      map3D.setOverlayDisabled(overlayDisabled);
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Error reading Debug Screen Configuration 3D (disabled overlays) (using default)");
    }
    try
    {
      int size = stream.readInt();
      HashSet<String> robotDisabled = new HashSet<>();
      for (int i=0; i < size; i++)
        robotDisabled.add(stream.readUTF());
      map3D.setRobotDisabled(robotDisabled);
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Error reading Debug Screen Configuration 3D (disabled robots) (using default)");
    }
    try
    {
      boolean visible = stream.readBoolean();
      int x = stream.readInt();
      int y = stream.readInt();
      int width = stream.readInt();
      int height = stream.readInt();
      controllerStateConsole.setScreenConfiguration(x, y, width, height);
      if (visible)
        controllerStateConsole.showConsole();
      else
        controllerStateConsole.hideConsole();
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Error reading Robot Controller State Screen Configuration (using default)");
      controllerStateConsole.setScreenConfiguration(30, 30, 300, 300);
      controllerStateConsole.hideConsole();
    }
    try
    {
      boolean visible = stream.readBoolean();
      int x = stream.readInt();
      int y = stream.readInt();
      int width = stream.readInt();
      int height = stream.readInt();
      triggerConsole.setScreenConfiguration(x, y, width, height);
      if (visible)
        triggerConsole.showTriggerConsole();
      else
        triggerConsole.hideTriggerConsole();
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Error reading Trigger Console Screen Configuration (using default)");
      triggerConsole.setScreenConfiguration(30, 30, 300, 300);
      triggerConsole.hideTriggerConsole();
    }
    
    // The frame geometry is applied only after all sections have been read, using either the
    // stored values or the defaults.
    setSize(screen_width, screen_height);
    setLocation(screen_x, screen_y);
    
    // close is wrapped in its own try because stream is null when the file could not be opened.
    try {stream.close();} catch (Exception e) {}

  }//loadScreenConfiguration()

  
  /**
   * Writes the same sequence loadScreenConfiguration reads, so any field added here must be read
   * at the same position there. Any failure, for example an unwritable working directory, is only
   * logged, so closing the window still exits.
   */
  private void saveScreenConfiguration()
  {
    try
    {
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(SCREENCONFIGFILE)));

      Dimension size = getSize();
      oos.writeInt(size.width);
      oos.writeInt(size.height);
      
      Point location = getLocation();
      oos.writeInt(location.x);
      oos.writeInt(location.y);
      
      boolean visible = simCommander.isShowing();
      oos.writeBoolean(visible);
      // getScreenConfiguration returns x, y, width and height in the order setScreenConfiguration
      // takes them back when loading.
      int[] xywh = simCommander.getScreenConfiguration();
      oos.writeInt(xywh[0]);
      oos.writeInt(xywh[1]);
      oos.writeInt(xywh[2]);
      oos.writeInt(xywh[3]);
      
      visible = simDebugConsole.isShowing();
      oos.writeBoolean(visible);
      xywh = simDebugConsole.getScreenConfiguration();
      oos.writeInt(xywh[0]);
      oos.writeInt(xywh[1]);
      oos.writeInt(xywh[2]);
      oos.writeInt(xywh[3]);

      visible = map3D.isShowing();
      oos.writeBoolean(visible);
      xywh = map3D.getScreenConfiguration();
      oos.writeInt(xywh[0]);
      oos.writeInt(xywh[1]);
      oos.writeInt(xywh[2]);
      oos.writeInt(xywh[3]);
      oos.writeBoolean(Map3DCanvas.showBottom);
      oos.writeBoolean(Map3DCanvas.showEnvironment);
      oos.writeBoolean(Map3DCanvas.showRobot);
      oos.writeInt(Map3DCanvas.pixSize);
      // Each set is written as its size followed by one UTF string per name. The order in which a
      // HashSet is iterated varies, which does not matter because the names are read back into a
      // set.
      HashSet<String> overlayDisabled = map3D.getOverlayDisabled();
      oos.writeInt(overlayDisabled.size());
      for (String name : overlayDisabled)
        oos.writeUTF(name);
      HashSet<String> robotDisabled = map3D.getRobotDisabled();
      oos.writeInt(robotDisabled.size());
      for (String name : robotDisabled)
        oos.writeUTF(name);

      visible = controllerStateConsole.isShowing();
      oos.writeBoolean(visible);
      xywh = controllerStateConsole.getScreenConfiguration();
      oos.writeInt(xywh[0]);
      oos.writeInt(xywh[1]);
      oos.writeInt(xywh[2]);
      oos.writeInt(xywh[3]);

      visible = triggerConsole.isShowing();
      oos.writeBoolean(visible);
      xywh = triggerConsole.getScreenConfiguration();
      oos.writeInt(xywh[0]);
      oos.writeInt(xywh[1]);
      oos.writeInt(xywh[2]);
      oos.writeInt(xywh[3]);

      oos.flush();
      oos.close();
    }
    catch (Exception e)
    {
      Syslog.println("SIM> Cannot save screen configurtion (" + e.toString() + ")");
    }
    
  }//saveScreenConfiguration()
  
  /**
   * Installs a default handler for uncaught exceptions and optionally logs the
   * stacks of all threads to a file once per second.
   */
  private static void createThreadProblemDetection(boolean showSimThreads)
  {
  //Save uncaught exception

    Thread.setDefaultUncaughtExceptionHandler((t,e0) ->
    {
      // The handler writes the stack trace to a file named by Setup.createOutFileName and also
      // prints it between banner lines on standard output. A failure to write the file is ignored
      // so that the console report still appears.
      try
      {
        PrintWriter pw = new PrintWriter(Setup.createOutFileName("uncaught"));
        e0.printStackTrace(pw);
        pw.close();
      }
      catch (Exception e1)
      {
      }
      
      System.out.println("**********************************************");
      System.out.println("");
      System.out.println("UNCAUGHT EXCEPTION!");
      e0.printStackTrace();
      System.out.println("");
      System.out.println("**********************************************");
    });
    
  //Periodically log the thread stacks

    if (showSimThreads)
    {
      try
      {
        // A single PrintWriter is opened once and used only by the looper thread. That thread
        // appends a snapshot every real second through sleepOrg for the rest of the process,
        // flushing after each one.
        PrintWriter pw = new PrintWriter(Setup.createOutFileName("simthreads"));
        new Thread(() ->
        {
          while (true)
          {
            PlatformTime.sleepOrg(1000);
            // Each thread's stack is condensed by meaningfulStack, and threads for which it
            // returns null are skipped. The rest are split into waiting and running groups and
            // sorted, so threads with the same entry point end up next to each other.
            Map<Thread,StackTraceElement[]> stackPerThread = Thread.getAllStackTraces();
            ArrayList<String> waits = new ArrayList<>();
            ArrayList<String> nowaits = new ArrayList<>();
            for (StackTraceElement[] ste : stackPerThread.values())
            {
              String e = meaningfulStack(ste);
              if (e == null)
                continue;
              if (e.contains("<wait>"))
                waits.add(e);
              else
                nowaits.add(e);
            }
            Collections.sort(waits);
            Collections.sort(nowaits);
            pw.println("");
            pw.println("WAITING THREADS ----------------------");
            for (String e : waits)
              pw.println(e);
            pw.println("");
            pw.println("RUNNING THREADS ----------------------");
            for (String e : nowaits)
              pw.println(e);
            pw.flush();
          }
        }).start();
      }
      catch (Exception e)
      {
        // If the thread log file cannot be created, only a message is printed, and the
        // uncaught-exception handler installed above stays in place.
        System.out.println("Cannot establish simthreads looper: " + e);
      }
    }
    
    
  }//createThreadProblemDetection()

  /**
   * Returns a one-line description of a thread's stack, or null for system and sleeping threads
   */
  private static String meaningfulStack(StackTraceElement[] ste)
  {
    if (ste.length == 0)
      return null;
    // ste[0] is the innermost frame and the last element is the thread's entry point, so top
    // starts at the entry. A java.lang.Thread.run frame there is skipped, so the check and the
    // text below start at the code the thread was started with.
    int top = ste.length - 1;
    if (ste[top].getClassName().equals("java.lang.Thread") && ste[top].getMethodName().equals("run"))
    {
      top--;
      if (top < 0)
        return null;
    }
    // Threads whose entry frame belongs to the reference handling, AWT, Swing, Java2D, sound,
    // JavaFX or glass classes, or to a ThreadPoolExecutor worker, are left out.
    String c = ste[top].getClassName();
    if (c.startsWith("java.lang.ref.Finalizer"))
      return null;
    if (c.startsWith("java.lang.ref.Reference"))
      return null;
    if (c.startsWith("sun.awt."))
      return null;
    if (c.startsWith("java.awt."))
      return null;
    if (c.startsWith("javax.swing."))
      return null;
    if (c.startsWith("com.sun.media.sound"))
      return null;
    if (c.startsWith("com.sun.javafx"))
      return null;
    if (c.startsWith("sun.java2d."))
      return null;
    if (c.startsWith("com.sun.glass"))
      return null;
    if (c.startsWith("java.util.concurrent.ThreadPoolExecutor"))
      return null;
    StringBuffer sb = new StringBuffer();
    for (int i=top; i >=0 ; i--)
    {
      StackTraceElement e = ste[i];
      String cn = e.getClassName();
      String mn = e.getMethodName();
      if (cn.equals("java.lang.Thread"))
      {
        if (mn.equals("sleep"))
          return null;
      }
      else if (cn.equals("java.lang.Object") && mn.equals("wait"))
      {
        sb.append("<wait> ");
        break;
      }
      int ln = e.getLineNumber();
      String lns = "";
      if (ln >= 0)
        lns = "[" + ln + "]";
      
      sb.append(e.getClassName() + "#" + e.getMethodName() + lns + " ");
    }
    return sb.toString();
  }//meaningfulStack(StackTraceElement[])

  
  
  /**
   * Rebuilds the whole JavaFX scene. It creates a new root holding a white point light and a grey
   * ambient light, a fixed group built from the environment with the current render_flags, and a
   * perspective camera. The constructor and the trigger-area toggle both call it.
   * sceneMovingObjects is not added here but by the next updateSceneFX.
   */
  private void setSceneFX()
  {
  //Build the scene root with lights
  
    sceneRoot = new Group();  
  
    pointLight = new PointLight();
    pointLight.setColor(javafx.scene.paint.Color.WHITE);
    pointLight.setTranslateX(-10000);
    pointLight.setTranslateY(-6000);
    pointLight.setTranslateZ(-3000);

    AmbientLight ambientLight = new AmbientLight();
    ambientLight.setColor(javafx.scene.paint.Color.rgb(100,100, 100));

    sceneRoot.getChildren().add(ambientLight);
    sceneRoot.getChildren().add(pointLight);

    //build and add environment
    sceneFixObjects = new Group();
    RenderObjFX.addEnvironment(sceneFixObjects, environment, render_flags);
    sceneRoot.getChildren().add(sceneFixObjects);

  //Add perspective camera

    Scene scene = new Scene(sceneRoot, screen_width, screen_height, true, SceneAntialiasing.BALANCED);
    // Because setVerticalFieldOfView is false, the 45-degree angle applies horizontally. Geometry
    // nearer than 0.1 or farther than 2000 scene units is clipped.
    PerspectiveCamera camera = new PerspectiveCamera(true);
    camera.setVerticalFieldOfView(false);
    camera.setFieldOfView(45);

    camera.setNearClip(0.1);
    camera.setFarClip(2000.0);
    camera.setDepthTest(DepthTest.ENABLE);
    scene.setCamera(camera);
    // The camera is also passed to camCanvasFX. The scene is attached inside Platform.runLater,
    // which runs the attachment on the JavaFX application thread.
    camCanvasFX.setCamera(camera);
    Platform.runLater(() -> {camCanvasFX.setScene(scene);});
    
  }//setSceneFX()
  
  /**
   * Throttles drawing when -renderms gave a non-negative interval. With render_ms 200 and the last
   * frame at 10000, a call at 10150 returns early, while one at 10210 draws and records 10210. The
   * first frame always draws because lastRenderMillis starts at -1, and the times compared are
   * real time from currentTimeMillisOrg.
   */
  private void updateScene()
  {
    long currentTimeMillis = PlatformTime.currentTimeMillisOrg();
    if (render_ms >= 0)
    {
      if ((lastRenderMillis > 0) && (currentTimeMillis - lastRenderMillis < render_ms))
        return;
      lastRenderMillis = currentTimeMillis;
    }

    if (render_fx)
      updateSceneFX(currentTimeMillis);
    else
      updateSceneNative(currentTimeMillis);
    
  }//updateScene()

  /**
   * The camera focus follows robot 0 and is set on the calling thread. The moving objects are
   * rebuilt inside Platform.runLater: a fresh group holding all robot bodies, balls, cuboids,
   * conveyor ripples and debug markers replaces the previous one by one remove and one add. The
   * fixed environment group is never rebuilt per frame.
   */
  private void updateSceneFX(long currentTimeMillis)
  {
    double [] pos = body[0].getPositionWorld();
    camCanvasFX.setFocusPos(pos[0], pos[1], pos[2]);

    Platform.runLater(new Runnable()
      { public void run() 
        {
          // The old group is read before the field is overwritten so it can be removed from the
          // root afterwards. On the first run it is null and nothing is removed.
          Group sceneMovingObjectsOld = sceneMovingObjects;
          
          sceneMovingObjects = new Group();
          for (int i=0; i < environment.countRobots(); i++)
            RenderObjFX.recursivelyAddScene(sceneMovingObjects, body[i], render_flags, robotColorColFX);
          RenderObjFX.addBalls(sceneMovingObjects, environment);
          RenderObjFX.addCuboids(sceneMovingObjects, environment);
          RenderObjFX.addConveyorRipples(sceneMovingObjects, environment, currentTimeMillis);
          if (debugRenderPos != null)
            for (double[] pp : debugRenderPos)
              RenderObjFX.addDebugPos(sceneMovingObjects, pp);
          if (debugRenderVec != null)
            for (double[] vv : debugRenderVec)
              RenderObjFX.addDebugVec(sceneMovingObjects, vv);
          sceneRoot.getChildren().remove(sceneMovingObjectsOld);
          sceneRoot.getChildren().add(sceneMovingObjects);
        }
      });
  }//updateSceneFX

  /**
   * The native path rebuilds everything, environment included, into a new list on the calling
   * thread. It then hands the list and robot 0's position to the Swing event thread for setScene,
   * focus and repaint. Since the list is new on each frame, the calling thread never adds to a
   * list the canvas has already received.
   */
  private void updateSceneNative(long currentTimeMillis)
  {
    //build and add environment

    ArrayList scene = new ArrayList();
    RenderObj.addEnvironment(scene, environment, currentTimeMillis, render_flags);
    for (int i=0; i < environment.countRobots(); i++)
      RenderObj.recursivelyAddScene(scene, body[i], render_flags, robotColorCol);
    if (debugRenderPos != null)
      for (double[] p : debugRenderPos)
        RenderObj.addDebugPos(scene, p);
    if (debugRenderVec != null)
      for (double[] v : debugRenderVec)
        RenderObj.addDebugVec(scene, v);
    RenderObj.addShaddow(scene, 0.3, 0.5, 0);
    double [] pos = body[0].getPositionWorld();
    SwingUtilities.invokeLater(new Runnable()
      { public void run() 
        {
          camCanvas.setScene(scene);
          camCanvas.setFocusPos(pos[0], pos[1], pos[2]);
          camCanvas.repaint();
      }
    });
  }//updateSceneNative


  /**
   * Disables Start and Reset, enables Pause and Stop, and prepares one thread per robot. Each
   * thread logs to the debug console, sets the run state and calls run(). It then records whether
   * run() returned or threw. A run() that returns within 200 real milliseconds triggers an extra
   * warning.
   */
  public void performStart()
  {
    startItem.setEnabled(false);
    pauseItem.setEnabled(true);
    stopItem.setEnabled(true);
    resetItem.setEnabled(false);

    for (int i=0; i < environment.countRobots(); i++)
    {
      final int controllerNr = i;
      controllerThread[i] = new Thread( () ->
      {
        try
        {
          simDebugConsole.println("========================= CONTROLLER-START =========================");
          simDebugConsole.println("**** Start controller #" + controllerNr + " " + controllerInstance[controllerNr].getClass().getName());
          long currentTimeMillis = PlatformTime.currentTimeMillisOrg();
          controllerInstance[controllerNr].setStateRun();
          controllerInstance[controllerNr].run();
          long endTimeMillis = PlatformTime.currentTimeMillisOrg();
          simDebugConsole.println("**** Controller #" + controllerNr + " " + controllerInstance[controllerNr].getClass().getName() + " terminated normally");
          if (endTimeMillis - currentTimeMillis < 200)
            simDebugConsole.println("**** CAUTION: The execution terminated IMMEDIATELY - it is not very likely, the run() method performed any useful controlling");
        }
        catch (Exception e)
        {
          simDebugConsole.println("**** Controller #" + controllerNr + " " + controllerInstance[controllerNr].getClass().getName() + " terminated with exception");
          simDebugConsole.printStackTrace(e);
        }
        // After a wait of 100 real milliseconds, the controller's state decides the next call. A
        // controller in the paused state, as set by performPause, gets pause(); every other
        // controller gets the stop state and stop(). An exception from either call is logged to
        // the debug console.
        PlatformTime.sleepOrg(100);
        if (controllerInstance[controllerNr].isPaused())
          try
          {
            controllerInstance[controllerNr].pause();
            simDebugConsole.println("**** Successfully executed 'pause' by controller #" + controllerNr + " " + controllerInstance[controllerNr].getClass().getName());
          }
          catch (Exception e)
          {
            simDebugConsole.println("**** Controller #" + controllerNr + " " + controllerInstance[controllerNr].getClass().getName() + " executed 'pause' with exception");
            simDebugConsole.printStackTrace(e);
          }
        else
          try
          {
            controllerInstance[controllerNr].setStateStop();
            controllerInstance[controllerNr].stop();
            simDebugConsole.println("**** Successfully executed 'stop' by controller #" + controllerNr + " " + controllerInstance[controllerNr].getClass().getName());
          }
          catch (Exception e)
          {
            simDebugConsole.println("**** Controller #" + controllerNr + " " + controllerInstance[controllerNr].getClass().getName() + " executed 'stop' with exception");
            simDebugConsole.printStackTrace(e);
          }
        PlatformTime.sleepOrg(1);
      });//controllerThread = new Thread()
    }//for (int i=0; i < environment.countRobots(); i++)

    // A coordinating thread starts every controller thread and then joins them in index order. It
    // restores the idle menu state only after all of them have finished, and performStart itself
    // returns at once.
    new Thread(() ->
    {
      for (int i=0; i < environment.countRobots(); i++)
        controllerThread[i].start();

      for (int i=0; i < environment.countRobots(); i++)
        try { controllerThread[i].join(); } catch (InterruptedException e1) {}

      startItem.setEnabled(true);
      pauseItem.setEnabled(false);
      stopItem.setEnabled(false);
      resetItem.setEnabled(true);
    }).start();
  }//performStart()

  /**
   * Sets the paused state on every controller and interrupts its thread if one exists. Once run()
   * returns, that thread's tail calls pause() rather than stop(). Pause and Stop are disabled
   * here, and Start stays disabled until the coordinating thread has seen every thread end.
   */
  public void performPause()
  {
    pauseItem.setEnabled(false);
    stopItem.setEnabled(false);

    for (int i=0; i < environment.countRobots(); i++)
      try
      {
        controllerInstance[i].setStatePause();
        if(controllerThread[i] != null)
          controllerThread[i].interrupt();
        
        simDebugConsole.println("**** Successfully executed 'pause' by controller #" + i + " " + controllerInstance[i].getClass().getName());
      }
      catch (Exception e)
      {
        simDebugConsole.println("**** Controller #" + i + " " + controllerInstance[i].getClass().getName() + " executed 'pause' with exception");
        simDebugConsole.printStackTrace(e);
      }

  }//performPause()

  
  /**
   * Works like pause but sets the stop state. Only the request is sent here; stop() itself is
   * called later by the controller's own thread.
   */
  public void performStop()
  {
    pauseItem.setEnabled(false);
    stopItem.setEnabled(false);

    for (int i=0; i < environment.countRobots(); i++)
    {
      controllerInstance[i].setStateStop();
      if(controllerThread[i] != null)
        controllerThread[i].interrupt();
      simDebugConsole.println("**** Send 'stop' to controller #" + i + " " + controllerInstance[i].getClass().getName());
    }
  }//performStop()

  
  /**
   * Puts the robots back at their start poses and resets balls, cuboids and conveyors. A
   * controller that is still running is only given the stop state and interrupted, leaving stop()
   * to its own thread. An idle controller has stop() called directly on the calling thread.
   */
  public void performReset()
  {
    resetRobotPosition();
    environment.resetAllBalls();
    environment.resetAllCuboids();
    environment.resetAllConveyors();
    
    for (int i=0; i < environment.countRobots(); i++)
    {
      if(controllerInstance[i].isRunning())
      {
        controllerInstance[i].setStateStop();
        if(controllerThread[i] != null)
          controllerThread[i].interrupt();
        simDebugConsole.println("**** Send 'stop' to controller #" + i + " " + controllerInstance[i].getClass().getName());
      }
      else
      {
        try
        {
          controllerInstance[i].stop();
          simDebugConsole.println("**** Successfully executed 'stop' by controller #" + i + " " + controllerInstance[i].getClass().getName());
        }
        catch (Exception e)
        {
          simDebugConsole.println("**** Controller #" + i + " " + controllerInstance[i].getClass().getName() + " executed 'stop' with exception");
          simDebugConsole.printStackTrace(e);
        }
      }
    }
    
  }//performReset()
  
  /**
   * Sets each robot's world pose from its initialRobotPose entry, read as x, y and heading in
   * degrees, with z fixed at 0, then resets the servo angles and motor lengths. The recursive
   * world-transform update comes last, so the child parts are placed from the new base pose and
   * the default joint values.
   */
  private void resetRobotPosition()
  {
    for (int i=0; i < environment.countRobots(); i++)
    {
      double p0 = environment.initialRobotPose[i][0];
      double p1 = environment.initialRobotPose[i][1];
      double p2 = environment.initialRobotPose[i][2];
      double [] p = new double[]{p0,p1,0};
      // The heading in radians. Example: a heading of 90
      // gives pi/2, with sine 1 and cosine 0.
      double heading = p2*Math.PI/180.0;
      // rotationMatrix3DZ takes the sine first and the cosine second.
      double [][] rotm = Matrix.rotationMatrix3DZ(Math.sin(heading), Math.cos(heading));
      body[i].setRotoTranslationWorld(RotoTranslation.create(rotm, p));
      body[i].recursivelySetDefaultServoAngles();
      body[i].recursivelySetDefaultMotorLengths();
      body[i].recursivelySetRotoTranslationWorld();
    }
  }
  
  /**
   * The JVM entry point. Parses the command line and creates the simulator.
   * @param args the command line arguments
   */
  public static void main(String[] args)
  {
    // argState is the parser state. At 0 an option is expected; each option that takes a value
    // sets its own code, and the next argument is consumed as that value by the switch below. nums
    // and argnum carry the robot numbers parsed from the option name over to that step.
    int argState = 0;
    int render = -1;
    String rFlagsStr = null;
    // Ten slots each, for robot numbers 0 to 9. The constructor only reads the first
    // environment.countRobots() entries.
    String[] manipulatorClasses = new String[10];
    String[] gripperClasses = new String[10];
    String[] controllerClasses = new String[10];
    String[] controllerConfigs = new String[10];
    String[] robotInit = new String[10];
    
    String tpClassName = null;
    int tpInstanceNr = -1;
    String tpConfig = null;
    // A value of -1 marks an option that was not given; the defaults are applied after parsing.
    int ikMethod = -1;
    int argnum = -1;
    int nums = -1;
    boolean simThreads = false;
    boolean logState = false;
    boolean logDebug = false;
    boolean logSys = false;
    int logAll = 0;
    String logNames = null;
    String logDir = null;
    int simTimeRatio = -1;
    String skillsStr = null;
    
    
    // Help is recognised only as the first argument. It prints the option list and exits with
    // status 1.
    if ((args.length > 0) && (args[0].equals("-?") || args[0].equals("-h") || args[0].equals("-help")))
    {
      System.out.println("ArmBot - the ArmBot simulator by M. Sample");
      System.out.println("");
      System.out.println(" *** Environment & Robot Controller");
      System.out.println("  -e <environment>: text file that defines the environment");
      System.out.println("  -c <controller>:");
      System.out.println("  -c<nrs> <controller>: class name of the robot controller that controls the Robot");
      System.out.println("  -man <manipulator>:");
      System.out.println("  -man<nrs> <manipulator>: class name of the manipulator model");
      System.out.println("  -gri <gripper>:");
      System.out.println("  -gri<nrs> <gripper>: class name of the gripper model");
      System.out.println("  -tp <instnr>:<class>: instnr and class name for a trigger processor");
      System.out.println("  -tpcfg <processor-config>:");
      System.out.println("  -ik <method>: the inverse kinematics method, one of");
      System.out.println("        pref: preferred method, defined by the manipulator");
      System.out.println("        closed: closed solution, not supported by all manipulators");
      System.out.println("        down: downhill optimization");
      System.out.println("        jac: Jacobian matrix approach");
      System.out.println("  -cfg <controller-config>:");
      System.out.println("  -cfg<nr> <controller-config>: pass a configuration string to the robot controller");
      System.out.println("  -robot <pose string>:");
      System.out.println("  -robot<nr> <pose string>: pass a string as definition for the start pose");
      System.out.println(" where <nr>: a single robot instance number 0...9");
      System.out.println("       <nrs>: a robot instance number range (n, n-n, nn...)");
      System.out.println("");
      System.out.println(" *** Logging");
      System.out.println("  -logdir <dir>: directory for log files (. default)");
      System.out.println("  -logstate: periodically log the robot controller's state to file");
      System.out.println("  -logdebug: log debug out to file");
      System.out.println("  -logsys: log syslog to file");
      System.out.println("  -logall: log all what is possible");
      System.out.println("  -simst: log sim stack traces");
      System.out.println("  -lognames <str>: add this string to all log file names");
      System.out.println("");
      System.out.println(" *** Rendering");
      System.out.println("  -render <render>: set renderer to native, fx (JavaFX)");
      System.out.println("  -renderms <ms>: set the render update cycle to <ms>");
      System.out.println("  -renderflags <flags>: set string of flags (T or F) in the ordering");
      System.out.println("      - indicate moving servos");
      System.out.println("      - indicate servos at >=95% speed");
      System.out.println("      - show trigger areas");
      System.out.println("");
      System.out.println(" *** Customize Simulation");
      System.out.println("  -simtime <ratio>: the amount of real milliseconds for simulated ");
      System.out.println("      100 milliseconds (e.g 50 speeds up simulation by factor 2)");
      System.out.println("");
      System.out.println(" *** Skills");
      System.out.println("  -skills: list of skill, contains +/-token,+/-token,... (e.g. '+mandirkin,-maninvkin')");
      System.out.println("      where token is:");
      Skills.dumpHelp(8);
      System.exit(1);
    }
    for (int i=0; i < args.length; i++)
    {
      // Option names are matched in lower case, but values are taken from args[i] unchanged. Each
      // option first checks argState, so an option where a value is expected, as in -e -render,
      // stops with an error. A value that spells an option name therefore cannot be passed.
      String arg = args[i].toLowerCase();
      if (arg.equals("-simst"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        simThreads = true;
      }
      else if (arg.equals("-logstate"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        logState = true;
      }
      else if (arg.equals("-logdebug"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        logDebug = true;
      }
      else if (arg.equals("-logsys"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        logSys = true;
      }
      else if (arg.equals("-logall"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        // -logall only records the request. After parsing it turns on the state, debug, syslog and
        // thread-stack logging together.
        logAll = 1;
      }
      else if (arg.equals("-lognames"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 21;
      }
      else if (arg.equals("-logdir"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 34;
      }
       else if (arg.equals("-e"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 1;
      }
      else if (arg.equals("-render"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 2;
      }
      else if (arg.equals("-renderflags"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 3;
      }
      else if (arg.equals("-c") || (arg.startsWith("-c") && Character.isDigit(arg.charAt(arg.length()-1))))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        // parseNrs starts reading after the two characters of -c. -c alone selects robots 0 to 9,
        // -c2 selects robot 2, -c1-3 robots 1 to 3, and -c02 robots 0 and 2.
        nums = parseNrs(2, arg);
        argState = 5;
      }
      else if (arg.equals("-cfg") || (arg.startsWith("-cfg") && Character.isDigit(arg.charAt(arg.length()-1))))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        // -cfg and -robot accept at most one digit after the name, naming one robot. Without a
        // digit they address robot 0.
        argnum = parseNr(4, arg);
        argState = 6;
      }
      else if (arg.equals("-robot") || (arg.startsWith("-robot") && Character.isDigit(arg.charAt(arg.length()-1))))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argnum = parseNr(6, arg);
        argState = 19;
      }
      else if (arg.equals("-renderms"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 27;
      }
      else if (arg.equals("-simtime"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 28;
      }
      else if (arg.equals("-man") || (arg.startsWith("-man") && Character.isDigit(arg.charAt(arg.length()-1))))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        // For -man and -gri, parseNrs starts after the four characters of the option name, using
        // the same number forms as -c.
        nums = parseNrs(4, arg);
        argState = 29;
      }
      else if (arg.equals("-gri") || (arg.startsWith("-gri") && Character.isDigit(arg.charAt(arg.length()-1))))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        nums = parseNrs(4, arg);
        argState = 30;
      }
      else if (arg.equals("-ik"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 31;
      }
      else if (arg.equals("-tp"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 32;
      }
      else if (arg.equals("-tpcfg"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (second was " + arg + ")");
          System.exit(1);
        }
        argState = 33;
      }
      else if (arg.equals("-skills"))
      {
        if (argState != 0)
        {
          System.out.println("Two options without argument (optNr=" + argState + ",opt=" + arg + ")");
          System.exit(1);
        }
        argState = 35;
      }
      else
      {
        // A non-option argument is taken as the value of the option pending in argState. In state
        // 0 no option is pending, so the argument is rejected with a hint to use -?.
        switch (argState)
        {
          case 0:
            if (arg.startsWith("-"))
              System.out.println("Unknown option '" + arg + "'");
            else
              System.out.println("Argument '" + arg + "' without option");
            System.out.println("Use -? for help");
            System.exit(1);
            break;
          case 1:
            if (environmentFile != null)
            {
              System.out.println("Two -e passed");
              System.exit(1);
            }
            environmentFile = args[i];
            argState = 0;
            break;
          case 2:
            if (render >= 0)
            {
              System.out.println("Two -render options passed");
              System.exit(1);
            }
            // native maps to 1 and fx to 2, ignoring case; any other value stops parsing.
            if (args[i].equalsIgnoreCase("native"))
              render = 1;
            else if (args[i].equalsIgnoreCase("fx"))
              render = 2;
            else
            {
              System.out.println("Render option must be 'native' or 'fx' but is '" + args[i] + "'");
              System.exit(1);
            }
            argState = 0;
            break;
          case 3:
            if (rFlagsStr != null)
            {
              System.out.println("Two -renderflags passed");
              System.exit(1);
            }
            rFlagsStr = args[i];
            argState = 0;
            break;
          case 5:
            if (nums < 0)
            {
              System.out.println("Commandline parsing error: <nrs> not defined");
              System.exit(1);
            }
            // Each bit set in nums gives the same class name to that robot. A robot that already
            // has a class from an earlier -c stops parsing. For example, -c1-2 Foo sets
            // controllerClasses[1] and controllerClasses[2] to Foo.
            for (int nr=0; nr < 10; nr++)
              if (((1 << nr) & nums) > 0)
              {
                if (controllerClasses[nr] != null)
                {
                  System.out.println("Two -c" + nr + " passed");
                  System.exit(1);
                }
                controllerClasses[nr] = args[i];
              }
            argState = 0;
            break;
          case 6:
            if (argnum < 0)
            {
              System.out.println("Commandline parsing error: <nr> not defined");
              System.exit(1);
            }
            // A second configuration for the same robot number is rejected.
            if (controllerConfigs[argnum] != null)
            {
              System.out.println("Two -cfg" + argnum + " passed");
              System.exit(1);
            }
            controllerConfigs[argnum] = args[i];
            argState = 0;
            break;
          case 19:
            if (argnum < 0)
            {
              System.out.println("Commandline parsing error: <nr> not defined");
              System.exit(1);
            }
            if (robotInit[argnum] != null)
            {
              System.out.println("Two -robot" + argnum + " passed");
              System.exit(1);
            }
            robotInit[argnum] = args[i];
            argState = 0;
            break;
          case 21:
            if (logNames != null)
            {
              System.out.println("Two -lognames passed");
              System.exit(1);
            }
            logNames = args[i];
            argState = 0;
            break;
          case 27:
            if (render_ms >= 0)
            {
              System.out.println("Two -renderms passed");
              System.exit(1);
            }
            try 
            {
              // The value must parse as a non-negative integer.
              render_ms = Integer.parseInt(args[i]);
            }
            catch (NumberFormatException e)
            {
              System.out.println("Illegal -renderms: " + e.toString());
              System.exit(1);
            }
            if (render_ms < 0)
            {
              System.out.println("Illegal -renderms: must not be negative");
              System.exit(1);
            }
            argState = 0;
            break;
          case 28:
            if (simTimeRatio >= 0)
            {
              System.out.println("Two -simtime passed");
              System.exit(1);
            }
            try 
            {
              simTimeRatio = Integer.parseInt(args[i]);
            }
            catch (NumberFormatException e)
            {
              System.out.println("Illegal -simtime: " + e.toString());
              System.exit(1);
            }
            // The accepted -simtime range is 10 to 1000, inclusive at both ends. According to the
            // help text, the value is the real milliseconds taken by 100 simulated milliseconds.
            if (simTimeRatio < 10)
            {
              System.out.println("Illegal -simtime: must not less than 10");
              System.exit(1);
            }
            if (simTimeRatio > 1000)
            {
              System.out.println("Illegal -simtime: must not larger than 1000");
              System.exit(1);
            }
            argState = 0;
            break;
          case 29:
            if (nums < 0)
            {
              System.out.println("Commandline parsing error: <nrs> not defined");
              System.exit(1);
            }
            for (int nr=0; nr < 10; nr++)
              if (((1 << nr) & nums) > 0)
              {
                if (manipulatorClasses[nr] != null)
                {
                  System.out.println("Two -man" + nr + " passed");
                  System.exit(1);
                }
                manipulatorClasses[nr] = args[i];
              }
            argState = 0;
            break;
          case 30:
            if (nums < 0)
            {
              System.out.println("Commandline parsing error: <nrs> not defined");
              System.exit(1);
            }
            for (int nr=0; nr < 10; nr++)
              if (((1 << nr) & nums) > 0)
              {
                if (gripperClasses[nr] != null)
                {
                  System.out.println("Two -gri" + nr + " passed");
                  System.exit(1);
                }
                gripperClasses[nr] = args[i];
              }
            argState = 0;
            break;
          case 31:
            if (ikMethod >= 0)
            {
              System.out.println("Two -ik passed");
              System.exit(1);
            }
            //1: preferred, 2: closed, 3: downhill optimization, 4: Jacobian
            if (args[i].equals("pref"))
              ikMethod = 1;
            else if (args[i].equals("closed"))
              ikMethod = 2;
            else if (args[i].equals("down"))
              ikMethod = 3;
            else if (args[i].equals("jac"))
              ikMethod = 4;
            else
            {
              System.out.println("Unknown -ik method '" + args[i] + ", must be one of pref, closed, down or jac");
              System.exit(1);
            }
            argState = 0;
            break;
          case 32:
            if (tpClassName != null)
            {
              System.out.println("Two -tp passed");
              System.exit(1);
            }
            // -tp takes instance:class with exactly one colon. For example, 3:my.Proc gives
            // instance number 3 and class my.Proc, while 3: or 3:a:b fail the length check. The
            // instance number must be at least 1.
            String [] k = args[i].split(":");
            if (k.length != 2)
            {
              System.out.println("Illegal -tp passed: not a single ':'");
              System.exit(1);
            }
            try
            {
              tpInstanceNr = Integer.parseInt(k[0]);
            }
            catch (NumberFormatException e)
            {
              System.out.println("Illegal -tp passed: '" + k[0] + "' is not a number");
              System.exit(1);
            }
            if (tpInstanceNr < 1)
            {
              System.out.println("Illegal -tp passed: " + tpInstanceNr + " is an illegal instance number");
              System.exit(1);
            }
            tpClassName = k[1];
            argState = 0;
            break;
          case 33:
            if (tpConfig != null)
            {
              System.out.println("Two -tpcfg passed");
              System.exit(1);
            }
            tpConfig = args[i];
            argState = 0;
            break;
          case 34:
            if (logDir != null)
            {
              System.out.println("Two -logdir passed");
              System.exit(1);
            }
            logDir = args[i];
            argState = 0;
            break;
          case 35:
            if (skillsStr != null)
            {
              System.out.println("Two -skills passed");
              System.exit(1);
            }
            skillsStr = args[i];
            argState = 0;
            break;
          default:
            System.out.println("Unknown opt " + argState);
            System.exit(1);
        }
        // These are reset after every consumed value, so one option's robot numbers never carry
        // over to the next option.
        argnum = -1;
        nums = -1;
      }//if ... else
    }//for ... args

    // An option given last, with no value following it, is an error.
    if (argState != 0)
    {
      System.out.println("Last option without argument");
      System.exit(1);
    }
    
    // The colour objects for both renderers are derived here, before the frame exists. The
    // transparent variant uses alpha 150 out of 255.
    robotColorCol = new Color(robotColor[0], robotColor[1], robotColor[2]);
    robotColorColTranspartent = new Color(robotColor[0], robotColor[1], robotColor[2], 150);
    robotColorColFX = javafx.scene.paint.Color.rgb(robotColor[0], robotColor[1], robotColor[2]);

    if (logAll != 0)
    {
      logState = true;
      logDebug = true;
      logSys = true;
      simThreads = true;
    }
    // The logging switches are stored in static fields of the classes that use them before any
    // object of those classes is created.
    Setup.setLogNames(logNames);
    Setup.setLogDir(logDir);
    ControllerStateConsole.LOG_STATE = logState;
    SimDebugConsole.LOG_DEBUG = logDebug;
    Syslog.LOG_SYS = logSys;
    
    if (skillsStr == null)
      Skills.noCommandlineParams();
    else
      Skills.passCommandlineParams(skillsStr);
    
    // The handler is installed before the frame is constructed, so uncaught exceptions during
    // startup also reach it.
    createThreadProblemDetection(simThreads);

    // Any renderer other than native needs the JavaFX Swing and scene classes on the class path,
    // and that includes the default when -render is absent. If they are missing, the process
    // prints how to add them and exits.
    if (render != 1 && !(classExists("javafx.embed.swing.JFXPanel") && classExists("javafx.scene.Group")))
    {
      System.out.println("JavaFX (swing support and controls) required for -render fx. Either add");
      System.out.println(" --module-path <jfxpath>\\lib --add-modules javafx.controls,javafx.swing");
      System.out.println("to the java run arguments or");
      System.out.println(" -render native");
      System.out.println("to the ArmBot arguments.");
      System.exit(1);
    }
    
    // Only an explicit -simtime changes the ratio. The log line calls values above 100 slow motion
    // and all others time lapse.
    if (simTimeRatio >= 0)
    {
      PlatformTime.setSimRealTimeRatio(simTimeRatio);
      Syslog.println("SIM> 100 ms simulation time take " + simTimeRatio + " ms " + (simTimeRatio > 100 ? "slow motion" : "time lapse") + ")");
    }
    
    // Without -ik the preferred method 1 is used, and choosing a method explicitly requires the
    // maninvkin skill. The chosen code is stored in the static ManipulatorModel.IK_METHOD before
    // any manipulator is created.
    if (ikMethod < 0)
      ikMethod = 1;
    else
    {
      if (!Skills.maninvkin)
      {
        System.out.println("Option -ik is only allowed, if Skill +maninvkin set");
        System.exit(1);
      }
    }
    ManipulatorModel.IK_METHOD = ikMethod;
    
    
    // The defaults are environment.txt in the working directory and the JavaFX renderer.
    if (environmentFile == null)
      environmentFile = "environment.txt";
    if (render < 0)
      render = 2;
    render_fx = render == 2;
    // The default FFT turns on only the trigger areas. A given string must have exactly three
    // characters, each T, t or 1 for on and F, f or 0 for off. The order is moving servos,
    // full-speed servos, trigger areas, so 1f0 sets only FLAGS_MOVING_SERVO.
    if (rFlagsStr == null)
      rFlagsStr = "FFT";
    else
    {
      if (rFlagsStr.length() != 3)
      {
        System.out.println("Renderflags must be String of 3 but is '" + rFlagsStr + "'");
        System.exit(1);
      }
    }
    boolean[] fl3 = new boolean[3];
    for (int i=0; i < fl3.length; i++)
    {
      char c = rFlagsStr.charAt(i);
      if ((c == 'T') || (c == 't') || (c == '1'))
        fl3[i] = true;
      else if ((c == 'F') || (c == 'f') || (c == '0'))
        fl3[i] = false;
      else
      {
        System.out.println("Renderflags must only contain T, F, 1, 0 but is '" + rFlagsStr + "'");
        System.exit(1);
      }
    }
    //1: moving servos, 8: servos at max speed, 4: trigger areas, 2: always set
    render_flags = 0;
    if (fl3[0])
      render_flags |= RenderObj.FLAGS_MOVING_SERVO;
    if (fl3[1])
      render_flags |= RenderObj.FLAGS_FULLSPEED_SERVO;
    if (fl3[2])
      render_flags |= RenderObj.FLAGS_TRIGGER_AREAS;
    
    // FLAGS_SMALL_RADS is added regardless of -renderflags, and no menu item toggles it.
    render_flags |= RenderObj.FLAGS_SMALL_RADS;
    
    if (manipulatorClasses == null)
    {
      System.out.println("Manipulator class must be passed");
      System.exit(1);
    }
    if (gripperClasses == null)
    {
      System.out.println("Gripper class must be passed");
      System.exit(1);
    }
    
    // The new frame is not stored here, since the constructor stores itself in the static armbot.
    // After main returns, the window and the threads the constructor started keep running.
    new ArmBot(manipulatorClasses, gripperClasses, controllerClasses, controllerConfigs, robotInit, tpInstanceNr, tpClassName, tpConfig);
    
  }//main

	
	/**
	 * pos is the index just past the option name. An empty suffix yields 0, a single character
	 * yields that digit, and anything longer or non-numeric exits. For example, parseNr(6,
	 * "-robot4") returns 4. The final return -1 is there for the compiler, since System.exit does
	 * not return.
	 */
	private static int parseNr(int pos, String arg)
	{
	  if (pos == arg.length())
	    return 0;
	  
	  if (pos != arg.length()-1)
	  {
      System.out.println("Illegal option " + arg + ": <nr> has more then one char");
      System.exit(1);
	  }
	  
	  try
	  {
	    return Integer.parseInt(arg.substring(pos));
	  }
	  catch (NumberFormatException e)
	  {
      System.out.println("Illegal option " + arg + ": <nr> is not a number");
      System.exit(1);
	  }
	  
	  return -1;
	}
	
  /**
   * Parses the instance numbers after an option (n, n-n or nn...) into a bit mask
   */
  private static int parseNrs(int pos, String arg)
  {
    // An empty suffix is treated as the range 0-9, so -man alone returns 1023, one bit for every
    // robot.
    if (pos == arg.length())
      arg += "0-9";
    // A single character after pos names one robot, and the result is 1 shifted left by that
    // number, so -gri3 gives 8.
    if (pos == arg.length()-1)
    {
	    try
	    {
	      return 1 << Integer.parseInt("" + arg.charAt(pos));
	    }
	    catch (NumberFormatException e)
	    {
	      System.out.println("Illegal option " + arg + ": not a number");
	      System.exit(1);
	    }
	    return -1;
    }
    else if ((pos == arg.length()-3) && (arg.charAt(arg.length()-2) == '-'))
    {
	    // A suffix of the form n-m sets bits n through m inclusive, so -man2-4 gives 4+8+16 = 28.
	    // An n greater than m exits.
	    int num1 = -1;
	    int num2 = -1;
	    try
	    {
	      num1 = Integer.parseInt("" + arg.charAt(pos));
	    }
	    catch (NumberFormatException e)
	    {
	      System.out.println("Illegal option " + arg + ": first number is not a number");
	      System.exit(1);
	    }
	    try
	    {
	      num2 = Integer.parseInt("" + arg.charAt(pos+2));
	    }
	    catch (NumberFormatException e)
	    {
	      System.out.println("Illegal option " + arg + ": second number is not a number");
	      System.exit(1);
	    }
	    if (num1 > num2)
	    {
	      System.out.println("Illegal option " + arg + ": second number less than first");
	      System.exit(1);
	    }
	    int res = 0;
	    for (int n=num1; n <= num2; n++)
	      res |= 1 << n;
	    return res;
    }

    // In any other case each remaining character is one robot number, so -c013 gives 1+2+8 = 11.
    // Any character that is not a digit exits.
    int res = 0;
    for (int i=pos; i < arg.length(); i++)
    {
      try
      {
        res |= 1 << Integer.parseInt("" + arg.charAt(i));
      }
      catch (NumberFormatException e)
      {
        System.out.println("Illegal option " + arg + ": it contains a non-number");
        System.exit(1);
      }
    }
    
    return res;
  }//parseNrs

	
	/**
	 * Class.forName also initialises the class when it is found. Any exception counts as the class
	 * being absent.
	 */
	private static boolean classExists(String name)
	{
	  try
	  {
	    Class.forName(name);
	    return true;
	  }
	  catch (Exception e)
	  {
	    return false;
	  }
	}
	
}
