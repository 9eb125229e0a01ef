/*
 * Shows, in a dialog and optionally in a log file, a repeating report of each robot controller's
 * run state and the call stack of its thread. The constructor starts two endless threads. A
 * sampling thread builds report lines every PRINT_CYCLE_MS and hands them to println. A writer
 * thread takes them from a bounded queue, writes them to the log file and, on the event thread,
 * stores them in a cyclic buffer of the last MAX_LINE_CNT lines and in the text area while the
 * console is shown. Because showConsole rebuilds the text area from that buffer, lines produced
 * while the console is hidden still appear when it is opened.
 */
package kin.sim;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import platform.PlatformTime;
import platform.Setup;
import platform.Syslog;

import robotinterface.RobotController;

/**
 * Console showing the state and the current call stack of each robot controller.
 */
public class ControllerStateConsole extends JDialog implements WindowListener {

    private static final long serialVersionUID = 12144797646L;

    /**
     * Capacity of the cyclic buffer and the limit used when trimming the text area; the queue
     * holds twice this many lines.
     */
    private static final int MAX_LINE_CNT = 100;
    /**
     * Pause between two state reports, measured with PlatformTime.sleepOrg.
     */
    private static final long PRINT_CYCLE_MS = 2000;

    /**
     * Read only in the constructor, so it must be set before the console is created for a log file
     * to be written.
     */
    public static boolean LOG_STATE = false;
    /**
     * Prefixes each run-state line with hours, minutes, seconds and milliseconds, for example
     * 14:03:07/250.
     */
    private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss/SSS");

    /**
     * Set by setScreenConfiguration; getScreenConfiguration reads the window itself instead of
     * these fields.
     */
    private int posX;
    private int posY;
    private int sizeX;
    private int sizeY;

    /**
     * Opened only when LOG_STATE is true and the file can be created; when it stays null, the
     * writer thread skips file output.
     */
    private PrintWriter consolePrintWriter = null; // out redirected here, if != null
    private JScrollPane resultScrollPane = null;
    private JTextArea textArea = null;

    /**
     * True between showConsole and hideConsole; the writer thread's event-thread task appends to
     * the text area only while it is true.
     */
    private boolean showed = false;

    /**
     * Holds up to 2 * MAX_LINE_CNT = 200 lines waiting for the writer thread. println uses put,
     * which waits while 200 lines are already waiting.
     */
    private BlockingQueue<String> queuedLines = new ArrayBlockingQueue<String>(2 * MAX_LINE_CNT);
    /**
     * Cyclic buffer of the latest MAX_LINE_CNT lines, written and read only on the event thread.
     */
    private String displayedLines[] = new String[MAX_LINE_CNT];
    private int nextFreeLine = 0; // next free position in the cyclic buffer
    private int firstLine = 0;    // index of the first line in the cyclic buffer
    /**
     * lineCnt stops at MAX_LINE_CNT; from then on firstLine follows nextFreeLine, so each new line
     * overwrites the oldest.
     */
    private int lineCnt = 0;      // count of lines in the cyclic buffer

