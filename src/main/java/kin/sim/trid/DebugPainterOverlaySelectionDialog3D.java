package kin.sim.trid;

import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JDialog;

import kin.sim.ArmBot;
import kin.sim.debug.SimDebugPainter3D;

/**
 Dialog window to select the debug painting overlays (3D) of all robot controllers
*/
public class DebugPainterOverlaySelectionDialog3D extends DebugPainterRobotSelectionDialog3D {
	/** Generated serial version UID */
	private static final long serialVersionUID = 147983578L;

	/** Only one dialog from this type is allowed */
	private static DebugPainterOverlaySelectionDialog3D openedDialog = null;

	/** Open the dialog */
	public static void openDialog(JDialog owner) {
		if (openedDialog==null) {
			openedDialog = new DebugPainterOverlaySelectionDialog3D(owner);
		}
	}

	/** Constructor */
	private DebugPainterOverlaySelectionDialog3D(JDialog owner) {
		super(owner, "Select overlays");
	}

	/** The overlay names of every robot's painter */
	@Override
	protected ArrayList<String> keys() {
		ArrayList<String> overlays = new ArrayList<>();
		for (int i=0;i<ArmBot.environment.countRobots();i++) {
			overlays.addAll(((SimDebugPainter3D) ArmBot.getRobotController(i).debugPainter3D).getOverlays());
		}
		return overlays;
	}

	@Override
	protected HashSet<String> getDisabled() {
		return ArmBot.map3D.getOverlayDisabled();
	}

	@Override
	protected void setDisabled(HashSet<String> disabled) {
		ArmBot.map3D.setOverlayDisabled(disabled);
	}

	@Override
	protected void dialogClosed() {
		openedDialog = null;
	}
}
