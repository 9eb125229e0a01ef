package kin.env;

import kin.env.geom.Geom2D;

public class BottomPaint {
	public Geom2D geom;
	public java.awt.Color colorNative;
	/*FIXME: ... Übersichtlicher wäre es, die Farben in FXBroadcaster zu verstecken und dann hätte man hier nur ein java.awt.Color,
	 * von dem in FXBroadcaster per die Farbe gelesen würde,
	 * sobald sich diese hier geändert hat.*/
	public javafx.scene.paint.Color colorFX;

	/**
	 * Needs at least four values from 0 to 255, in red, green, blue, alpha order.
	 */
	public BottomPaint(Geom2D geom, int[] rgbaColors) {
		this.geom = geom;
		colorNative = new java.awt.Color(rgbaColors[0],rgbaColors[1],rgbaColors[2],rgbaColors[3]);
		// JavaFX takes alpha from 0 to 1, so 128 becomes about 0.502.
		colorFX = javafx.scene.paint.Color.rgb(rgbaColors[0],rgbaColors[1],rgbaColors[2],(double)rgbaColors[3]/255);
	}
}