    // known methods: the outermost match is printed by its short name, the frames inside it are skipped
    private static final String DEFINED_METHODS[][] = {
            {"java.lang.System",                                "currentTimeMillis",                   "System.currentTimeMillis"},
            {"java.lang.ClassLoader",                           "loadClass",                           "ClassLoader.loadClass"},
            {"java.lang.Math",                                  "hypot",                               "Math.hypot"},
            {"robotinterface.mss.Framing",                      "writeFrame",                          "Framing.writeFrame"},
            {"kin.sim.debug.SimDebugConsole",                   "println",                             "debugOut.println"},
            {"kin.sim.debug.SimDebugPainterOverlay",            "fillSquare",                          "DebugPainterOverlay.fillSquare"},
            {"kin.sim.debug.SimDebugPainterOverlay",            "fillCircle",                          "DebugPainterOverlay.fillCircle"},
            {"kin.sim.debug.SimDebugPainterOverlay",            "fillEllipse",                         "DebugPainterOverlay.fillEllipse"},
            {"kin.sim.debug.SimDebugPainterOverlay",            "drawCross",                           "DebugPainterOverlay.drawCross"},
            {"kin.sim.debug.SimDebugPainterOverlay",            "drawText",                            "DebugPainterOverlay.drawText"},
            {"kin.sim.debug.SimDebugPainterOverlay",            "drawLine",                            "DebugPainterOverlay.drawLine"},
            {"kin.sim.debug.SimDebugPainterOverlay",            "drawArrow",                           "DebugPainterOverlay.drawArrow"},
            {"kin.sim.debug.SimDebugPainterOverlay",            "fillPoly",                            "DebugPainterOverlay.fillPoly"},
            {"robotlib.nav.grid.Pos2PosRoutingGrid",            "<init>",                              "new Pos2PosRoutingGrid"},
            {"robotlib.nav.vor.Pos2PosRoutingVor",              "<init>",                              "new Pos2PosRoutingVor"},
            {"robotlib.nav.vg.Pos2PosRoutingVG",                "<init>",                              "new Pos2PosRoutingVG"},
            {"robotlib.nav.grid.Pos2PosRoutingGrid",            "paintInternalStructure",              "Pos2PosRoutingGrid.paintInternalStructure"},
            {"robotlib.nav.vor.Pos2PosRoutingVor",              "paintInternalStructure",              "Pos2PosRoutingVor.paintInternalStructure"},
            {"robotlib.nav.vg.Pos2PosRoutingVG",                "paintInternalStructure",              "Pos2PosRoutingVG.paintInternalStructure"},
            {"robotlib.traj.LongrangePlanner",                  "trajectoryPlanning",                  "LongrangePlanner.trajectoryPlanning"},
            {"robotlib.traj.seq.TrajectorySequence",            "paint",                               "TrajectorySequence.paint"},
            {"robotlib.walker.RegulatedAheadWalker",            "regulationTrajectories",              "RegulatedAheadWalker.regulationTrajectories"},
            {"robotlib.walker.RegulatedAheadWalker",            "currentDeviation",                    "RegulatedAheadWalker.currentDeviation"},
            {"robotlib.walker.TrajectorySequenceWalker",        "currentDeviation",                    "Walker.currentDeviation"},
            {"robotlib.worldmodel.ObstacleContainer",           "getObstacles2D",                      "ObstacleContainer.getObstacles2D"},
    };

