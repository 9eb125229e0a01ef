/*
 * Base for ball-shaped obstacles that are described only by a centre (cx,cy,cz) and a radius rad.
 * Footprint and height queries throw UnsupportedOperationException, so callers must handle balls
 * through the 3D methods instead. nearestPoint3D projects a point radially onto the surface.
 * moveOutObstacle tests the ball against each face of a polyhedric obstacle and keeps the deepest
 * penetration, expressed as a displacement.
 */
package kin.env.obstacles;

import basics.math.Geom;
import basics.math.Maths;
import basics.math.Matrix;
import basics.math.solids.Polyhedron;

import java.util.ArrayList;

import kin.env.geom.Geom2D;

/** A three dimensional sphere.<br>
 * Unlike polyhedric obstacles, getGeom() is NOT defined,
 * but geometry based methods like nearestPoint3D() and moveOutObstacle() are meant to operate on the sphere as a whole. */
public abstract class SphericalObstacle extends Obstacle{

	/** spherical shape */
	public double rad, cx,cy,cz;

	/** Equivalent to the obstacle's bounding box in x,y,z direction {x1,x2, y1,y2, z1,z2}
	 * @see Obstacle#getMBR() */
	@Override
	public double[] getMBR(){
		// Order is {xmin,xmax, ymin,ymax, zmin,zmax}, which the overlap tests below index into.
		return new double[]{cx-rad,cx+rad, cy-rad,cy+rad, cz-rad,cz+rad};
	}




//################################################################################################
//----------------------------  CLASS  -----------------------------------------------------------
//################################################################################################




	public SphericalObstacle(){super(null);}

	/**
	 * The constructor passes null as the footprint, so there is no 2D geometry to return.
	 */
	@Override
	public Geom2D getGeom() {throw new UnsupportedOperationException("Balls do not support getGeom()");}

	@Override
	public double[] centerOfGravity(){
		return new double[]{cx, cy, cz};
	}

	@Override
	public double getHeight(){throw new UnsupportedOperationException("Balls do not support getHeight()");}

	@Override
	public double getHeight(double x, double y){throw new UnsupportedOperationException("Balls do not support getHeight(x,y)");}

	@Override
	public double getLowerHeight(){throw new UnsupportedOperationException("Balls do not support getLowerHeight()");}

	@Override
	public double getLowerHeight(double x, double y){throw new UnsupportedOperationException("Balls do not support getLowerHeight(x,y)");}

	/** @see kin.env.obstacles.Obstacle#nearestPoint3D(double, double, double) */
	@Override
	public double[][][] nearestPoint3D(double x, double y, double z){
		double diffX = x-cx;
		double diffY = y-cy;
		double diffZ = z-cz;
		double dist = Maths.hypot(diffX, diffY, diffZ);
		// At the centre the direction is undefined, so the point on the +x side with normal
		// (1,0,0) is returned.
		if(dist < 1e-10) return new double[][][] {{{cx+rad, cy, cz}}, {{1,0,0}}, null};

		double fact = rad/dist;
		// Scales the offset to length rad, which also carries points inside the ball out to its
		// surface; e.g. centre at the origin, rad 2 and point (0,0,4) give (0,0,2) with normal
		// (0,0,1).
		return new double[][][] {{{cx + diffX*fact, cy + diffY*fact, cz + diffZ*fact}}, {{diffX/dist, diffY/dist, diffZ/dist}}, null};
	}


