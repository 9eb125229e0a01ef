/*
 * Shows a 3D view window: a top row of buttons, check boxes and a pixel-size combo above a
 * Map3DCanvas that fills the rest. The check boxes and combo write static Map3DCanvas fields
 * directly, and the two buttons open selection dialogs that read and replace the disabled robot
 * and overlay name sets held here under synchronized accessors. showScreen builds the UI once,
 * then starts a thread that repaints the canvas every 400 ms. The thread stops when hideScreen
 * clears the shown flag or a later showScreen starts a newer thread.
 */
package kin.sim.trid;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kin.sim.ArmBot;

import platform.PlatformTime;
import platform.Syslog;

/**
  Map3D - 3D version
*/
public class Map3D extends JDialog implements WindowListener, ActionListener, ChangeListener {
	/** Generated serial version UID */
	private static final long serialVersionUID = 9999882563L;

	/** Repaint in millisec */
	private static final long REPAINT_CYCLE = 400;
	
	// Window configuration
	/** Position x */
	private int posX;
	
	/** Position y */
	private int posY;
	
	/** Size x */
	private int sizeX;
	
	/** Size y */
	private int sizeY;
	
	// Flags
	/** Indicate screen is shown */
	private volatile boolean showed = false;
	
	/** The repaint thread of the last showScreen; an older one ends at its next cycle */
	private volatile Thread repaintThread = null;
	
	/** Indicate initialization complete */
	private boolean inited = false;
	
	// Components
	/** Button for debug painting selection of overlay instances */
	private JButton debugPaintSelOvlButton;
	
	/** Button for debug painting selection of robot controller instances */
	private JButton debugPaintSelRobotButton;

	// Control checkboxes
	/** Show chess bottom pattern */
	private JCheckBox showBottomCheck;
	
	/** Show environment */
	private JCheckBox showEnvironmentCheck;
	
	/** Show robot */
	private JCheckBox showRobotCheck;

	/** Combo box for pixel size */
	private JComboBox<String> pixelCombo = null;

	/**
	 * Created only in initUI, so it stays null until the first showScreen; the repaint thread
	 * relies on that call order.
	 */
	private Map3DCanvas map3DCanvas;

	/**
	 Debug overlays disabled by their names.
	 This overlay names are case-sensitive.
	*/
	private HashSet<String> disabledOverlays = new HashSet<>();

	/**
	 Robots disabled by their names like "Robot #0 (...)" etc.
	 These names are case-sensitive.
	*/
	private HashSet<String> disabledRobots = new HashSet<>();

	/** Constructor */
	public Map3D(ArmBot self) {
		super(self, "3D Screen");
		this.disabledOverlays = new HashSet<>();
	}
	
	/** Set disabled overlays */
	public synchronized void setOverlayDisabled(HashSet<String> disabledOverlays) {
		// The set is stored as given, not copied; the robot selection dialog passes a fresh set on
		// each change, so readers see either the old set or the new one.
		this.disabledOverlays = disabledOverlays;
	}

	/** Get disabled overlays */
	public synchronized HashSet<String> getOverlayDisabled() {
		return this.disabledOverlays;
	}
	
	/** Set disabled robots */
	public synchronized void setRobotDisabled(HashSet<String> disabledRobots) {
		this.disabledRobots = disabledRobots;
	}

	/** Get disabled robots */
	public synchronized HashSet<String> getRobotDisabled() {
		// Returns the live set, so a caller that mutates it changes this window's state directly.
		return this.disabledRobots;
	}

	/** Set screen configuration */
	public void setScreenConfiguration(int px, int py, int sx, int sy) {
		posX = px;
		posY = py;
		sizeX = sx;
		sizeY = sy;
		// The fields keep the requested values, but getScreenConfiguration reads the real window
		// bounds, so it reports any later move or resize by the user.
		setLocation(new Point(posX, posY));
		setSize(sizeX, sizeY);
	}
	
	/** Get screen configuration */
	public int[] getScreenConfiguration() {
		// The order x, y, width, height matches the arguments of setScreenConfiguration, so the
		// result can be passed straight back.
		Point p = this.getLocation();
		Dimension s = this.getSize();
		return new int[] { p.x, p.y, s.width, s.height };
	}

	/** Show screen */
	public void showScreen() {
		// Components and the canvas exist only after initUI, which must run before the repaint
		// thread reads map3DCanvas; the flag keeps a second showScreen from adding the components
		// twice.
		if (inited==false) {
			initUI();
			inited = true;
		}
		setVisible(true);
		showed = true;
		(repaintThread = new Thread(()-> {
			try {
				// Checked before each sleep, so a thread replaced by a later showScreen, or
				// stopped by hideScreen, still repaints once after waking and then ends.
				while (showed && repaintThread == Thread.currentThread()) {
					PlatformTime.sleepOrg(REPAINT_CYCLE);
					map3DCanvas.cyclicRepaint();
				}
			} catch (Exception e) {
				// Any exception ends the loop, so repainting stops until showScreen is called
				// again.
				Syslog.println("Exception in Map3DCanvas repaint Thread " + e);
				Syslog.printStackTrace(e);
			}
		})).start();
	}
	
	/** Hide screen */
	public void hideScreen() {
		setVisible(false);
		showed = false;
	}

	/** Is window shown */
	@Override
	public boolean isShowing() {
		// Reports the flag set by showScreen and hideScreen rather than Swing's own visibility
		// check.
		return showed;
	}
	
