/*
 * Builds a flat two-triangle quad at ground height from four corners, maps it to JavaFX as (x, -z,
 * y) and casts no shadow.
 */
package kin.renderfx.renderobj;

import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.TriangleMesh;

/**
 * Representation of data grid below main objects on ground floor
 */
public class BottomGridFX extends RenderObjFX {
	// fill colors of checker board
	public static final Color FILLCOLOR1 = Color.rgb(255,230,230);  // odd colored cells
	public static final Color FILLCOLOR2 = Color.rgb(180,180,230);  // even colored cells
	private MeshView meshView;

	public BottomGridFX(float x1, float y1, float x2, float y2, float x3, float y3,
			float x4, float y4, float height, Color color) {
		// Points are stored in corner order 2, 1, 3, 4, so mesh index 0 is corner 2.
		float[] points =  {x2, -height, y2, x1, -height, y1, x3, -height, y3, x4, -height, y4};
        float[] ctexs = {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};
        // Each face is three point/texcoord index pairs, so these form two triangles: points 2,0,1
        // and 2,1,3, which are corners 3,2,1 and 3,1,4 sharing the 3–1 diagonal.
        int[] faces = {2,3,0, 2,1,0, 2,3,1, 0,3,1};
		TriangleMesh mesh = new TriangleMesh();
		mesh.getPoints().setAll(points);
		mesh.getTexCoords().setAll(ctexs);
		mesh.getFaces().setAll(faces);
		meshView = new MeshView(mesh);
		PhongMaterial material = new PhongMaterial(color);
		meshView.setMaterial(material);
	}

	@Override
	public Shape3D getFXobj() {
		return meshView;
	}

	@Override
	public Shape getShaddow(double slideX, double slideY, double shaddowZ, Color shaddowColor) {
		return null; // grid does not cast shaddows
	}
}