    /**
     * Creates a new ControllerStateConsole.
     */
    public ControllerStateConsole(final ArmBot armbot) {
        // The dialog is owned by the given window; the sampling thread also uses this armbot
        // reference to get the controller threads.
        super(armbot, "Robot Contoller state");

        if (LOG_STATE) {
            // If the PrintWriter cannot be opened for this name, the failure is logged and the
            // console runs without a file.
            String fileName = Setup.createOutFileName("state");
            try {
                consolePrintWriter = new PrintWriter(fileName);
            } catch (IOException e) {
                Syslog.println("Cannot redirect debug out to " + fileName + " (" + e.toString() + ")");
            }
        }
        this.addWindowListener(this); // once; initUI runs on every showConsole
        //---------------------------------------------------------------------
        new Thread(new Runnable() { // writes queued lines to the log file and the text area

            // Loops forever; an interrupt while sleeping or waiting is ignored, and the loop
            // simply tries again.
            public void run() {
                while(true) {
                    String line;
                    try {
                        // The 2 ms wait before each take limits the output to about 500 lines per
                        // second; take then blocks until a line is queued.
                        PlatformTime.sleepOrg(2);
                        line = queuedLines.take();
                    } catch (InterruptedException ignored) {
                        continue;
                    }
                    // The file gets each line at once and is flushed every time, while the buffer
                    // update below is deferred to the event thread.
                    if (consolePrintWriter!=null) {
                        consolePrintWriter.println(line);
                        consolePrintWriter.flush();
                    }
                    // The text area and the buffer are changed on the event thread only, as
                    // showConsole reads them there.
                    SwingUtilities.invokeLater(() -> {
                        // While the console is shown, the line also goes straight into the text
                        // area; it is always stored in the buffer so that a later showConsole can
                        // replay it.
                        if (showed) addLine(line);
                        displayedLines[nextFreeLine] = line;
                        nextFreeLine = (nextFreeLine+1) % MAX_LINE_CNT;
                        lineCnt++;
                        // Example with MAX_LINE_CNT 100: the 101st line lands at index 0 and
                        // nextFreeLine becomes 1; lineCnt is then clamped to 100 and firstLine set
                        // to 1, so index 1 holds the oldest line and index 0 the newest.
                        if (lineCnt>MAX_LINE_CNT) {
                            lineCnt = MAX_LINE_CNT;
                            firstLine = nextFreeLine;
                        }
                    });
                }
            }
        }).start();
        //---------------------------------------------------------------------
        new Thread(new Runnable() { // periodically prints the state of each robot controller

            // For each robot, prints a note for a missing controller, then its run state, then
            // either where its thread waits or its call stack.
            public void run() {
                while (true) {
                    PlatformTime.sleepOrg(PRINT_CYCLE_MS);
                    // countRobots is evaluated again on every iteration and every pass.
                    for (int robIdx = 0; robIdx < ArmBot.environment.countRobots(); robIdx++) {
                        RobotController robotController = ArmBot.getRobotController(robIdx);
                        if (robotController == null) {
                            println ("*** NO ROBOT CONTROLLER #" + robIdx + " ***");
                            continue;
                        }
                        String timeStr = LOG_TIME_FORMAT.format(PlatformTime.newDateOrg()) + "  ";
                        // The three checks are exclusive in this order; a controller reporting
                        // none of them gets no state line, but its stack is still examined.
                        if (robotController.isRunning()) {
                            println (timeStr + "*** #" + robIdx + " RUNNING ***");
                        } else if (robotController.isPaused()) {
                            println (timeStr + "*** #" + robIdx + " PAUSED ***");
                        } else if (robotController.isStopped()) {
                            println (timeStr + "*** #" + robIdx + " STOPPED ***");
                        }

                        // The thread comes from the armbot instance given to the constructor,
                        // while the controller comes from the static ArmBot method.
                        Thread robotControllerTread = armbot.getRobotControllerThread(robIdx);
                        if (robotControllerTread == null) {
                            println("No Robot Controller thread #" + robIdx + " instantiated");
                            continue;
                        }
                        // getStackTrace returns a snapshot taken while the thread keeps running;
                        // it is empty for a thread that has not started or has ended.
                        StackTraceElement[] stackTrace = robotControllerTread.getStackTrace();

                        int len = stackTrace.length;
                        if (len == 0) {
                            println("Robot Controller thread #" + robIdx + " is not running");
                            continue;
                        }

                    // stackTrace[0] is the innermost frame; a thread blocked in Thread.sleep gets
                    // a one-line note instead of its stack.
                    if (stackTrace[0].getClassName().equals("java.lang.Thread") &&
                            stackTrace[0].getMethodName().equals("sleep")) {
                        println("#" + robIdx + "       execution waits in sleep statement");
                            continue;
                        }

                    // Likewise, a thread blocked in Object.wait gets only a one-line note.
                    if (stackTrace[0].getClassName().equals("java.lang.Object") &&
                            stackTrace[0].getMethodName().equals("wait")) {
                        println("#" + robIdx + "       execution waits in wait statement");
                            continue;
                        }

                        // Frames from firstIdx up to len-1 are printed; lowering len drops
                        // outermost frames.
                        int firstIdx = 0;
                        // skip the thread and ArmBot frames at the bottom of the stack
                        if ((len > 1) && stackTrace[len-1].getClassName().equals("java.lang.Thread")) {
                            len--;
                        }
                        // Example: with 8 frames, the last a Thread frame and the one before it an
                        // ArmBot frame, len ends at 6; the len > 1 checks always keep at least one
                        // frame.
                        if ((len > 1) && stackTrace[len-1].getClassName().startsWith("kin.sim.ArmBot")) {
                            len--;
                        }

                    // The search runs from the outermost frame inward and stops at the first frame
                    // whose class and method both match a DEFINED_METHODS row; without a match
                    // firstIdx stays 0 and the whole trimmed stack is printed.
                    FIND_START_STACK:
                        for (int traceIdx = len-1; traceIdx >= 0; traceIdx--) {
                            for (int i=0; i < DEFINED_METHODS.length; i++) {
                                String defMet[] = DEFINED_METHODS[i];
                                if (!stackTrace[traceIdx].getClassName().equals(defMet[0])) continue;
                                if (!stackTrace[traceIdx].getMethodName().equals(defMet[1])) continue;
                                // Example: with len 6 and a match at index 2, the short name is
                                // printed, then frames 3 to 5 in the loop below, which are the
                                // matched method's callers.
                                firstIdx = traceIdx + 1;
                            println("#" + robIdx + "      " + defMet[2]);
                                break FIND_START_STACK;
                            }
                        }
                        // Frames are printed innermost first, each through
                        // StackTraceElement.toString.
                        for (int traceIdx = firstIdx; traceIdx < len; traceIdx++) {
                            StackTraceElement elem=stackTrace[traceIdx];
                        println("#" + robIdx + "      " + elem.toString());
                        }
                    }
                }
            }
        }).start();
        //---------------------------------------------------------------------
    }

