/*
 * Embeds a JavaFX scene in Swing and drives its PerspectiveCamera from AWT mouse drags and from
 * external position calls. Setters and mouseDragged change the shared camera fields under the
 * object lock. They then queue updateFXcamera with Platform.runLater, so the camera node is
 * changed on the JavaFX thread. In follow mode 1 the camera orbits a focus point at camDist,
 * raised by horAngle, turned by orientationAngle and shifted by a pan offset; in mode 0
 * camX/camY/camZ are used as set. Model coordinates are z-up and map to JavaFX as (x, -z, y).
 */
package kin.renderfx;

import basics.math.Matrix;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.PerspectiveCamera;
import javafx.scene.transform.Affine;

/**
 * JavaFX based 3D viewer.
 */
public class CamCanvasFX extends JFXPanel implements MouseMotionListener, MouseListener {
	private static final long serialVersionUID = 41324484L;

	public static final double PIDIV180 = Math.PI / 180.0;

	private static final double MIN_VIEW_DIST  =   50;
	private static final double MAX_VIEW_DIST  = 5000;

	/**
	 * Lower clamp for horAngle during left drags, which keeps the camera at least 15° above the
	 * focus plane.
	 */
	private static final double MIN_HOR_ANGLE  = 0.2617993877991494; // 15deg

	/**
	 * Bounds that camDist is clamped to, applied only during right drags.
	 */
	private static final double MIN_CAM_DIST   = 100;
	private static final double MAX_CAM_DIST   = 2000;

	// Camera position
	private double camX = 0;
	private double camY = 0;
	private double camZ = 150;
	private double focusX = 0;
	private double focusY = 0;
	private double focusZ = 0;
	private double startFocusOffsetX = 0, startFocusOffsetY = 0;
	private double focusOffsetX = 0, focusOffsetY = 0;	// Allows to offset camera from the fixated point
	/**
	 * In mode 1 the camera position is recomputed from the focus on every update; in mode 0
	 * camX/camY/camZ are used as given. setFocusPos selects mode 1 and setCameraPos selects mode
	 * 0.
	 */
	private int camFollowMode = 1;
	/**
	 * Toggled by the middle button; while true both position setters return early, but mouse drags
	 * still move the camera.
	 */
	private boolean camFreeze = false;
	private double orientationAngle = 0;	// Left-right
	private double horAngle = Math.PI / 4.0 ;	// 0 - horizontal, 90 degrees - vertical
	private double camDist = 400;

	// Variables used for dragging
	private int dragging = 0;				// nothing is being dragged
	/**
	 * Drags measure dx/dy from the press point and add them to the values saved at press time, so
	 * per-event rounding does not accumulate.
	 */
	private int dragStartX=0, dragStartY=0;	// start coords
	private double startHorAngle, startOrientationAngle, startCamDist;		// values before dragging

	private PerspectiveCamera camera = null;
	
	// ----------------------------------- Interface to parent class ----------------------------------

	public CamCanvasFX() {
		super();
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}

	public void setCamera(PerspectiveCamera camera) {
		this.camera = camera;
		Platform.runLater(() -> updateFXcamera());
	}

	/**
	 * Switching to mode 0 stops computeCamPointByFocus from overwriting these coordinates.
	 */
	public synchronized void setCameraPos(double x, double y, double z) {
		if (camFreeze) return;
		camX=x;  camY=y;  camZ=z;
		this.camFollowMode = 0;
		Platform.runLater(() -> updateFXcamera());
	}

	public synchronized void setFocusPos(double x, double y, double z) {
		if (camFreeze) return;
		this.focusX=x;  this.focusY=y;  this.focusZ=z;
		this.camFollowMode = 1;
		Platform.runLater(() -> updateFXcamera());
	}

	/** Computes camera position based on fixated point */
	private void computeCamPointByFocus() {
		// With horAngle π/4, orientation 0 and camDist 400, the camera lands at focus + (0,
		// -282.8, 282.8): behind the focus on -y and raised by the same amount.
		double sinA_hor  = Math.sin(horAngle);
		double cosA_hor  = Math.cos(horAngle);
		double sinA_orie = Math.sin(orientationAngle);
		double cosA_orie = Math.cos(orientationAngle);
		double camDydist = cosA_hor * -camDist;
		double camDzdist = sinA_hor * camDist;
		double camDxdist = sinA_orie * camDydist;
		camDydist        = cosA_orie * camDydist;
		// The pan offset moves only the camera, not the focus; because the view rotation depends
		// only on the angles, the whole view shifts.
		camX = focusX + camDxdist + focusOffsetX;
		camY = focusY + camDydist + focusOffsetY;
		camZ = focusZ + camDzdist;
	}

