/*
 * A static sphere given by its centre and radius that keeps its color in the forms used for AWT
 * and JavaFX drawing; all of its geometry comes from SphericalObstacle.
 */
package kin.env.obstacles;

/** A full sphere. */
public class Sphere extends SphericalObstacle{

	/** color as int-array and in two different forms: {@link java.awt.Color} and for JavaFX drawing: {@link javafx.scene.paint.Color} */
	public int[] colI = null;
	public java.awt.Color col = null, colDark = null;
	public javafx.scene.paint.Color colFX = null;


//################################################################################################
//----------------------------  CLASS  -----------------------------------------------------------
//################################################################################################


	public Sphere(double centerX, double centerY, double centerZ, double radius, int[] color){
		super();
		cx = centerX;
		cy = centerY;
		cz = centerZ;
		rad = radius;

		defineColor(color);
	}

	private void defineColor(int[] color){
		colI = color;
		col = new java.awt.Color(colI[0], colI[1], colI[2]);
		// colDark halves each channel with integer division, e.g. {200,100,50} gives {100,50,25}.
		colDark = new java.awt.Color(colI[0]/2, colI[1]/2, colI[2]/2);
		colFX = javafx.scene.paint.Color.rgb(colI[0], colI[1], colI[2]);
	}

	@Override
	public boolean isDynamic(){return false;}


}
