package kin.sim.trid;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kin.sim.ArmBot;

import robotinterface.RobotController;

/**
 Dialog window to select debugging painting instances
*/
public class DebugPainterRobotSelectionDialog3D extends JDialog implements ActionListener, ChangeListener, WindowListener {
	/** Generated serial version UID */
	private static final long serialVersionUID = 147983577L;

	/** Only one dialog from this type is allowed */
	private static DebugPainterRobotSelectionDialog3D openedDialog = null;

	/** Button for ok */
	private JButton okButton = null;

	/** Checkbox list */
	private ArrayList<JCheckBox> checkboxes = null;
	
	/** Robot name list */
	private ArrayList<String> robots = null;

	/** Open the dialog */
	public static void openDialog(JDialog owner) {
		// Only one dialog at a time. A call while one is open does nothing; the field is cleared
		// on OK or window closing so the next call builds a new dialog.
		if (openedDialog==null) {
			openedDialog = new DebugPainterRobotSelectionDialog3D(owner);
		}
	}
	
	/** Constructor */
	private DebugPainterRobotSelectionDialog3D(JDialog owner) {
		this(owner, "Select robots");
	}
	
	/** Constructor of a dialog that selects other keys, see keys(), getDisabled(), setDisabled() */
	protected DebugPainterRobotSelectionDialog3D(JDialog owner, String title) {
		super(owner, title);
		initDialog();
		setLocationRelativeTo(owner);
	}
	
	/** Initialize */
	private void initDialog() {
		//Layout a dialog box
		GridBagLayout grid = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		this.setLayout(grid);
		c.fill = GridBagConstraints.HORIZONTAL;

		checkboxes = new ArrayList<>();
		robots = keys();

		HashSet<String> disabled = getDisabled();
		int idx = 0;
		for (int idx2=0;idx2<robots.size();idx2++) {
			String key = robots.get(idx2);			// id
			JCheckBox cb = new JCheckBox(key);		// label/id
			c.gridx=0;
			c.gridy=idx++;
			c.weightx=0;
			c.weighty=0;
			c.gridwidth=1;
			c.gridheight=1;
			grid.setConstraints(cb, c);
			// Ticked means the robot's label is absent from the disabled set.
			cb.setSelected(disabled.contains(key)==false);
			this.add(cb);
			cb.addChangeListener(this);
			checkboxes.add(cb);
		}
		
		okButton = new JButton("OK");
		c.gridx=0;
		c.gridy=checkboxes.size()+1;
		c.weightx=0;
		c.weighty=0;
		c.gridwidth=1;
		c.gridheight=1;
		grid.setConstraints(okButton, c);
		this.add(okButton);
		okButton.addActionListener(this);

		this.addWindowListener(this);

		this.setVisible(true);
		this.pack();
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		// Checkboxes and labels are paired by index. If the counts differ, all boxes are greyed
		// out and nothing is written back.
		if (robots.size()!=checkboxes.size()) {
			for (int idx=0;idx<checkboxes.size();idx++) checkboxes.get(idx).setEnabled(false);
			return;
		}
		// A new set is built on every change and replaces the map's set, so the set handed over
		// holds exactly the unticked labels.
		HashSet<String> disabled = new HashSet<>();
		for (int idx=0;idx<robots.size();idx++) {
			JCheckBox cb = checkboxes.get(idx);
			if (cb.isSelected()==false) disabled.add(robots.get(idx));
		}
		setDisabled(disabled);
	}

	/** The keys to select, one check box each */
	protected ArrayList<String> keys() {
		ArrayList<String> robots = new ArrayList<>();
		// Each label, e.g. "Robot #0 (name)", is also the key in the map's disabled set, so
		// changing this format stops earlier disabled entries from matching.
		for (int i=0;i<ArmBot.environment.countRobots();i++) {
			RobotController robot = ArmBot.getRobotController(i);
			String n = "Robot #"+i+" ("+robot.getName()+")";
			robots.add(n);
		}
		return robots;
	}

	/** The keys that are unticked */
	protected HashSet<String> getDisabled() {
		return ArmBot.map3D.getRobotDisabled();
	}

	/** Hands on the keys that are unticked */
	protected void setDisabled(HashSet<String> disabled) {
		ArmBot.map3D.setRobotDisabled(disabled);
	}

	/** The dialog is closed: the next openDialog builds a new one */
	protected void dialogClosed() {
		openedDialog = null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==okButton) {
			// The dialog is not reused but disposed; clearing the field lets openDialog create a
			// fresh one.
			dialogClosed();
			dispose();
		}
	}

	@Override
	public void windowDeactivated(WindowEvent e) {}

	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowClosing(WindowEvent e) {
		dialogClosed();
		dispose();
	}

	@Override
	public void windowOpened(WindowEvent e) {}

	@Override
	public void windowClosed(WindowEvent e) {}
}
