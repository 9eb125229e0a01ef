package kin.renderfx.renderobj;

import basics.math.Matrix;

import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.Shape3D;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;

/**
 * Representation of cylinder (used for rods)
 */
public class BeamFX extends RenderObjFX {
	private double x1, y1, z1;
	private double x2, y2, z2;
	private double r;
	private Cylinder cylinder;
	
	public BeamFX(double x1, double y1, double z1, double x2, double y2, double z2, double r, Color color) {
		this.x1=x1;  this.y1=y1;  this.z1=z1;
		this.x2=x2;  this.y2=y2;  this.z2=z2;
		this.r=r;
		double height = Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1) + (z2-z1)*(z2-z1));
		// The cylinder is built centred on the origin along the FX y axis, so the affine turns it
		// to the beam direction and moves it to the midpoint of the two ends.
		cylinder = new Cylinder(r, height);
		// add rotation so that cylinder direction matches two distinct points
		double rotVertical = -Math.PI/2 - Math.atan2(y2-y1, x2-x1);
		double rotHorizontal = Math.PI/2 + Math.atan2(z2-z1, Math.hypot(x2-x1, y2-y1));
		double[][] rotMX = Matrix.rotationMatrix3DY(Math.sin(-rotVertical), Math.cos(rotVertical));
		double[][] rotMY = Matrix.rotationMatrix3DX(Math.sin(-rotHorizontal), Math.cos(rotHorizontal));
		double[][] rotM = Matrix.multiply(rotMX, rotMY);
		cylinder.getTransforms().add(
				new Affine(
						rotM[0][0], rotM[0][1], rotM[0][2], (x2+x1)/2,
						rotM[1][0], rotM[1][1], rotM[1][2], -(z2+z1)/2,
						rotM[2][0], rotM[2][1], rotM[2][2], (y2+y1)/2
						)
				);
		PhongMaterial material = new PhongMaterial(color);
		material.setSpecularColor(Color.WHITE);
		cylinder.setMaterial(material);
	}

	@Override
	public Shape3D getFXobj() {
		return cylinder;
	}

	@Override
	public Shape getShaddow(double slideX, double slideY, double shaddowZ, Color shaddowColor) {
		Polygon shaddow = new Polygon();
		// spremeni koordinate glede na projekcijo v shaddow plane
		double shaddowX1 = x1 + slideX*(z1-shaddowZ);
		double shaddowY1 = y1 + slideY*(z1-shaddowZ);
		double shaddowX2 = x2 + slideX*(z2-shaddowZ);
		double shaddowY2 = y2 + slideY*(z2-shaddowZ);
		double midPX = (shaddowX2 + shaddowX1)/2; // sredina med x1 in x2
		double midPY = (shaddowY2 + shaddowY1)/2; // sredina med y1 in y2
		double wx = shaddowX2 - shaddowX1;  // short vector [x2-x1, y2-y1]
		double wy = shaddowY2 - shaddowY1;  //   (from one end C point to the other one)
		double wL = Math.hypot(wx, wy);     // lenght of vector [x2-x1, y2-y1]
		// If both ends project to the same point, wL is 0 and all corners become NaN.
		double wnx = wx * r / wL;           // scaled vector [x2-x1, y2-y1], direction from p1 to p2
		double wny = wy * r / wL;           //   (from one end C point to the other one)
		// rectangle corners around the midpoint, offset by r perpendicular to the beam
		Double[] points = new Double[8];
		// (-wny, wnx) is the beam direction turned 90deg with length r, so the rectangle is 2r
		// wide.
		points[0]=-wx/2-wny;  points[1]=-wy/2+wnx;
		points[2]= wx/2-wny;  points[3]= wy/2+wnx;
		points[4]= wx/2+wny;  points[5]= wy/2-wnx;
		points[6]=-wx/2+wny;  points[7]=-wy/2-wnx;
		shaddowX1 = midPX; shaddowY1 = midPY;
		
		shaddow.getPoints().addAll(points);
		shaddow.setTranslateX(shaddowX1);
		shaddow.setTranslateY(-shaddowZ);
		shaddow.setTranslateZ(shaddowY1);
		// Rx(90) lays the 2D shape into the FX x-z plane so polygon y becomes world y. The
		// translations then place it at the midpoint at height shaddowZ.
		shaddow.getTransforms().add(new Rotate(90, Rotate.X_AXIS)); // Rx(90)
		shaddow.setFill(shaddowColor);
		return shaddow;
	}

}
