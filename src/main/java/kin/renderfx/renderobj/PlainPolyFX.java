/*
 * Turns a list of 3D polygon vertices into a filled JavaFX mesh by fanning triangles out from the
 * vertex centroid. It also projects the same vertices onto a horizontal plane as a 2D shadow
 * polygon. The inverseOrder flag reverses the vertex order in the mesh only, which flips the
 * triangle winding; the shadow always uses the given order.
 */
package kin.renderfx.renderobj;

import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;

public class PlainPolyFX extends RenderObjFX {
	private double[][] polygon3D;
	private MeshView meshView;

	public PlainPolyFX(double[][] polygon3D, Color color) {
		init(polygon3D, color, false);
	}

	public PlainPolyFX(double[][] polygon3D, Color color, boolean inverseOrder) {
		init(polygon3D, color, inverseOrder);
	}

	private void init(double[][] polygon3D, Color color, boolean inverseOrder) {
		this.polygon3D = polygon3D;
		// The centroid is summed and averaged in float; it becomes mesh point 0, the shared apex
		// of the fan.
		float cx = 0, cy = 0, cz = 0;
		for (int i=0; i<polygon3D.length; i++) {
			cx += (float)polygon3D[i][0];
			cy += (float)polygon3D[i][1];
			cz += (float)polygon3D[i][2];
		}
		cx /= polygon3D.length;
		cy /= polygon3D.length;
		cz /= polygon3D.length;
        // Holds the centroid plus one xyz triple per vertex, each mapped to JavaFX as (x, -z, y).
        float[] points = new float[3*polygon3D.length+3];
        float[] ctexs = {0.0f, 0.0f};
        int[] faces = new int[polygon3D.length * 6];                
        points[0]=cx; points[1]=-cz; points[2]=cy;
		for (int i=0; i<polygon3D.length; i++) {
			int ip = inverseOrder ? (polygon3D.length - 1 - i) : i;
			points[i*3+3]=(float)polygon3D[ip][0];  points[i*3+4]=-(float)polygon3D[ip][2];  points[i*3+5]=(float)polygon3D[ip][1];
	        // faces: fan triangle (center, vertex i, next vertex), all using texture coord 0
			int p1 = 0;
			int p2 = i + 1;
			// Wraps the last triangle back to vertex 1; a square gives faces (0,1,2), (0,2,3),
			// (0,3,4) and (0,4,1).
			int p3 = i + 2;  if (p3 > polygon3D.length) p3 = 1;
			faces[i*6] = p1;
			faces[i*6 + 1] = 0;
			faces[i*6 + 2] = p2;
			faces[i*6 + 3] = 0;
			faces[i*6 + 4] = p3;
			faces[i*6 + 5] = 0;
		}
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
		Polygon shaddow = new Polygon();
		Double[] points = new Double[2*polygon3D.length];
		for (int i=0; i<polygon3D.length; i++) {
			// Each vertex slides by slide*(z - shaddowZ): with z = 10, shaddowZ = 0 and slideX =
			// 0.5, x moves by 5.
			points[2*i]   = polygon3D[i][0] + slideX*(polygon3D[i][2]-shaddowZ); // x
			points[2*i+1] = polygon3D[i][1] + slideY*(polygon3D[i][2]-shaddowZ); // y
		}
		shaddow.getPoints().addAll(points);
		shaddow.setTranslateY(-shaddowZ);
		shaddow.getTransforms().add(new Rotate(90, Rotate.X_AXIS)); // Rx(90)
		shaddow.setFill(shaddowColor);
		return shaddow;
	}
}