	@Override
	public ArrayList<double[][]> moveOutObstacle(PolyhedricObstacle poly){
		Polyhedron poi = poly.getPolyhedron();

		double[] mbr2 = getMBR();
		double[] mbrB = poi.getMBR();
		// Quick rejection when the two bounding boxes fail to overlap on any one axis.
		if(   mbr2[1]<mbrB[0] || mbr2[0]>mbrB[1] // x
			||mbr2[3]<mbrB[2] || mbr2[2]>mbrB[3] // y
			||mbr2[5]<mbrB[4] || mbr2[4]>mbrB[5] // z
		) return null;
		double[][] biggest = null;
		double dist2 = -1;
		for(int i=0; i<poi.surfaceCount(); ++i){
			double[][] tmp = deepestPointInObstacle(poi.getSurface(i), poi.getPlane(i), poi.getSurfaceMBR(i));
			if(tmp == null) continue;		// null means no collision with this surface
			double dist = Matrix.magnitude(tmp[1]);
			// Keeps the face whose displacement is longest, i.e. the deepest penetration; the
			// method returns a list holding that one entry, or null when no face touches.
			if(dist > dist2){
				dist2 = dist;
				biggest = tmp;
			}
		}
		if(biggest == null) return null;

		ArrayList<double[][]> ret = new ArrayList<>();
		ret.add(biggest);
		return ret;
	}

	private double[][] deepestPointInObstacle(double[][] surfacePt3D, double[][] plane, double[] mbrB){
		double[] mbr2 = getMBR();
		if(   mbr2[1]<mbrB[0] || mbr2[0]>mbrB[1] // x
			||mbr2[3]<mbrB[2] || mbr2[2]>mbrB[3] // y
			||mbr2[5]<mbrB[4] || mbr2[4]>mbrB[5] // z
		) return null;

		double[] center = new double[]{cx,cy,cz};
		// First case: the plane point nearest the centre, accepted when it is closer than the
		// radius and lies inside the face polygon.
		double[][] nearest = Geom.nearestPlanePoint(plane[0], plane[1], center);
		double distCenter = Matrix.distance(nearest[0], center);
		if(distCenter<rad && Geom.insidePolygon3D(surfacePt3D, plane, nearest[0]))
			return createResult(nearest[0], center, distCenter);

		double minDist = Double.POSITIVE_INFINITY;
		double[] nearestPoint = null;
		// Otherwise the face can only touch the ball along its edges, so each edge from vertex i
		// to the next is tested, wrapping back to vertex 0.
		for(int i=0; i<surfacePt3D.length; ++i){
			double[] s1 = surfacePt3D[i];
			double[] s2 = surfacePt3D[(i+1)%surfacePt3D.length];
			double[] dif = Matrix.sub(s2, s1);
			// an edge out of reach of the sphere cannot touch it, but the other edges still may
			if(   mbr2[1]<Math.min(s1[0],s2[0]) || mbr2[0]>Math.max(s1[0],s2[0]) // x
				||mbr2[3]<Math.min(s1[1],s2[1]) || mbr2[2]>Math.max(s1[1],s2[1]) // y
				||mbr2[5]<Math.min(s1[2],s2[2]) || mbr2[4]>Math.max(s1[2],s2[2]) // z
			) continue;

			double[] ratios = Geom.intersectionRatioLineSphere(cx,cy,cz, rad, s1[0],s1[1],s1[2], dif[0],dif[1],dif[2]);
			// Null means the edge's line misses the ball.
			if(ratios==null) continue;
			double[] pr = Geom.projectOnLine3D(s1, dif, center);
			if(pr==null) continue;
			double t = Math.min(Math.max(pr[3], 0),1);	// minimum distance is constrained to line segment
			// The clamped closest point must lie between the line's two sphere crossings, which
			// places it inside the ball.
			if(t>ratios[0] || t<ratios[1]) continue;
			double[] spt = Matrix.add(s1, Matrix.multiply(dif, t));
			double dist3 = Matrix.distance(center, spt);
			if(dist3 < minDist){
				minDist = dist3;
				nearestPoint = spt;
			}
		}
		if(nearestPoint==null) return null;
		return createResult(nearestPoint, center, minDist);
	}

	/**
	 * Returns a vector along nearest-center with length rad-min; e.g. rad 2 and min 0.5 give
	 * factor 3 and length 1.5, which carries the contact point to the sphere surface. When min is
	 * near 0 the direction is undefined and (0,0,rad) is used instead.
	 */
	private double[][] createResult(double[] nearest, double[] center, double min){
		if(min<1e-9) return new double[][]{nearest, new double[]{0,0,rad}, null};
		return new double[][]{nearest, Matrix.multiply(Matrix.sub(nearest, center), rad/min-1), null};
	}
}
