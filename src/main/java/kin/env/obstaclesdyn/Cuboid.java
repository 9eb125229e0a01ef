package kin.env.obstaclesdyn;

import basics.math.Geom;
import basics.math.Matrix;
import basics.math.rot.RotoTranslation;
import basics.math.solids.Polyhedron;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import kin.dyn.TouchPoint;
import kin.env.geom.Geom2D;
import kin.env.obstacles.PolyhedricObstacle;

/**
 * A cuboid that can be moved and thrown around.
 * 
 */
public class Cuboid extends PolyhedricObstacle{
	
	/** Position in [x,y,z]  */
	public double[] center;
	
	/** Pose of the cuboid by rotation and translation.  */
	public RotoTranslation pose;
	
	/** Dimension in x from center of the object to the side. */
	public double sizeXhalf;
	
	/** Dimension in y from center of the object to the side. */
	public double sizeYhalf;
	
	/** Dimension in z from center of the object to the side. */
	public double sizeZhalf;
	
	/** Original position */
	public double[] orgCenter;
	
	/** Original pose  */
	public RotoTranslation orgPose;

	/** Personal ID */
	public int id = -1;
	
	/** Velocity x */
	public double vx = 0;
	
	/** Velocity y */
	public double vy = 0;
	
	/** Velocity z */
	public double vz = 0;

	/** Color (JRE) */
	public int[] colI = null;

	/** Color (JRE) */
	public Color col = null;

	/** Color (JavaFX) */
	public javafx.scene.paint.Color colFX = null;
	
	/** Has this object been gripped by someone? */
	private boolean gripped = false;
	
	/** Touch points (and their positions) the object was gripped the last time. */
	private HashMap<TouchPoint, double[]> initialGrippTouchPoints = null;
	
	/** Pose the object had the last time it was initially gripped. */
	private RotoTranslation initialGrippPose = null;
	
	/**
	 * Copy creator
	 * @param copyFrom
	 */
	public Cuboid(Cuboid copyFrom){
		// The polyhedron starts as null and is built by createPolyhedron inside copyValuesFrom.
		super((Polyhedron)null);
		copyValuesFrom(copyFrom);
	}
	
	/**
	 * Copies values from the passed cuboid.
	 * @param copyFrom
	 */
	public void copyValuesFrom(Cuboid copyFrom){
		// The center, orgCenter and colI arrays and both poses are shared with copyFrom, not
		// duplicated. Grip state is not copied, so a copy starts ungripped.
		center = copyFrom.center;
		pose = copyFrom.pose;
		sizeXhalf = copyFrom.sizeXhalf;
		sizeYhalf = copyFrom.sizeYhalf;
		sizeZhalf = copyFrom.sizeZhalf;
		orgCenter = copyFrom.orgCenter;
		orgPose = copyFrom.orgPose;
		id = copyFrom.id;
		vx = copyFrom.vx;
		vy = copyFrom.vy;
		vz = copyFrom.vz;
		colI = copyFrom.colI;
		col = copyFrom.col;
		colFX = copyFrom.colFX;
		// Sizes and pose changed, so the corners must be rebuilt from them.
		createPolyhedron();
	}

	/**
	 * @param id
	 * @param cx
	 * @param cy
	 * @param cz
	 * @param sizeX
	 * @param sizeY
	 * @param sizeZ
	 * @param color
	 */
	public Cuboid(int id, double cx, double cy, double cz, double sizeX, double sizeY, double sizeZ, int[] color){
		super((Polyhedron)null);
		
		this.id = id;
		this.center = new double[]{cx, cy, cz};
		this.pose = RotoTranslation.create(center);
		
		this.orgCenter = new double[]{cx, cy, cz};
		this.orgPose = RotoTranslation.create(pose);
		
		// Half sizes are stored, e.g. sizeX 2 gives sizeXhalf 1, so that corners are plus or minus
		// these values.
		this.sizeXhalf = sizeX/2;
		this.sizeYhalf = sizeY/2;
		this.sizeZhalf = sizeZ/2;
		
		// Needs pose and the half sizes set first, because the corners are computed from both.
		createPolyhedron();
		
		defineColor(color);
	}
	