    /**
     * set the screen configuration of the console window
     * @param atX x pos on screen in pixel
     * @param atY y pos on screen in pixel
     * @param sX window width in pixel
     * @param sY window height in pixel
     */
    public void setScreenConfiguration (int atX, int atY, int sX, int sY) {
        // The fields keep the requested values, and setLocation and setSize apply them to the
        // window at once.
        posX = atX;
        posY = atY;
        sizeX = sX;
        sizeY = sY;
        setLocation (new Point(atX, atY));
        setSize(sX, sY);
    }

    /**
     * returns the screen configuration of the console window
     * @return {x, y, width, height}
     */
    public int[] getScreenConfiguration () {
        // Reads the window's current bounds rather than the stored fields, so moves and resizes
        // made by the user are included.
        Point pos = getLocation();
        Dimension dim = getSize();
        return new int[] {pos.x, pos.y, dim.width, dim.height};
    }

    /**
     * brings up the console window on screen. An existing content of it is refreshed.
     */
    public void showConsole () {
        // initUI replaces the text area with an empty one each time, so the buffer is replayed
        // from firstLine, oldest line first.
        initUI();
        String text;
        for (int i=0; i<lineCnt; i++) {
            text = displayedLines[(i+firstLine) % MAX_LINE_CNT]; // line by line from cyclic buffer
            textArea.append(text + "\n");
        }
        // Moves the caret to the end so that the scroll pane shows the newest line.
        textArea.setCaretPosition(textArea.getDocument().getLength());
        setVisible(true);
        // Only from here on are the lines the writer thread takes appended to the text area.
        showed = true;
    }

    /**
     * closes the console window dialog
     */
    public void hideConsole () {
        // Lines keep entering the buffer while the console is hidden; they are just no longer
        // appended to the text area.
        setVisible(false);
        showed = false;
    }

    /**
     * can be used to determine if the console window is up on screen
     * @return true - showing; false - hidden
     */
    public boolean isShowing() {
        // Overrides Component.isShowing with the showed flag, which changes only through
        // showConsole, hideConsole and closing the window.
        return showed;
    }

    /**
     * Queues a line for output to the console.
     * @param s          string to print
     */
    private synchronized void println (String s) {
        // Because put blocks while 200 lines are queued, a slow writer thread holds up the
        // sampling thread and no lines are dropped.
        try {
            queuedLines.put(s);
        } catch (InterruptedException ignored) {} // only the printing thread calls this
    }


    private void addLine (String s) {
        textArea.append(s + "\n");
        final int lC = textArea.getLineCount();
        if (lC > MAX_LINE_CNT) {
            try {
                textArea.replaceRange("", 0, textArea.getLineStartOffset(lC-MAX_LINE_CNT));
            } catch (BadLocationException e) {Syslog.printStackTrace(e);}
        }
        // Keeps the newest line in view after each append.
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }

    /**
     * Sets up the GUI of the "Dialog"-Window.
     */

    private void initUI () {
        try {
            this.setIconImage(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/console32x32.png")));
        } catch (Exception ignored) {} // skip if there is no icon

        // On a repeated showConsole the old scroll pane is removed before the new one is added, so
        // the dialog holds only one.
        if (resultScrollPane!=null) {
            remove(resultScrollPane);
        }

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constr = new GridBagConstraints();
        this.setLayout(layout);

        // A new, empty text area on each call, which showConsole then fills from the buffer.
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setToolTipText("Debug Out console");
        resultScrollPane = new JScrollPane(textArea);
        // The scroll pane is the only component, so fill BOTH with non-zero weights lets it take
        // all of the dialog's space.
        constr.gridx         = 0;
        constr.gridy         = 5;
        constr.weightx       = 0.1;
        constr.weighty       = 1.0;
        constr.gridwidth     = 2;
        constr.gridheight    = 1;
        constr.fill          = GridBagConstraints.BOTH;
        constr.anchor        = GridBagConstraints.CENTER;
        layout.setConstraints(resultScrollPane, constr);
        add(resultScrollPane);

        this.doLayout();
    }

    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    /**
     * The close button only hides the console through hideConsole, which also clears showed; both
     * threads keep running.
     */
    public void windowClosing(WindowEvent e) {hideConsole();}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}

}