	// ------------------------------ MouseListener methods --------------------------

	@Override
	public void mouseClicked(MouseEvent arg0) {}	// not used
	@Override
	public void mouseEntered(MouseEvent arg0) {}
	@Override
	public void mouseExited(MouseEvent arg0) {}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {	// BUTTON1 = left, BUTTON2 = middle, BUTTON3=right
			if (e.isShiftDown()) {
				dragging = 3; // left button + shift
				dragStartX = e.getX();
				dragStartY = e.getY();
				startFocusOffsetX = focusOffsetX;
				startFocusOffsetY = focusOffsetY;
			} else {
				dragging = 1; // left button, camera changes angle
				dragStartX = e.getX();
				dragStartY = e.getY();
				startHorAngle = horAngle;
				startOrientationAngle = orientationAngle;
			}
		} else if (e.getButton() == MouseEvent.BUTTON3) { // right button, camera changes distance
			dragging = 2;
			dragStartX = e.getX();
			dragStartY = e.getY();
			startCamDist = camDist;
		} else if (e.getButton() == MouseEvent.BUTTON2) {	// middle button - freeze/unfreeze camera
			camFreeze = !camFreeze;
		}
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
		dragging = 0;
	}

	// ------------------------------ MouseMotionListener methods --------------------------

	public void mouseMoved(MouseEvent arg0) {}		// not used

	public synchronized void mouseDragged(MouseEvent e) {
		if (dragging == 0) return;
		int dx = e.getX() - dragStartX;
		int dy = e.getY() - dragStartY;
		if (dragging == 1) {	// changes orientaion and angle from point
			// 150 px is about 1 rad: starting from π/4, dy = 150 gives 1.785, which is clamped to
			// π/2 (looking straight down).
			horAngle = startHorAngle + (double)dy / 150;
			if (horAngle < MIN_HOR_ANGLE) {
				horAngle = MIN_HOR_ANGLE;
			} else if (horAngle >= Math.PI / 2.0) {
				horAngle = Math.PI / 2.0;
			}
			orientationAngle = startOrientationAngle + (double)dx / 150;
			if (orientationAngle < -Math.PI) {
				orientationAngle += 2.0 * Math.PI;
			} else if (orientationAngle > Math.PI) {
				orientationAngle -= 2.0 * Math.PI;
			}
		} else if (dragging == 2) {	// changes distance to focus point
			// One unit per pixel, and dragging downward moves away: 400 with dy = 50 becomes 450.
			camDist = startCamDist + dy ;
			if (camDist > MAX_CAM_DIST) {
				camDist = MAX_CAM_DIST;
			} else if (camDist < MIN_CAM_DIST) {
				camDist = MIN_CAM_DIST;
			}
		} else if (dragging == 3){	// moves the focused point from initial position
			double rotsin = Math.sin(orientationAngle);
			double rotcos = Math.cos(orientationAngle);
			// The drag is rotated by orientationAngle and scaled to 1/5 unit per pixel; with
			// orientation 0, dx = 50 changes the x offset by -10.
			focusOffsetX = startFocusOffsetX + (-rotcos * dx + rotsin * dy) / 5;
			focusOffsetY = startFocusOffsetY + ( rotsin * dx + rotcos * dy) / 5;
		}
		Platform.runLater(() -> updateFXcamera());
	}

	private synchronized void updateFXcamera() {
		if (camera == null) return;
		// Mode 1 rewrites camX/Y/Z here, so the orbit reflects the latest angles, distance and
		// offset.
		if (camFollowMode == 1) { // compute camera position based on fixated point
			computeCamPointByFocus();
		}
		double[][] rotMX = Matrix.rotationMatrix3DY(Math.sin(-orientationAngle), Math.cos(orientationAngle));
		double[][] rotMY = Matrix.rotationMatrix3DX(Math.sin(-horAngle), Math.cos(horAngle));
		double[][] mxCam = Matrix.multiply(rotMX, rotMY);
		// setAll replaces the previous transform instead of stacking a new one on each update; the
		// translation column applies the (x, -z, y) mapping.
		camera.getTransforms().setAll(
				new Affine(
						mxCam[0][0], mxCam[0][1], mxCam[0][2], camX,
						mxCam[1][0], mxCam[1][1], mxCam[1][2], -camZ,
						mxCam[2][0], mxCam[2][1], mxCam[2][2], camY
						)
				);
	}
}
