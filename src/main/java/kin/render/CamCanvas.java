package kin.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JComponent;

import kin.render.renderobj.RenderObj;

/**
 * Swing view that paints a RenderObj scene through a Camera. Left drag orbits, shift+left drag
 * pans, right drag changes distance and middle click toggles freeze.
 */
public class CamCanvas extends JComponent implements MouseMotionListener, MouseListener {
	private static final long serialVersionUID = 95548113L;

	/** Static constant for degree -&gt; rad conversion. */
	public static final double PIDIV180 = Math.PI / 180d;

	/** Static constants to restrict view of objects. */
	private static final double MIN_VIEW_DIST = 50d;
	/**
	 * Objects whose viewDistance falls outside 50..5000 are not painted.
	 */
	private static final double MAX_VIEW_DIST = 5_000d;

	/** Minimum value of camz in the follow-mode mode. */
	private static final double MIN_CAM_HEIGHT = 100d;

	/** Minimum value of vertical angle (15 degrees) in the follow-mode mode. */
	private static final double MIN_HOR_ANGLE = 0.2617993877991494;

	/**
	 * Bounds that camDist is clamped to during a right-button drag.
	 */
	private static final double MIN_CAM_DIST = 100d;
	private static final double MAX_CAM_DIST = 2_000d;

	/** Color of the canvas background when rendering is not needed. */
	private static final Color NO_RENDER_BACKGROUND_COL = new Color(205, 255, 174);
	/** Stroke used when rendering is not required (for drawing). */
	private static final BasicStroke STROKE_THICK = new BasicStroke(5f);
	/** Color used when rendering is not required. */
	private static final Color NO_RENDER_COL = new Color(150, 0, 0);

	/** Current camera location. */
	private double camX = 0d, camY = 0d, camZ = 150d;

	/** The point at which the camera is looking at. */
	private double focusX = 0d, focusY = 0d, focusZ = 0d;
	
	/**
	 * The pan offset applies in follow mode only, and only to X and Y. setFocusPos does not reset
	 * it.
	 */
	private double startFocusOffsetX = 0, startFocusOffsetY = 0;
	private double focusOffsetX = 0, focusOffsetY = 0;

	/** Camera follow mode. */
	private int camFollowMode = 1;

	/**
	 * If true, then the camera and focus positions can no longer be changed by
	 * setCameraPos and setFocusPos.
	 */
	private boolean camFreeze = false;

	/** Current rendering orientation angle (angle on the XY plane, compared to X+). */
	private double orientationAngle = 0d;

	/**
	 * Current rendering vertical angle (angle on the XZ plane, compared to X+).
	 * Values for this angle can be 0 to 90 degrees, used angles are greater than
	 * 15 degrees.
	 */
	private double horAngle = Math.PI / 4d;

	/** Distance of the camera from the point where it is looking at. */
	private double camDist = 400d;

	/** Scene objects to be visualized. */
	private ArrayList<RenderObj> scene = new ArrayList<>();

	// variables for viewpoint selection with mouse drags:
	/**
	 * Drag mode: if 0 then no mousemotion affects the viewpoint/orientation.
	 * If 1, then mousemotion can change orientation angle and viewpoint angle.
	 * If 2, then mousemotion can modify the distance of the camera from the subject.
	 * If 3, then mousemotion moves the focus point.
	 */
	private int dragging = 0;

	/** Start x and y position of mouse drag. */
	private int dragStartX = 0, dragStartY = 0;

	/** Beginning values of the modified angles. */
	private double startHorAngle, startOrientationAngle, startCamDist;