	/** Initialize UI components */
	private void initUI() {
		// title bar icon
		try {
			// The icon is looked up on the classpath; any failure is ignored and the default icon
			// stays.
			Image icon = Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/tof32x32.png"));
			this.setIconImage(icon);
		} catch (Exception e) {}

		this.addWindowListener(this);

		//Layout a dialog box
		GridBagLayout grid = new GridBagLayout();
		// One constraints object is reused for every component, so each block resets all the
		// fields it relies on; fill stays at its default until the canvas block sets BOTH.
		GridBagConstraints c = new GridBagConstraints();

		// 1 Debug painter of robots
		debugPaintSelRobotButton = new JButton("DebugOvl");
		c.gridx=1;
		c.gridy=0;
		c.weightx=0;
		c.weighty=0;
		c.gridwidth=1;
		c.gridheight=1;
		grid.setConstraints(debugPaintSelRobotButton, c);
		this.add(debugPaintSelRobotButton);
		debugPaintSelRobotButton.addActionListener(this);
		debugPaintSelRobotButton.setToolTipText("Select the Robot Controller debug painting instances (3D)");

		// 2 Debug painter of overlays
		debugPaintSelOvlButton = new JButton("DebugOvl");
		c.gridx=2;
		c.gridy=0;
		c.weightx=0;
		c.weighty=0;
		c.gridwidth=1;
		c.gridheight=1;
		grid.setConstraints(debugPaintSelOvlButton, c);
		this.add(debugPaintSelOvlButton);
		debugPaintSelOvlButton.addActionListener(this);
		debugPaintSelOvlButton.setToolTipText("Select the Robot Controller debug painting overlays (3D)");

		// 7
		showBottomCheck = new JCheckBox("Bottom");
		showBottomCheck.setSelected(Map3DCanvas.showBottom);
		c.gridx=7;
		c.gridy=0;
		c.weightx=0;
		c.weighty=0;
		c.gridwidth=1;
		c.gridheight=1;
		grid.setConstraints(showBottomCheck, c);
		this.add(showBottomCheck);
		showBottomCheck.addChangeListener(this);
		showBottomCheck.setToolTipText("<html>Show chess bottom pattern");

		// 8
		showEnvironmentCheck = new JCheckBox("Environment");
		showEnvironmentCheck.setSelected(Map3DCanvas.showEnvironment);
		c.gridx=8;
		c.gridy=0;
		c.weightx=0;
		c.weighty=0;
		c.gridwidth=1;
		c.gridheight=1;
		grid.setConstraints(showEnvironmentCheck, c);
		this.add(showEnvironmentCheck);
		showEnvironmentCheck.addChangeListener(this);
		showEnvironmentCheck.setToolTipText("<html>Show environment objects");

		// 9
		showRobotCheck = new JCheckBox("Robot");
		showRobotCheck.setSelected(Map3DCanvas.showRobot);
		c.gridx=9;
		c.gridy=0;
		c.weightx=0;
		c.weighty=0;
		c.gridwidth=1;
		c.gridheight=1;
		grid.setConstraints(showRobotCheck, c);
		this.add(showRobotCheck);
		showRobotCheck.addChangeListener(this);
		showRobotCheck.setToolTipText("<html>Show the robot");

		JLabel l1 = new JLabel("  Pixel size:");
		c.gridx=10;
		c.gridy=0;
		c.weightx=0;
		c.weighty=0;
		c.gridwidth=1;
		c.gridheight=1;
		grid.setConstraints(l1, c);
		this.add(l1);

		pixelCombo = new JComboBox<>(new String[] { "1x1", "2x2", "3x3", "4x4", "5x5", "6x6" });
		// The combo index is pixSize minus one, e.g. pixSize 3 selects index 2, "3x3"; this
		// assumes pixSize lies between 1 and 6.
		pixelCombo.setSelectedIndex(Map3DCanvas.pixSize-1);
		c.gridx=11;
		c.gridy=0;
		c.weightx=0;
		c.weighty=0;
		c.gridwidth=1;
		c.gridheight=1;
		grid.setConstraints(pixelCombo, c);
		this.add(pixelCombo);
		pixelCombo.setToolTipText("Set pixel size");
		pixelCombo.addActionListener(this);

		map3DCanvas = new Map3DCanvas();
		c.gridx = 0;
		// Row 2, weight 1 and a span of 20 columns let the canvas take all space below the control
		// row.
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = 20;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		grid.setConstraints(map3DCanvas, c);
		this.add(map3DCanvas);
		
		// The constraints were stored in grid by setConstraints, so installing the layout after
		// the components were added still places each one by them.
		this.setLayout(grid);
		this.doLayout();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==debugPaintSelOvlButton) {
			DebugPainterOverlaySelectionDialog3D.openDialog(this);
		}
		else if (e.getSource()==debugPaintSelRobotButton) {
			// This window becomes the owner; the robot dialog keeps at most one instance open
			// through its static field.
			DebugPainterRobotSelectionDialog3D.openDialog(this);
		}
		else if (e.getSource()==pixelCombo) {
			// Inverse of the initial selection: index 3 gives pixSize 4.
			Map3DCanvas.pixSize = pixelCombo.getSelectedIndex()+1;
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource()==showBottomCheck) {
			// These static fields are the same ones initUI reads, so a window built later starts
			// with the last choices.
			Map3DCanvas.showBottom = showBottomCheck.isSelected();
		} else if (e.getSource()==showEnvironmentCheck) {
			Map3DCanvas.showEnvironment = showEnvironmentCheck.isSelected();
		} else if (e.getSource()==showRobotCheck) {
			Map3DCanvas.showRobot = showRobotCheck.isSelected();
		}
	}

	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowClosed(WindowEvent e) {}

	@Override
	public void windowClosing(WindowEvent e) {
		// Only hides the window: inited stays true, so the next showScreen reuses the built UI and
		// starts a new repaint thread.
		hideScreen();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowOpened(WindowEvent e) {}
}
