package kin.env.obstaclesdyn;

import java.awt.Color;

import kin.env.obstacles.SphericalObstacle;

/**
 * A dynamic sphere that can be thrown around.
 *
 */
public class Ball extends SphericalObstacle{
	
	/** Personal ID */
	public int id = -1;
	
	/** Resistance (s.a. 1) */
	public double resistance;
	
	/** Bounce (s.a. 1) */
	public double bounce = 1;
	
	/** Velocity x*/
	public double vx = 0;
	
	/** Velocity y*/
	public double vy = 0;
	
	/** Velocity z*/
	public double vz = 0;

	/** Color (JRE) */
	public int[] colI = null;

	/** Color (JRE) */
	public Color col = null;

	/** Color (JRE) */
	public Color colDark = null;

	/** Color (JavaFX) */
	public javafx.scene.paint.Color colFX = null;
	
	/** Original X Position of the ball */
	private double orgCx;
	
	/** Original Y Position of the ball */
	private double orgCy;
	
	/** Original Z Position of the ball */
	private double orgCz;
	

	/**
	 * @param id
	 * @param cx
	 * @param cy
	 * @param cz
	 * @param rad
	 * @param drag
	 * @param bounce
	 * @param color
	 */
	public Ball(int id, double cx, double cy, double cz, double rad, double drag, double bounce, int[] color){
		super();
		this.id = id;
		this.cx = cx;
		this.cy = cy;
		this.cz = cz;
		orgCx = cx;
		orgCy = cy;
		orgCz = cz;
		this.rad = rad;
		// Twenty applications of this factor multiply back to drag, e.g. drag 0.5 gives about
		// 0.966 per twentieth.
		resistance = Math.pow(drag, 0.05);//s.a. 1 per 1/20sec
		this.bounce = bounce;
		defineColor(color);
	}

	
	/**
	 * Defines the color of the ball.
	 * @param colI
	 */
	private void defineColor(int[] colI){
		// colI needs at least three entries in 0..255, otherwise the AWT or JavaFX color
		// constructors throw.
		this.colI = colI;
		this.col = new Color(colI[0], colI[1], colI[2]);
		// Each channel is halved by integer division, e.g. 255 becomes 127.
		this.colDark = new Color(colI[0]/2, colI[1]/2, colI[2]/2);
		this.colFX = javafx.scene.paint.Color.rgb(colI[0], colI[1], colI[2]);
	}

	/**
	 * Resets the ball to the original position and clears any excitation.
	 */
	public void resetBall(){
		// Restores the position captured in the constructor, not any later one.
		cx = orgCx;
		cy = orgCy;
		cz = orgCz;
		vx = 0;
		vy = 0;
		vz = 0;
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

}
