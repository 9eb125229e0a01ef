package kin.render;

/**
 * Central (pinhole) projection of 3D world points (x east, y north, z up) onto the view plane of a
 * camera. The camera looks along its azimuth (0: along +y, growing toward +x) and is tilted down
 * by its elevation. Projected points are relative to the view centre, x to the right and y down,
 * with the view distance (depth along the line of sight) as third value. Points behind the camera
 * project to NaN.
 */
public class Projection {
	/** Horizontal field of view of the square view, in rad. */
	private static final double FIELD_OF_VIEW = Math.toRadians(60);

	/** Camera position. */
	public double cameraX, cameraY, cameraZ;

	/** Focal length in pixels. */
	private double focal;

	/** Line of sight, right and up axes of the view, as unit vectors. */
	private double[] sight, right, up;

	public Projection(int w, int h, double camX, double camY, double camZ, double sinAzimuth, double cosAzimuth,
			double sinElevation, double cosElevation) {
		this.cameraX = camX;
		this.cameraY = camY;
		this.cameraZ = camZ;
		this.focal = (w / 2.0) / Math.tan(FIELD_OF_VIEW / 2);
		this.sight = new double[] { cosElevation * sinAzimuth, cosElevation * cosAzimuth, -sinElevation };
		this.right = new double[] { cosAzimuth, -sinAzimuth, 0 };
		this.up = new double[] { sinElevation * sinAzimuth, sinElevation * cosAzimuth, cosElevation };
	}

	/** Projects a point: {x, y, view distance}. */
	public double[] project2D(double[] p3) {
		double dx = p3[0] - cameraX, dy = p3[1] - cameraY, dz = p3[2] - cameraZ;
		double depth = dx * sight[0] + dy * sight[1] + dz * sight[2];
		if (depth <= 0)
			return new double[] { Double.NaN, Double.NaN, depth };
		return new double[] {
				focal * (dx * right[0] + dy * right[1] + dz * right[2]) / depth,
				-focal * (dx * up[0] + dy * up[1] + dz * up[2]) / depth,
				depth };
	}

	/** Projects each point of a polygon: {x, y, view distance} per point. */
	public double[][] project2D(double[][] poly3) {
		double[][] poly2 = new double[poly3.length][];
		for (int i = 0; i < poly3.length; i++)
			poly2[i] = project2D(poly3[i]);
		return poly2;
	}

	/** Projects a sphere's centre and radius: {x, y, view distance, projected radius}. */
	public double[] projectPointAndRad2D(double[] p3, double r) {
		double[] p2 = project2D(p3);
		return new double[] { p2[0], p2[1], p2[2], focal * r / p2[2] };
	}
}
