package kin.renderfx.renderobj;

import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;

/**
 * Representation of graphical sphere
 */
public class SphereFX extends RenderObjFX {
	private Sphere sphere;
	private double x,y,z,r;
	
	public SphereFX(double x, double y, double z, double r, Color color, Color specularColor) {
		this.x=x; this.y=y; this.z=z; this.r=r;
		this.sphere = new Sphere(r);
		// World (x, y, z) maps to FX (x, -z, y) because FX y points downward.
		sphere.setTranslateX(x);
		sphere.setTranslateY(-z);
		sphere.setTranslateZ(y);
		PhongMaterial material = new PhongMaterial(color);
		material.setSpecularColor(specularColor);
		sphere.setMaterial(material);
	}

	@Override
	public Shape3D getFXobj() {
		return sphere;
	}

	@Override
	public Shape getShaddow(double slideX, double slideY, double shaddowZ, Color shaddowColor) {
		// The shadow keeps radius r at any height. Only its centre slides by slide * (z - shaddowZ).
		Circle shaddow = new Circle(r);
		// spremeni koordinate glede na projekcijo v shaddow plane
		double nx = x + slideX * (z-shaddowZ);
		double ny = y + slideY * (z-shaddowZ);
		shaddow.setTranslateX(nx);
		shaddow.setTranslateY(-shaddowZ);
		shaddow.setTranslateZ(ny);
		// Rx(90) lays the circle flat in the plane at height shaddowZ.
		shaddow.getTransforms().add(new Rotate(90, Rotate.X_AXIS)); // Rx(90)
		shaddow.setFill(shaddowColor);
		return shaddow;
	}
}