	/**
	 * Creates the polyhedron for this cuboid.
	 */
	private void createPolyhedron(){
		// Corners c1..c8 step through minus and plus: x alternates fastest, then y, then z.
		double[] c1 = pose.rotoTranslate(new double[]{-sizeXhalf, -sizeYhalf, -sizeZhalf});
		double[] c2 = pose.rotoTranslate(new double[]{ sizeXhalf, -sizeYhalf, -sizeZhalf});
		double[] c3 = pose.rotoTranslate(new double[]{-sizeXhalf,  sizeYhalf, -sizeZhalf});
		double[] c4 = pose.rotoTranslate(new double[]{ sizeXhalf,  sizeYhalf, -sizeZhalf});
		double[] c5 = pose.rotoTranslate(new double[]{-sizeXhalf, -sizeYhalf,  sizeZhalf});
		double[] c6 = pose.rotoTranslate(new double[]{ sizeXhalf, -sizeYhalf,  sizeZhalf});
		double[] c7 = pose.rotoTranslate(new double[]{-sizeXhalf,  sizeYhalf,  sizeZhalf});
		double[] c8 = pose.rotoTranslate(new double[]{ sizeXhalf,  sizeYhalf,  sizeZhalf});
		updatePolyhedron(new Polyhedron(c1,c2,c3,c4,c5,c6,c7,c8));
	}

	/**
	 * Defines the color of the cuboid.
	 * @param colI
	 */
	private void defineColor(int[] colI){
		this.colI = colI;
		this.col = new Color(colI[0], colI[1], colI[2]);
		this.colFX = javafx.scene.paint.Color.rgb(colI[0], colI[1], colI[2]);
	}

	/**
	 * Resets the cuboid to the original pose and clears any excitation.
	 */
	public void resetCuboid(){
		this.pose = RotoTranslation.create(orgPose);
		this.center = orgCenter.clone();
		createPolyhedron();
		vx = 0;
		vy = 0;
		vz = 0;
	}
	
	
	/**
	 * Moves the prism to the passed position.
	 * @param toPosition
	 */
	public void moveTo( double[] toPosition ){
		center = toPosition;
		// Keeps the rotation and replaces only the translation. Each pose change rebuilds the
		// polyhedron so the two never disagree.
		pose = RotoTranslation.create(pose.getRotationMatrix(), center);
		createPolyhedron();
	}
	
	/**
	 * Moves the prism by the passed amount.
	 * @param deltaPosition
	 */
	public void moveBy( double[] deltaPosition ){
		center = Matrix.add(center, deltaPosition);
		pose = RotoTranslation.create(pose.getRotationMatrix(), center);
		createPolyhedron();
	}
	
	/**
	 * Applies the passed delta rotation onto the prism (by multiplying its current rotation matrix *after* the new one).
	 * @param deltaRotation
	 */
	public void applyDeltaRotation( double[][] deltaRotation ){
		// The delta rotation is applied on the left, in world axes, about the unchanged center.
		pose = RotoTranslation.create(Matrix.multiply(deltaRotation, pose.getRotationMatrix()), center);
		createPolyhedron();
	}
	
	/**
	 * Applies the passed delta pose onto the prism.
	 * @param deltaPose
	 */
	public void applyDeltaRotoTranslation( RotoTranslation deltaPose ){
		// The delta may translate as well, so the center is read back from the composed pose.
		pose = RotoTranslation.create(pose, deltaPose);
		center = pose.getTranslation();
		createPolyhedron();
	}
	
	/**
	 * Sets the new passed world pose.
	 * @param pose
	 */
	public void setNewPose( RotoTranslation pose ){
		this.pose = pose;
		this.center = this.pose.getTranslation();
		createPolyhedron();
	}
	
	
	/**
	 * @return The world center.
	 */
	public double[] center(){
		return center;
	}
	