	/***
	 * Construction: add this as a mouse listener.
	 */
	public CamCanvas() {
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	@Override
	public void paint(Graphics g) {
		int w = this.getWidth();
		int h = this.getHeight();

		// In follow mode the camera is repositioned from focus, offset, angles and camDist on
		// every paint. In free mode the stored position is used, and camDist and the pan offset
		// have no effect.
		if (camFollowMode == 1) {
			this.computeCamPointByFocus();
		}

		// Compute rendering camera parameters:
		Camera renderCam = new Camera((Graphics2D) g, w, h, camX, camY, camZ, orientationAngle, horAngle);

		// Compute 2D representation of renderobjs:
		for (int i = scene.size() - 1; i >= 0; i--) {
			// Projection must run before the sort and the cull below, which both read
			// viewDistance.
			scene.get(i).project3Dto2D(renderCam);
		}

		// Sort them in painting order:
		Collections.sort(scene, new Comparator<RenderObj>() {
			@Override
			public int compare(RenderObj a, RenderObj b) {
				// Lower priority is painted first. At equal priority the farther object is painted
				// first, so nearer ones cover it.
				int compare = Integer.compare(a.getRenderPriority() , b.getRenderPriority());
				if (compare == 0) {
					compare = Double.compare(b.viewDistance, a.viewDistance);
				}
				return compare;
			}
		});

		// Paint scene:
		for (int i = 0; i < scene.size(); i++) {
			RenderObj sce = scene.get(i);
			// Culling bounds are centered on zero, matching the offset of centerX and centerY in
			// Camera.
			if (!((sce.viewDistance < MIN_VIEW_DIST) || (sce.viewDistance > MAX_VIEW_DIST)) &&
				!sce.is2Doutside(-w / 2, -h / 2, w / 2, h / 2)) {
				sce.paint(renderCam);
			}
		}
	}

	/** Set the camera to a specific position point and leave follow mode. */
	public void setCameraPos(double x, double y, double z) {
		// While frozen, the call is ignored and the follow mode is left unchanged.
		if (camFreeze) {
			return;
		}
		this.camX = x;
		this.camY = y;
		this.camZ = z;
		// Set the free view mode:
		camFollowMode = 0;
	}

	/** Set focus to a specific position point in close-follow view mode. */
	public void setFocusPos(double x, double y, double z) {
		if (camFreeze) {
			return;
		}
		this.focusX = x;
		this.focusY = y;
		this.focusZ = z;
		// Set the follow view mode:
		camFollowMode = 1;
	}

	/**
	 * Compute the camera position based on the focus point and the given vertical
	 * and horizontal angles. Set value based on camera follow mode variable.
	 */
	private void computeCamPointByFocus() {
		// Example: horAngle π/4 and camDist 400 put the camera 282.8 above the focus and 282.8
		// away horizontally. At orientation 0 that is at Y = focusY − 282.8.
		double sinHor = Math.sin(horAngle);
		double cosHor = Math.cos(horAngle);
		double sinOrient = Math.sin(orientationAngle);
		double cosOrient = Math.cos(orientationAngle);
		double dist = camDist;
		double camHeight = dist * sinHor;
		double camHorDist = -dist * cosHor;
		double camPlusX = camHorDist * sinOrient;
		double camPlusY = camHorDist * cosOrient;

		camX = camPlusX + focusX + focusOffsetX;
		camY = camPlusY + focusY + focusOffsetY;

		camZ = focusZ + camHeight;
	}

	/** Set the objects to be rendered. */
	public void setScene(ArrayList<RenderObj> scene) {
		// The list is kept by reference, and paint sorts it in place.
		this.scene = scene;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A drag mode is only entered here. Middle click toggles freeze without touching the drag
		// mode.
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (e.isShiftDown()) {
				// move focus point:
				dragging = 3;
				dragStartX = e.getX();
				dragStartY = e.getY();
				
				startFocusOffsetX = focusOffsetX;
				startFocusOffsetY = focusOffsetY;
			}
			else {
				// rotate view:
				dragging = 1;
				dragStartX = e.getX();
				dragStartY = e.getY();
				startHorAngle = horAngle;
				startOrientationAngle = orientationAngle;
			}
		}
		else if (e.getButton() == MouseEvent.BUTTON3) {
			// change camera distance:
			dragging = 2;
			dragStartX = e.getX();
			dragStartY = e.getY();
			startCamDist = camDist;
		}
		else if (e.getButton() == MouseEvent.BUTTON2) {

			// Toggle camera freeze with the middle mouse button:
			camFreeze = !camFreeze;
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Release ends every drag mode.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		dragging = 0;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (dragging == 0) {
			return;
		}

		// Compute movement of the mouse in x,y direction:
		final int dx = e.getX() - dragStartX;
		final int dy = e.getY() - dragStartY;

		if (dragging == 1) {
			// Change viewpoint or orientation:

			// Vertical angle change:
			horAngle = startHorAngle + dy / 150d;
			// 150 px is 1 radian. The result is clamped to 15°..90°, so the camera never drops
			// below that elevation.
			if (horAngle < MIN_HOR_ANGLE) {
				horAngle = MIN_HOR_ANGLE;
			}
			else if (horAngle >= (Math.PI / 2d)) {
				horAngle = Math.PI / 2d;
			}

			// Horizontal angle change:
			orientationAngle = startOrientationAngle + dx / 150d;
			// A single wrap keeps the angle in −π..π only while the drag changes it by less than
			// 2π, about 942 px.
			if (orientationAngle < -Math.PI) {
				orientationAngle += 2d * Math.PI;
			}
			else if (orientationAngle > Math.PI) {
				orientationAngle -= 2d * Math.PI;
			}
		}
		else if (dragging == 2) {
			// Change camera distance:
			camDist = startCamDist + dy;
			if (camDist > MAX_CAM_DIST) {
				camDist = MAX_CAM_DIST;
			}
			else if (camDist < MIN_CAM_DIST) {
				camDist = MIN_CAM_DIST;
			}
		}
		else if (dragging == 3) {
			// move focus point
			double sin = Math.sin(orientationAngle);
			double cos = Math.cos(orientationAngle);
			this.focusOffsetX = startFocusOffsetX + (-dx * cos + dy * sin) / 5;
			this.focusOffsetY = startFocusOffsetY + (dx * sin + dy * cos) / 5;
		}

		// paint recomputes the camera from the updated values.
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}
}
