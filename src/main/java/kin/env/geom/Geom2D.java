package kin.env.geom;

public abstract class Geom2D {
	/** Bestimmt, ob die gegebene Raum-Koordinate innerhalb der Fläche liegt. */
	public abstract boolean isInside(double px,double py);

	/** Liefert den Punkt auf dem Rand des Polygons, der der gegebenen Raum-Koordinate am nächsten liegt. */
	public abstract double[] nearestBorderPoint(double px,double py);
	/** Liefert den Punkt auf dem Rand des Polygons, der der gegebenen Raum-Koordinate am nächsten liegt,
	 * sowie den zu dieser Seite orthogonalen Einheitsvektor im Format 
	 * <tt>{{Randpunkt-X,Randpunkt-Y},{Vektor-X,Vektor-Y}}</tt><br>
	 * FIXME: ... oder im Format <tt>{{
	 *   "Nächster Randpunkt X","Nächster Randpunkt Y",
	 *   "Einheitsvektor X","Einheitsvektor Y",
	 *   "This pointer"
	 * }}</tt>*/
	public abstract double[][] nearest(double px,double py);
	/** Bestimmt die Entfernung der Raum-Koordinate zum nächstgelegenen Punkt auf dem Rand des Polygons */
	public double distanceToBorder(double px, double py) {
		// Relies on nearestBorderPoint never returning null.
		double[] borderPoint = nearestBorderPoint(px,py);
		return Math.hypot(borderPoint[0]-px,borderPoint[1]-py);
	}

	/**
	 * The subclasses shown throw IllegalArgumentException when the segment does not meet the
	 * border.
	 */
	public abstract double[] intersectingBorderPoint(double x1,double y1,double x2,double y2);
	/** Bestimmt die erste Kollision mit dem Gesichtsfeld (vom Punkt px,py aus),
	 * wobei (dx,dy) der Entfernungsvektor zum Ende des Gesichtsfeldes ist.*/
	public abstract double[] intersectWithLineOfSight(double px,double py,double dx,double dy);

	/**
	 * True only if the whole shape lies within the given box, bounds included.
	 */
	public abstract boolean isInsideMBR(double minX, double minY, double maxX, double maxY);

	public abstract double[][] getPoly2D();
	public abstract double[] center();
	/**
	 * Each vertex gets the height h as its third coordinate, so {1,2} with h=5 becomes {1,2,5}.
	 */
	public double[][] getPolyAs3D(double h) {
		double[][] poly2D = getPoly2D();
		double[][] poly3D = new double[poly2D.length][];
		for(int i=0;i<poly3D.length;i++)
			poly3D[i] = new double[] {poly2D[i][0],poly2D[i][1],h};
		return poly3D;
	}
}
