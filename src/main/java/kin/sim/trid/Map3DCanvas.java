package kin.sim.trid;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JComponent;

import kin.render.Camera;
import kin.sim.ArmBot;
import kin.sim.debug.SimDebugPainter3D;
import kin.sim.debug.SimDebugPainterOverlay3D;
import kin.sim.trid.renderobj.RenderObj;

import robotinterface.RobotController;

/**
 * Swing view of the simulation scene. Left drag rotates, shift plus left drag pans, right drag
 * changes the camera distance, and a middle click toggles camera freeze.
 */
public class Map3DCanvas extends JComponent implements MouseMotionListener,
		MouseListener, ActionListener {
	private static final long serialVersionUID = 99874167411L;

	public static final double PIDIV180 = Math.PI / 180.0;

	/** width of the current canvas (or -1 if not known) */
	private int width = -1;
	/** height of the current canvas (or -1 if not known) */
	private int height = -1;
	/** x centre of the current canvas (or -1 if not known) */
	private int centreX = -1;
	/** y centre of the current canvas (or -1 if not known) */
	private int centreY = -1;

	private static final double MIN_VIEW_DIST = 50; // the closest object to the
													// visible range
	private static final double MAX_VIEW_DIST = 5000; // the farest object to
														// the visible range
	private static final double MIN_CAM_HEIGHT = 100;

	/**
	 * These flags are static, so they are shared by every canvas. They are read on each
	 * cyclicRepaint, not during paint.
	 */
	public static boolean showBottom = true; // switches layers
	public static boolean showEnvironment = true;
	public static boolean showRobot = true;
	public static int pixSize = 3; // size of the pixel

	private double camX = 0; // camera reference point
	private double camY = 0;
	private double camZ = 150;
	private double focusX = 0; // camera focusing point coordinates
	private double focusY = 0;
	private double focusZ = 0;
	private double startFocusOffsetX = 0; // needed offset of the value above,
											// when the dragging has started
	private double startFocusOffsetY = 0;
	private double focusOffsetX = 0; // offset of the dragging (from the drag
										// start)
	private double focusOffsetY = 0;
	/**
	 * setCameraPos switches this to 0 and setFocusPos switches it to 1.
	 */
	private int camFollowMode = 1; // 0=free camera, 1=focusing point
	private boolean camFreeze = false; // toggle freezing current camera position
	private double orientationAngle = 0; // camera orientation angle
	private double horAngle = Math.PI / 4.0; // angle of the inclination of the
												// camera
	private static final double MIN_HOR_ANGLE = 0.2617993877991494; // =PI*15/180
	private double camDist = 400; // distance between camera focus and the focus
									// object (if auto-head is ON)

	private static final double MIN_CAM_DIST = 100;
	private static final double MAX_CAM_DIST = 2000;

	private ArrayList<RenderObj> scene = new ArrayList<RenderObj>();

	public Map3DCanvas() {
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Rebuilds the whole render list from the current simulation state and then requests a
	 * repaint.
	 */
	public void cyclicRepaint() {
		ArrayList<RenderObj> list = new ArrayList<RenderObj>();
		if (showBottom) {
			RenderObj.addBottom(list, ArmBot.environment);
		}
		if (showEnvironment) {
			RenderObj.addEnvironment(list, ArmBot.environment);
		}
		if (showRobot) {
			int cnt = ArmBot.body.length;
			for (int i = 0; i < cnt; i++) {
				RenderObj.recursivelyAddScene(list, ArmBot.body[i],
						ArmBot.robotColorColTranspartent);
			}
		}

		HashSet<String> overlayDisabled = ArmBot.map3D.getOverlayDisabled();
		HashSet<String> robotDisabled = ArmBot.map3D.getRobotDisabled();

		for (int i = 0; i < ArmBot.environment.countRobots(); i++) {
			RobotController robotController = ArmBot.getRobotController(i);
			// The text must match the robot entries in the disabled set exactly, as "Robot #" plus
			// index plus " (" plus name plus ")".
			if (robotDisabled.contains("Robot #" + i + " ("
					+ robotController.getName() + ")")) {
				continue;
			}
			// The cast requires every controller's debugPainter3D to be a SimDebugPainter3D, or a
			// ClassCastException is thrown.
			SimDebugPainter3D debugPainter3D = (SimDebugPainter3D) robotController.debugPainter3D;

			ArrayList<String> overlays = debugPainter3D.getOverlays();
			for (int n = 0; n < overlays.size(); n++) {
				String o = overlays.get(n);
				if (overlayDisabled.contains(o)) {
					continue;
				}

				RenderObj.addPaintCommands(list, (SimDebugPainterOverlay3D) debugPainter3D
						.getOverlay3D(o));
			}
		}

		// The finished list is swapped in with one assignment, so paint never sees a half-built
		// list.
		scene = list;
		repaint();
	}

	@Override
	public void paint(Graphics g) {

		int width = getWidth();
		int height = getHeight();

		if (camFollowMode == 1) {
			computeCamPointByFocus();
		}

		// Keeps this pass on one list even if scene is replaced meanwhile. Culling removes from
		// a copy, so culled objects come back when the view turns to them again.
		ArrayList<RenderObj> scene = new ArrayList<RenderObj>(this.scene);

		Camera cam = new Camera((Graphics2D) g, width, height, camX, camY, camZ,
				orientationAngle, horAngle);

		// Runs backwards so that remove(i) does not shift entries that are still to be visited.
		for (int i = scene.size() - 1; i >= 0; i--) {
			RenderObj obj = scene.get(i);
			obj.project3Dto2D(cam);

			// The viewport is centred on the origin, so width 800 gives -400..400. Integer
			// division makes width 801 give the same range.
			if (obj.viewDistanceNearest < MIN_VIEW_DIST
					|| obj.viewDistance < MIN_VIEW_DIST
					|| obj.viewDistance > MAX_VIEW_DIST
					|| obj.is2Doutside(-width / 2, -height / 2, width / 2,
							height / 2)) {
				scene.remove(i);
			}
		}

		// No depth sort happens here, so later entries are drawn over earlier ones.
		for (int i = 0; i < scene.size(); i++) {
			RenderObj r = scene.get(i);
			r.paint(cam);
		}

	}

	/**
	 * Fixes the camera and leaves follow mode. The call is ignored while the camera is frozen.
	 */
	public void setCameraPos(double x, double y, double z) {
		if (camFreeze) {
			return;
		}
		camX = x;
		camY = y;
		camZ = z;
		camFollowMode = 0;
	}

	public void setFocusPos(double x, double y, double z) {
		if (camFreeze) {
			return;
		}
		focusX = x;
		focusY = y;
		focusZ = z;
		camFollowMode = 1;
	}

	/**
	 * Places the camera camDist away from the focus. With camDist 400, horAngle π/4 and
	 * orientation 0, camZ = focusZ + 282.8 and camY = focusY - 282.8 + focusOffsetY. The pan
	 * offset moves only x and y.
	 */
	private void computeCamPointByFocus() {
		double sinHorA = Math.sin(horAngle);
		double cosHorA = Math.cos(horAngle);
		double sinOrientA = Math.sin(orientationAngle);
		double cosOrientA = Math.cos(orientationAngle);
		double camZ2FocusZ = camDist * sinHorA;
		double camZ2FocusXY = -camDist * cosHorA;
		double camX2FocusX = camZ2FocusXY * sinOrientA;
		double camY2FocusY = camZ2FocusXY * cosOrientA;
		camX = focusX + camX2FocusX + focusOffsetX;
		camY = focusY + camY2FocusY + focusOffsetY;
		camZ = focusZ + camZ2FocusZ;
	}

	private int dragging = 0; // 0: nothing, 1: rotate, 2: camera-dist, 3: offset
								// the target focus
	private int dragStartX = 0;
	private int dragStartY = 0;
	private double startHorAngle;
	private double startOrientationAngle;
	private double startCamDist;

	/**
	 * The start values are stored so mouseDragged works relative to the press point and not
	 * incrementally.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (e.isShiftDown()) {
				dragging = 3;

				dragStartX = e.getX();
				dragStartY = e.getY();
				startFocusOffsetX = focusOffsetX;
				startFocusOffsetY = focusOffsetY;
			} else {
				dragging = 1;

				dragStartX = e.getX();
				dragStartY = e.getY();
				startHorAngle = horAngle;
				startOrientationAngle = orientationAngle;
			}
		} else if (e.getButton() == MouseEvent.BUTTON3) {
			dragging = 2;

			dragStartX = e.getX();
			dragStartY = e.getY();
			startCamDist = camDist;
		} else if (e.getButton() == MouseEvent.BUTTON2) {
			// Freeze only blocks setCameraPos and setFocusPos. Mouse drags still move the view.
			camFreeze = !camFreeze;
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {

		// Ends any drag, so later drag events are ignored until the next press.
		dragging = 0;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (dragging == 0) {
			return;
		}
		int dx = e.getX() - dragStartX;
		int dy = e.getY() - dragStartY;
		if (dragging == 1) {
			// 150 px per radian, so a 150 px drag turns about 57°. The angle is clamped to the
			// range 15° to 90°.
			horAngle = startHorAngle + dy / 150.0;
			if (horAngle < MIN_HOR_ANGLE) {
				horAngle = MIN_HOR_ANGLE;
			} else if (horAngle >= Math.PI / 2.0) {
				horAngle = Math.PI / 2.0;
			}

			orientationAngle = startOrientationAngle + dx / 150.0;
			// Wraps by a single turn only. Sin and cos give the same view for any remaining
			// multiple of 2π.
			if (orientationAngle < -Math.PI) {
				orientationAngle += Math.PI * 2.0;
			} else if (orientationAngle > Math.PI) {
				orientationAngle -= Math.PI * 2.0;
			}
		} else if (dragging == 2) {
			// One pixel is one distance unit, and dragging down moves the camera away. The result
			// is clamped to 100..2000.
			camDist = startCamDist + dy;
			if (camDist > MAX_CAM_DIST) {
				camDist = MAX_CAM_DIST;
			} else if (camDist < MIN_CAM_DIST) {
				camDist = MIN_CAM_DIST;
			}

		} else if (dragging == 3) {
			double sinOrientationAngle = Math.sin(orientationAngle);
			double cosOrientationAngle = Math.cos(orientationAngle);

			// The drag is rotated by the orientation so the pan follows the screen direction, at 5
			// px per unit. At orientation 0, dx = 10 gives offsetX -2 and dy = 10 gives offsetY
			// +2.
			focusOffsetX = startFocusOffsetX + (dy * sinOrientationAngle - dx
					* cosOrientationAngle) / 5.0;
			focusOffsetY = startFocusOffsetY + (dy * cosOrientationAngle + dx
					* sinOrientationAngle) / 5.0;
		}
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

}