	/**
	 * @return The velocity as [vx,vy,vz]
	 */
	public double[] velocity(){
		// Returns a new array, so writing to it does not change vx, vy or vz.
		return new double[]{vx,vy,vz};
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	public Geom2D getGeom() {
		// Height and 2D queries are not defined for cuboids; callers must check for this type
		// before using them.
		throw new UnsupportedOperationException("Cuboids do not support getGeom()");
	}

	@Override
	public double getHeight() {
		throw new UnsupportedOperationException("Cuboids do not support getHeight()");
	}

	@Override
	public double getHeight(double x, double y) {
		throw new UnsupportedOperationException("Cuboids do not support getHeight(x,y)");
	}

	@Override
	public double getLowerHeight() {
		throw new UnsupportedOperationException("Cuboids do not support getLowerHeight()");
	}

	@Override
	public double getLowerHeight(double x, double y) {
		throw new UnsupportedOperationException("Cuboids do not support getLowerHeight(x,y)");
	}

	@Override
	public double[] centerOfGravity() {
		return this.center;
	}

	public double[] insideOut(double[] x) {
		// Points outside the box give null. A point exactly on a face still counts as inside
		// because the test uses >.
		double[] ownColPrism = pose.rotoTranslateInverse(x);
		if( Math.abs(ownColPrism[0]) > sizeXhalf ||  Math.abs(ownColPrism[1]) > sizeYhalf || Math.abs(ownColPrism[2]) > sizeZhalf ){
			return null;
		}

		// Distance from the local point to each of the six faces, in order +x, -x, +y, -y, +z, -z.
		double iHits[] = new double[]{
				sizeXhalf-ownColPrism[0],
				ownColPrism[0]+sizeXhalf,

				sizeYhalf-ownColPrism[1],
				ownColPrism[1]+sizeYhalf,

				sizeZhalf-ownColPrism[2],
				ownColPrism[2]+sizeZhalf
		};

		// Each outward face normal is scaled by that face's depth. For example, half sizes 1 and
		// local point (0.8,0,0) give depths [0.2,1.8,1,1,1,1], so the result is (0.2,0,0) rotated
		// into world.
		double[][] n = new double[][]{
				{  iHits[0] , 0         , 0 },
				{ -iHits[1] , 0         , 0 },
				{  0        , iHits[2]  , 0 },
				{  0        ,-iHits[3]  , 0 },
				{  0        , 0         , iHits[4] },
				{  0        , 0         ,-iHits[5] }
		};

		//What is minimal dimension?
		int minI = Matrix.indexOfSmallest(iHits);

		//return the smallest dimension normal
		return pose.rotate(n[minI]);
	}

	@Override
	public double[][][] nearestPoint3D(double x, double y, double z) {

		// Works in the box frame, so the face, edge and corner tests are plain per-axis
		// comparisons.
		double[] localPoint = pose.rotoTranslateInverse(new double[]{x,y,z});

		//Find nearest point
		boolean inX = Math.abs(localPoint[0]) < sizeXhalf;
		// The test is strict, so a coordinate exactly on a face counts as outside on that axis and
		// yields an edge or corner. A coordinate of 0 falls into the negative-side branches.
		boolean inY = Math.abs(localPoint[1]) < sizeYhalf;
		boolean inZ = Math.abs(localPoint[2]) < sizeZhalf;

		//If two dimensions are inside -> must be a face
		if( inX && (inY) ){//outside index = Z
			// A point inside on all three axes also lands here and is put on the +z or -z face by
			// its z sign, not on the nearest face.
			if( localPoint[2] > 0 ){
				return createNearestResult1Normal(localPoint[0], localPoint[1], sizeZhalf, 0,0,1.0 );
			}else{
				return createNearestResult1Normal(localPoint[0], localPoint[1], -sizeZhalf, 0,0,-1.0 );
			}
		}
		
		if( inX && (inZ) ){//outside index = Y
			if( localPoint[1] > 0 ){
				return createNearestResult1Normal(localPoint[0], sizeYhalf, localPoint[2], 0,1.0,0 );
			}else{
				return createNearestResult1Normal(localPoint[0], -sizeYhalf, localPoint[2], 0,-1.0,0 );
			}
		}
		
		if( inY && (inZ) ){//outside index = X
			if( localPoint[0] > 0 ){
				return createNearestResult1Normal(sizeXhalf, localPoint[1], localPoint[2], 1.0,0,0 );
			}else{
				return createNearestResult1Normal(-sizeXhalf, localPoint[1], localPoint[2], -1.0,0,0 );
			}
		}
		
		//If only one dimension is inside -> must be an edge
		if( inX ){
			if( localPoint[1] > 0 ){
				if( localPoint[2] > 0 ){
					return createNearestResult2Normals(localPoint[0], sizeYhalf, sizeZhalf, 0,1.0,0,  0,0,1.0);
				}else{
					return createNearestResult2Normals(localPoint[0], sizeYhalf, -sizeZhalf, 0,1.0,0,  0,0,-1.0);
				}
			}else{//<0
				if( localPoint[2] > 0 ){
					return createNearestResult2Normals(localPoint[0], -sizeYhalf, sizeZhalf, 0,-1.0,0,  0,0,1.0);
				}else{
					return createNearestResult2Normals(localPoint[0], -sizeYhalf, -sizeZhalf, 0,-1.0,0,  0,0,-1.0);
				}
			}
		}
		
		if( inY ){
			if( localPoint[0] > 0 ){
				if( localPoint[2] > 0 ){
					return createNearestResult2Normals(sizeXhalf, localPoint[1], sizeZhalf, 1.0,0,0,  0,0,1.0);
				}else{
					return createNearestResult2Normals(sizeXhalf, localPoint[1], -sizeZhalf, 1.0,0,0,  0,0,-1.0);
				}
			}else{//<0
				if( localPoint[2] > 0 ){
					return createNearestResult2Normals(-sizeXhalf, localPoint[1], sizeZhalf, -1.0,0,0,  0,0,1.0);
				}else{
					return createNearestResult2Normals(-sizeXhalf, localPoint[1], -sizeZhalf, -1.0,0,0,  0,0,-1.0);
				}
			}
		}
		
		if( inZ ){
			if( localPoint[0] > 0 ){
				if( localPoint[1] > 0 ){
					return createNearestResult2Normals(sizeXhalf, sizeYhalf, localPoint[2], 1.0,0,0,  0,1.0,0);
				}else{
					return createNearestResult2Normals(sizeXhalf, -sizeYhalf, localPoint[2], 1.0,0,0,  0,-1.0,0);
				}
			}else{//<0
				if( localPoint[1] > 0 ){
					return createNearestResult2Normals(-sizeXhalf, sizeYhalf, localPoint[2], -1.0,0,0,  0,1.0,0);
				}else{
					return createNearestResult2Normals(-sizeXhalf, -sizeYhalf, localPoint[2], -1.0,0,0,  0,-1.0,0);
				}
			}
		}
		
		//If all dimensions are outside, it must be a corner
		if( localPoint[0] > 0 ){
			if( localPoint[1] > 0 ){
				if( localPoint[2] > 0 ){
					return createNearestResult3Normals(sizeXhalf, sizeYhalf, sizeZhalf,    1.0,0,0,  0,1.0,0,  0,0,1.0);
				}else{
					return createNearestResult3Normals(sizeXhalf, sizeYhalf, -sizeZhalf,   1.0,0,0,  0,1.0,0,  0,0,-1.0);
				}
			}else{
				if( localPoint[2] > 0 ){
					return createNearestResult3Normals(sizeXhalf, -sizeYhalf, sizeZhalf,   1.0,0,0,  0,-1.0,0,  0,0,1.0);
				}else{
					return createNearestResult3Normals(sizeXhalf, -sizeYhalf, -sizeZhalf,  1.0,0,0,  0,-1.0,0,  0,0,-1.0);
				}
			}
		}else{//<0
			if( localPoint[1] > 0 ){
				if( localPoint[2] > 0 ){
					return createNearestResult3Normals(-sizeXhalf, sizeYhalf, sizeZhalf,    -1.0,0,0,  0,1.0,0,  0,0,1.0);
				}else{
					return createNearestResult3Normals(-sizeXhalf, sizeYhalf, -sizeZhalf,   -1.0,0,0,  0,1.0,0,  0,0,-1.0);
				}
			}else{
				if( localPoint[2] > 0 ){
					return createNearestResult3Normals(-sizeXhalf, -sizeYhalf, sizeZhalf,   -1.0,0,0,  0,-1.0,0,  0,0,1.0);
				}else{
					return createNearestResult3Normals(-sizeXhalf, -sizeYhalf, -sizeZhalf,  -1.0,0,0,  0,-1.0,0,  0,0,-1.0);
				}
			}
		}
	}
	
	
	/**
	 * Creates the nearest point result structure from the passed point (centric)
	 * and the normals given by the definition of the parameter.
	 * 
	 * The third field of the result is filled with null.
	 * 
	 * @param px Local point X
	 * @param py Local point Y
	 * @param pz Local point Z
	 * @param normal1x Local normal 1 X
	 * @param normal1y Local normal 1 Y
	 * @param normal1z Local normal 1 Z
	 * @return Result set
	 */
	private double[][][] createNearestResult1Normal(double px, double py, double pz,  double normal1x, double normal1y, double normal1z ){
		
		// Result layout: [0] holds one world point, [1] the world normals (one, two or three), and
		// [2] is always null.
		double[] point = pose.rotoTranslate(new double[]{px,py,pz});

		double[] normal1 = pose.rotate(new double[]{normal1x,normal1y,normal1z});

		//Create and fill result array
		double[][][] result = new double[3][][];
		result[0] = new double[][]{point};
		result[1] = new double[][]{normal1};
		result[2] = null;

		return result;
	}
	

	/**
	 * Creates the nearest point result structure from the passed point (centric)
	 * and the normals given by the definition of the parameter.
	 * 
	 * The third field of the result is filled with null.
	 * 
	 * @param px Local point X
	 * @param py Local point Y
	 * @param pz Local point Z
	 * @param normal1x Local normal 1 X
	 * @param normal1y Local normal 1 Y
	 * @param normal1z Local normal 1 Z
	 * @param normal2x Local normal 2 X
	 * @param normal2y Local normal 2 Y
	 * @param normal2z Local normal 2 Z
	 * @return Result set
	 */
	private double[][][] createNearestResult2Normals(double px, double py, double pz,  double normal1x, double normal1y, double normal1z,  double normal2x, double normal2y, double normal2z ){
		
		double[] point = pose.rotoTranslate(new double[]{px,py,pz});

		double[] normal1 = pose.rotate(new double[]{normal1x,normal1y,normal1z});
		double[] normal2 = pose.rotate(new double[]{normal2x,normal2y,normal2z});

		//Create and fill result array
		double[][][] result = new double[3][][];
		result[0] = new double[][]{point};
		result[1] = new double[][]{normal1, normal2};
		result[2] = null;

		return result;
	}
	
	/**
	 * Creates the nearest point result structure from the passed point (centric)
	 * and the normals given by the definition of the parameter.
	 * 
	 * The third field of the result is filled with null.
	 * 
	 * @param px Local point X
	 * @param py Local point Y
	 * @param pz Local point Z
	 * @param normal1x Local normal 1 X
	 * @param normal1y Local normal 1 Y
	 * @param normal1z Local normal 1 Z
	 * @param normal2x Local normal 2 X
	 * @param normal2y Local normal 2 Y
	 * @param normal2z Local normal 2 Z
	 * @param normal3x Local normal 3 X
	 * @param normal3y Local normal 3 Y
	 * @param normal3z Local normal 3 Z
	 * @return Result set
	 */
	private double[][][] createNearestResult3Normals(double px, double py, double pz,  double normal1x, double normal1y, double normal1z,  double normal2x, double normal2y, double normal2z, double normal3x, double normal3y, double normal3z ){
		
		double[] point = pose.rotoTranslate(new double[]{px,py,pz});

		double[] normal1 = pose.rotate(new double[]{normal1x,normal1y,normal1z});
		double[] normal2 = pose.rotate(new double[]{normal2x,normal2y,normal2z});
		double[] normal3 = pose.rotate(new double[]{normal3x,normal3y,normal3z});

		//Create and fill result array
		double[][][] result = new double[3][][];
		result[0] = new double[][]{point};
		result[1] = new double[][]{normal1, normal2, normal3};
		result[2] = null;

		return result;
	}
	
	/**
	 * The first call only records each touch point's world position and the current pose, and
	 * leaves gripped false. Later calls move the box by the motion of the touch points seen at
	 * that first call.
	 */
	public void setGripped(ArrayList<TouchPoint> tpVec){
		
		//Called the first time?
		if( initialGrippTouchPoints == null ){
			
			initialGrippTouchPoints = new HashMap<TouchPoint, double[]>();
			for( TouchPoint tp : tpVec ){
				initialGrippTouchPoints.put(tp, tp.getPositionWorld());
			}
			initialGrippPose = pose;
			gripped = false;
			return;
		}
		
		
		//Find and collect points that have been in contact initially as well
		ArrayList<double[]> pointsInitial = new ArrayList<double[]>();
		ArrayList<double[]> pointsCurrent = new ArrayList<double[]>();
		for( TouchPoint tp : tpVec ){
			
			//If it has been in contact initially
			double[] pos = initialGrippTouchPoints.get(tp);
			if( pos != null ){
				pointsInitial.add(pos);
				pointsCurrent.add(tp.getPositionWorld());
			}
		}
		
		//If less than 4 points -> no grip
		if( pointsInitial.size() < 4 ){
			// Fewer than four matched points clears the recorded state, so the next call starts
			// over as a first call.
			unsetGripped();
			return;
		}
		
		//Compute the rototranslation from initial to current pose
		RotoTranslation deltaPose = null;
		// Any exception from the fit is handled like a null result.
		try{
			deltaPose = Geom.getRotoTranslationObj3D(pointsInitial, pointsCurrent);
		}catch( Exception e ){
		}
		
		//If no delta pose -> cannot set pose
		if( deltaPose == null ){
			unsetGripped();
			return;
		}
		
		//set pose delta
		
		gripped = true;
		// The delta is composed onto the pose from the first call, not the current pose, so each
		// call sets the absolute pose from that reference.
		setNewPose( RotoTranslation.create(this.initialGrippPose, deltaPose) ); 
	}
	
	public void unsetGripped(){
		// Clearing the recorded touch points makes the next setGripped call record a new
		// reference.
		gripped = false;
		initialGrippTouchPoints = null;
		initialGrippPose = null;
	}
	
	public boolean isGripped(){
		return gripped;
	}

}
