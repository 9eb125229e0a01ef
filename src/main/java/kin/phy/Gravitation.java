package kin.phy;

import basics.math.Geom;
import basics.math.Maths;
import basics.math.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kin.dyn.Body;
import kin.dyn.TouchPoint;
import kin.env.Environment;
import kin.env.obstacles.Obstacle;
import kin.env.obstaclesdyn.Ball;
import kin.env.obstaclesdyn.Cuboid;

public class Gravitation {

	private static final boolean CUBOID_EXPLICIT_GRIPPING = true;
	private static final boolean DEBUG_SPHERE = false;
	private static final boolean DEBUG_CUBOID = false;
	private static final String DEBUG_PROMPT = "GRAV> ";

	public static final double G = 9.81 * 2;
	private static final double MAX_V = 10.;
	private static final double MIN_COLLISION_DIST = 0.5;
	private static final double MIN_BOUNCE_V = 1.;
	private static final double MIN_TOTAL_V = .5;
	// cosine of 5 degrees
	private static final double COLLINEAR_ANGLE_COS = Math.cos(0.08726646259971647);

	private Environment environment;
	private ArrayList<Ball> balls;
	private ArrayList<Cuboid> cuboids;
	private ArrayList<TouchPoint> touchPoints; // touch points of robot links
	private double borders[];
	private double vGravZ;

	/**
	 * One contact list per cuboid, same index as cuboids, rebuilt at the end of each step.
	 */
	private ArrayList<double[][]>[] collisionsPerCuboid = null;

	/**
	 * Constructor
	 * 
	 * @param environment
	 */
	public Gravitation(Environment environment, ArrayList<Ball> balls,
			ArrayList<Cuboid> cuboids, ArrayList<TouchPoint> touchPoints) {

		this.environment = environment;
		this.balls = balls;
		this.cuboids = cuboids;
		this.touchPoints = touchPoints;

		borders = environment.getBorders();
		// Vertical velocity subtracted once per step from every ball and non-gripped cuboid.
		vGravZ = 0.981;
	}// constructor

	// ********************************* next frame
	// *****************************************************

	/***
	 * Time step for ball and cuboid mechanics
	 * 
	 * @param timeMillis
	 *            Time step (not used)
	 */
	public void computeGravitation(long timeMillis) {
		computeGravitationBalls();
		computeGravitationCuboids();
	}// computeGravitation

	/***
	 * Time step for ball mechanics
	 * 
	 */
	public void computeGravitationBalls() {

		// Find collisions for each ball
		// and reposition to be consistent where impossible
		ArrayList<double[][]> collisionPoints[] = new ArrayList[balls.size()];
		for (int i = 0; i < balls.size(); i++) {
			Ball ball = balls.get(i);
			collisionPoints[i] = repositionBallOnCollision(ball);
		}// for i

		// Adapt ball velocity by hard reflection according to angle of impact
		for (int i = 0; i < balls.size(); i++) {
			adaptBallVelocity(balls.get(i), collisionPoints[i]);
		}// for i

		// Reflection from/to other balls
		for (int i = 0; i < balls.size() - 1; i++) {
			Ball ballI = balls.get(i);
			for (int j = i + 1; j < balls.size(); j++) {
				ballReflection(ballI, balls.get(j));
			}// for j
		}// for i

		// Limit too strong velocities of balls
		for (Ball ball : balls) {
			// Speed is clamped to MAX_V, then anything under MIN_TOTAL_V is zeroed. Example: speed
			// 20 is scaled by 0.5 to 10.
			double v = Maths.hypot(ball.vx, ball.vy, ball.vz);
			if (v > MAX_V) {
				ball.vx *= MAX_V / v;
				ball.vy *= MAX_V / v;
				ball.vz *= MAX_V / v;
			}
			if (Maths.hypot(ball.vx, ball.vy, ball.vz) < MIN_TOTAL_V) {
				ball.vx = 0; // prevent extreme stop/go
				ball.vy = 0;
				ball.vz = 0;
			}
		}// for balls

		// Paralinear step
		for (Ball ball : balls) {
			// Velocities are displacements per step.
			ball.cx += ball.vx;
			ball.cy += ball.vy;
			ball.cz += ball.vz;

			// Wrap around borders rectangle
			if (ball.cx > borders[2])
				ball.cx -= (borders[2] - borders[0]);
			if (ball.cy > borders[3])
				ball.cy -= (borders[3] - borders[1]);
			if (ball.cx < borders[0])
				ball.cx += (borders[2] - borders[0]);
			if (ball.cy < borders[1])
				ball.cy += (borders[3] - borders[1]);
		}// for balls

		// Remove collision appeared due to paralinear step
		for (Ball ball : balls) {
			// Contacts found here are discarded. This only corrects positions after the move, and
			// velocities stay unchanged.
			repositionBallOnCollision(ball);
		}// for balls
		if (DEBUG_SPHERE)
			debugPrintBallState();
	}// computeGravitationBalls

	/***
	 * Collect all ball states for debugging purposes
	 */
	private void debugPrintBallState() {
		for (Ball ball : balls) {
			double[] c = { ball.cx, ball.cy, ball.cz };
			double[] v = { ball.vx, ball.vy, ball.vz };
		}// for balls
	}// debugPrintBallState

	/***
	 * Hard reflection to adapt the ball velocity if there are collisions
	 * tangentVelocity = vel - (vel * norm)
	 * normVelocity = vel * norm
	 *     
	 * @param ball Ball to adapt
	 * @param contacts Collection of contact locations, ball surface normals and velocities
	 */
	private void adaptBallVelocity(Ball ball, ArrayList<double[][]> contacts) {
		double[] pos = { ball.cx, ball.cy, ball.cz };
		for (int i = 0; i < contacts.size(); i++) {
			// Velocity is re-read for each contact, so several contacts act one after another on
			// the already adapted velocity.
			double[] vel = { ball.vx, ball.vy, ball.vz };
			double[][] contact = contacts.get(i);
			// contact[0]: P contact point in 3D; contact[1]: norm vector
			// contact[2]: v_obstacle
			double[] norm = contact[1];
			double[] vObstacle = contact[2];
			// Only contacts where the velocity points against the normal or along the surface
			// (scalar product at most 0) change the velocity.
			boolean velocityIntoObstance = Matrix.scalarProduct(vel, norm) > 0;
			if (!velocityIntoObstance) {
				double[] velNorm = Matrix.orthogonalProjection(vel, norm);
				double[] velTan = Matrix.sub(vel, velNorm);
				if (vObstacle != null) {
					// With a moving obstacle, the tangential part along the obstacle velocity is
					// replaced by the obstacle velocity itself.
					vel = Matrix.add(
							Matrix.sub(velTan, Matrix.orthogonalProjection(
									velTan, vObstacle)), vObstacle);
					// Normal speeds below MIN_BOUNCE_V are absorbed instead of reflected, which
					// keeps resting balls from jittering.
					if (Matrix.magnitude(velNorm) < MIN_BOUNCE_V) {
						ball.vx = vel[0];
						ball.vy = vel[1];
						ball.vz = vel[2];
					} else {
						ball.vx = vel[0] - velNorm[0] * ball.bounce;
						ball.vy = vel[1] - velNorm[1] * ball.bounce;
						ball.vz = vel[2] - velNorm[2] * ball.bounce;
					}// if-else MIN_BOUNCE_V
				} else {
					// obstacle not moving: hard reflection
					if (Matrix.magnitude(velNorm) < MIN_BOUNCE_V) {
						ball.vx = velTan[0] * ball.resistance;
						ball.vy = velTan[1] * ball.resistance;
						ball.vz = velTan[2] * ball.resistance;
					} else {
						ball.vx = velTan[0] - velNorm[0] * ball.bounce;
						ball.vy = velTan[1] - velNorm[1] * ball.bounce;
						ball.vz = velTan[2] - velNorm[2] * ball.bounce;
					}// if-else MIN_BOUNCE_V
				}// if-else obstacle
			}// if !velocityIntoObstance
		}// for contacts
		// Gravity is applied once per step, with or without contacts.
		ball.vz -= vGravZ;
	}// adaptBallVelocity(Ball ball)

	/***
	 * Reflection of a ball by a single other ball: the velocity components
	 * along the connecting line are exchanged and both balls are moved apart
	 * 
	 * @param ball
	 *            Ball
	 * @param other
	 *            Ball
	 */
	private void ballReflection(Ball ball, Ball other) {
		double vx = other.cx - ball.cx;
		double vy = other.cy - ball.cy;
		double vz = other.cz - ball.cz;
		// Far away?
		if (Maths.hypot(vx, vy, vz) > ball.rad + other.rad) {
			return;
		}// if(far diff)
			// Collision
		double[] vel = { ball.vx, ball.vy, ball.vz };
		double[] velO = { other.vx, other.vy, other.vz };
		double[] dirR = { vx, vy, vz };
		double[] velNorm = Matrix.orthogonalProjection(vel, dirR);
		double[] velTan = Matrix.sub(vel, velNorm);
		double[] velONorm = Matrix.orthogonalProjection(velO, dirR);
		double[] velOTan = Matrix.sub(velO, velONorm);
		// The normal components along the line of centers are swapped, as in an elastic collision
		// of equal masses. Tangential components are kept.
		double[] velNormNew = velONorm;
		double[] velONormNew = velNorm;
		vel = Matrix.add(velTan, velNormNew);
		velO = Matrix.add(velOTan, velONormNew);
		ball.vx = vel[0];
		ball.vy = vel[1];
		ball.vz = vel[2];
		other.vx = velO[0];
		other.vy = velO[1];
		other.vz = velO[2];
		double[] posO = { other.cx, other.cy, other.cz };

		// reposition
		double[] pos = { ball.cx, ball.cy, ball.cz };
		// The contact point splits the center distance in the ratio of the radii, and both balls
		// are then placed touching it. Example: radii 1 and 3, centers 2 apart: the contact is 0.5
		// from ball, ball moves back to -0.5 and other to 3.5, so the centers are 4 apart.
		double[] posON = Matrix.add(pos,
				Matrix.multiply(dirR, ball.rad / (ball.rad + other.rad)));
		double[] posN = Matrix.sub(posON, Matrix.normalize(dirR, ball.rad));

		double[] posNO = Matrix.add(posON, Matrix.normalize(dirR, other.rad));

		ball.cx = posN[0];
		ball.cy = posN[1];
		ball.cz = posN[2];
		other.cx = posNO[0];
		other.cy = posNO[1];
		other.cz = posNO[2];

	}// ballReflection

	/***
	 * Reposition a ball to enforce surface contact if it lies partially in walls
	 * Reposition towards smallest distance to surface/obstacle contacts if
	 * there are multiple contacts
	 * 
	 * @param ball
	 *            Ball
	 */
	private ArrayList<double[][]> repositionBallOnCollision(Ball ball) {
		ArrayList<double[][]> collisionPoints = new ArrayList<double[][]>();
		// At most three passes, each re-detecting contacts after the previous move.
		// collisionPoints gathers the contacts of every pass, so one surface can appear several
		// times. A ball still colliding after the third pass is left as it is.
		for (int collisionCycle = 0; collisionCycle < 3; collisionCycle++) {
			double[] pos = { ball.cx, ball.cy, ball.cz };

			// Determine points of collision
			ArrayList<double[][]> collisions = collisionsBall(ball, true);
			if (collisions.size() >= 2)
				removeCollinear(pos, collisions);
			collisionPoints.addAll(collisions);

			// Treat possible contact points
			if (collisions.size() == 0) {
				// all fine
				return collisionPoints;
			} else { // at least one collision
				// Find positions with distance 'rad' from all 'collisions'

				// Determine robot contacts
				int robotTouch = 0;
				if (collisions.size() > 2) {
					for (int i = 0; i < collisions.size(); i++) {
						if (collisions.get(i)[3][0] == 2)
							robotTouch++;
					}// for i
				}// if
					// robotTouch > 2
				if (collisions.size() > 2 && robotTouch > 2) {
					// Gripping
					// Find new position of ball within shortest distance from
					// 'pos'
					if (collisions.size() > 3) {
						// sort contacts by distance from ball center
						Collections.sort(collisions,
								new Comparator<double[][]>() {
									@Override
									public int compare(double[][] A,
											double[][] B) {
										return Double.compare(Matrix.distance(
												A[0], pos),
												Matrix.distance(B[0], pos));
									}// compare
								});// Comparator(double[][])
					}// if collisions.size() > 3
					double[] P1 = collisions.get(0)[0];
					double[] P2 = collisions.get(1)[0];
					double[] P3 = collisions.get(2)[0];
					double[][] P = null;
					// intersectThreeSpheres may fail to calculate an
					// intersection
					try {
						// Any exception leaves P null, which selects the fallback below.
						P = Geom.intersectThreeSpheres(P1, ball.rad, P2,
								ball.rad, P3, ball.rad);
					} catch (Exception e) {
					}// try
					// A non-empty result is read as two candidate centers, both at distance rad
					// from P1, P2 and P3.
					if (P != null && P.length != 0) {
						// Chose the solution nearer to the current position
						double[] POpt = Matrix.distance(P[0], pos) < Matrix
								.distance(P[1], pos) ? P[0] : P[1];
						ball.cx = POpt[0];
						ball.cy = POpt[1];
						ball.cz = POpt[2];
					}// if P
					else {

						// Move away from the nearest contact point by radius
						double ds[] = { Matrix.distance(pos, P1),
								Matrix.distance(pos, P2),
								Matrix.distance(pos, P3) };
						int iNearest = Matrix.indexOfSmallest(ds);
						double[] pNearest = collisions.get(iNearest)[0];
						double[] dir = Matrix
								.normalize(Matrix.sub(pos, pNearest), ball.rad);
						ball.cx = pNearest[0] + dir[0];
						ball.cy = pNearest[1] + dir[1];
						ball.cz = pNearest[2] + dir[2];
					}// if-else P
						// Robot gripping feasible?
					boolean P1Robot = collisions.get(0)[3][0] == 2;
					boolean P2Robot = collisions.get(1)[3][0] == 2;
					boolean P3Robot = collisions.get(2)[3][0] == 2;
					if (P1Robot && P2Robot && P3Robot) {
						// Gripped
						ball.vx = 0;
						ball.vy = 0;
						ball.vz = 0;
					}// if P1 P2 P3 Robot
				}// if collisions.size() > 2
				else {
					// Contact with the nearest point
					int iNearest = 0;
					if (collisions.size() > 1) {
						double distNearest = Matrix.distance(
								collisions.get(0)[0], pos);
						for (int i = 1; i < collisions.size(); i++) {
							double dist = Matrix.distance(collisions.get(i)[0],
									pos);
							if (dist < distNearest) {
								distNearest = dist;
								iNearest = i;
							}// if dist
						}// for i
					}// if
						// Reposition along norm vector with dist 'rad'
					double[] pc = collisions.get(iNearest)[0];
					double[] norm = collisions.get(iNearest)[1];
					// norm has unit length for floor, touch-point and inside-obstacle contacts, so
					// the center ends up exactly rad from pc.
					ball.cx = pc[0] + norm[0] * ball.rad;
					ball.cy = pc[1] + norm[1] * ball.rad;
					ball.cz = pc[2] + norm[2] * ball.rad;
				}// if-else collisions.size() > 2
			}// if collisions
		}// for collisionCycle
		return collisionPoints;
	}// repositionBallOnCollision

	/***
	 * Find position, norm vector and obstacle speed vector (null = not moving
	 * obstacle) for all places on the rim of the ball that are in collision
	 * with floor, obstacles and robot links
	 * 
	 * @param ball
	 *            Ball
	 * @param extra
	 *            boolean If ball radius is slightly enlarged
	 * @return double[][] { point, norm, speed_obstacle, { source } } with
	 *         source 0 floor, 1 obstacle, 2 robot
	 */
	private ArrayList<double[][]> collisionsBall(Ball ball, boolean extra) {
		// The 1e-4 enlargement lets a ball that was just repositioned to exactly rad from a
		// surface still report that contact despite rounding.
		double rad = extra ? ball.rad + 1.E-4 : ball.rad;
		return collisionsBall(ball.cx, ball.cy, ball.cz, rad);
	}// collisionBall(Ball ball)

	/***
	 * Get collisions for a spherical object using its center and radius
	 * 
	 * @param x
	 *            Sphere center x
	 * @param y
	 *            Sphere center y
	 * @param z
	 *            Sphere center z
	 * @param rad
	 *            double Sphere radius
	 * @return double[][] { point [x, y, z], norm [x, y, z], speed_obstacle [x,
	 *         y, z], { source } }
	 */
	private ArrayList<double[][]> collisionsBall(double x, double y, double z,
			double rad) {
		double[] pos = { x, y, z };
		ArrayList<double[][]> collisions = new ArrayList<double[][]>();
		// Floor -- z == 0
		double[][] P = { { x, y, 0 }, { 0, 0, 1 } };
		addBallCollision(collisions, pos, rad, P[0], P[1], null, 0);

		// Inside objects -- sufficient for borders
		for (Obstacle obst : environment.getObstaclesAndCuboids()) {
			double[][][] PnorNorOut = obst.nearestPoint3D(x, y, z);
			boolean outside = true;
			// More than one normal is treated as the center lying inside the obstacle. The normal
			// is replaced by the unit vector from the nearest point to the center, or by straight
			// up when they are within 1e-3.
			if (PnorNorOut[1].length > 1) {
				double[] dir = Matrix.sub(pos, PnorNorOut[0][0]);
				double dirLength = Matrix.magnitude(dir);
				if (dirLength < 1.E-3)
					dir = new double[] { 0, 0, 1 };// impact surface cancelled
													// out
				else
					dir = Matrix.multiply(dir, 1 / dirLength);
				PnorNorOut = new double[][][] { { PnorNorOut[0][0] },
						{ dir }, PnorNorOut[2] };
				outside = false;
			}// if PnorNorOut
			addBallCollision(collisions, pos, rad, PnorNorOut[0][0],
					PnorNorOut[1][0], PnorNorOut[2] != null ? PnorNorOut[2][0]
							: null, 1);
		}// for obstacles

		// Robot links from Touch points
		for (TouchPoint tp : touchPoints) {
			double[] p = tp.getPositionWorld();
			double[] dir = Matrix.sub(pos, p);
			double dirLength = Matrix.magnitude(dir);
			if (dirLength < 1.E-3)
				dir = new double[] { 0, 0, 1 };
			else
				dir = Matrix.multiply(dir, 1 / dirLength);
			// goal: new ball center directly from p
			addBallCollision(collisions, pos, rad, p, dir, null, 2);
		}// for tp

		return collisions;
	}// collisionBall(Ball ball)

	/***
	 * Add collision if distance of position is smaller than rad
	 * 
	 * @param collisions
	 *            ArrayList<double[][]>
	 * @param pos
	 *            double[] Ball position
	 * @param rad
	 *            double Ball radius
	 * @param P
	 *            double[] Position of wall
	 * @param norm
	 *            double[] Norm orientation of wall
	 * @param vP
	 *            double[] Speed of obstacle. Null = not moving obstacle.
	 * @param robotTouch
	 *            int source of contact: 0 floor, 1 obstacle, 2 robot part
	 * @return boolean Collision true/false
	 */
	private boolean addBallCollision(ArrayList<double[][]> collisions,
			double[] pos, double rad, double[] P, double[] norm, double[] vP,
			int robotTouch) {
		if (Matrix.distance(pos, P) > rad)
			return false;
		// Entry layout: {point, normal, obstacle velocity or null, {source}}.
		collisions.add(new double[][] { P, norm, vP, { robotTouch } });
		return true;
	}// addBallCollision

	/***
	 * Reduce contact point density by fusing points with distance less than
	 * minimum collision distance to one point. The iteration starts from the
	 * last point: later points are fused into earlier ones
	 * 
	 * @param points
	 *            ArrayList<double[][] > contact points
	 */
	private static void reduceDensity(ArrayList<double[][]> points) {
		// Example: two points 0.3 apart (below 0.5) become one point at their midpoint. The
		// earlier entry is kept with its own direction and speed, and its point array is
		// overwritten in place.
		for (int i = points.size() - 1; i >= 1; i--) {
			double[] pi = points.get(i)[0];
			for (int j = 0; j < i; j++) {
				double[] pj = points.get(j)[0];
				if (Matrix.distance(pi, pj) < MIN_COLLISION_DIST) {
					pj[0] = (pi[0] + pj[0]) * .5;
					pj[1] = (pi[1] + pj[1]) * .5;
					pj[2] = (pi[2] + pj[2]) * .5;
					points.remove(i);
					break;
				}// if-elseif pi pj
			}// for j
		}// for i
	}// reduceDensity

	/***
	 * Remove collinear points from contact set, leaving the nearest point per
	 * collinear line. The iteration starts from the last point: later points
	 * are removed
	 * 
	 * @param center
	 *            Ball center
	 * @param points
	 *            ArrayList<double[][] > Ball contact points
	 */
	private static void removeCollinear(double[] center,
			ArrayList<double[][]> points) {
		for (int i = points.size() - 1; i >= 1; i--) {
			double[][] Pn = points.get(i);
			double[] Pm = Matrix.sub(Pn[0], center);
			double lm = Matrix.magnitude(Pm);
			for (int j = 0; j < i; j++) {
				double[] Pj = Matrix.sub(points.get(j)[0], center);
				// Within about 5 degrees, seen from the center, the nearer point takes the earlier
				// slot and the later entry is removed. List order can change.
				if (Matrix.vectorCos(Pm, Pj) > COLLINEAR_ANGLE_COS) {// nearly
																		// collinear
					double lj = Matrix.magnitude(Pj);
					points.remove(i);
					if (lm < lj) {
						points.set(j, Pn);
					}// if lm lj
					break;
				}// if-elseif Pm Ps
			}// for j
		}// for i
	}// removeCollinear

	// ********************************* Cuboids repositioning
	// *****************************************************

	/***
	 * Time step for cuboid mechanics
	 * 
	 */
	private void computeGravitationCuboids() {
		// On the first step there is no cache, so contacts come from an initial repositioning.
		// Later steps reuse the contacts found after the previous step's move.
		if (collisionsPerCuboid == null) {
			// rough compute initial collisionsPerCuboid;
			collisionsPerCuboid = new ArrayList[cuboids.size()];
			for (int i = 0; i < cuboids.size(); i++) {
				Cuboid block = cuboids.get(i);
				collisionsPerCuboid[i] = repositionCuboidOnCollision(block);
			}// for i,block
		}// if collisionsPerCuboid

		// Adapt velocity and tilt
		for (int i = 0; i < cuboids.size(); i++) {
			Cuboid cuboid = cuboids.get(i);
			// Change only if cuboid is not gripped
			if (!cuboid.isGripped()) {
				adaptCuboidVelocityAndTilt(cuboid, collisionsPerCuboid[i]);
			}// if cuboid gripped
		}// for i,block

		// Linear speed damping according to MIN_TOTAL_V and MAX_V
		for (Cuboid cuboid : cuboids) {
			double v = Maths.hypot(cuboid.vx, cuboid.vy, cuboid.vz);
			if (v > MAX_V) {
				cuboid.vx *= MAX_V / v;
				cuboid.vy *= MAX_V / v;
				cuboid.vz *= MAX_V / v;
			}// if MAX_V
			if (Maths.hypot(cuboid.vx, cuboid.vy, cuboid.vz) < MIN_TOTAL_V) {
				cuboid.vx = 0; // prevent extreme stop/go
				cuboid.vy = 0;
				cuboid.vz = 0;
			}// if MIN_TOTAL_V
				// move for one time step
			double[] c = cuboid.center();
			c[0] += cuboid.vx;
			c[1] += cuboid.vy;
			c[2] += cuboid.vz;
			// Wrap around borders rectangle
			if (c[0] > borders[2])
				c[0] -= (borders[2] - borders[0]);
			if (c[1] > borders[3])
				c[1] -= (borders[3] - borders[1]);
			if (c[0] < borders[0])
				c[0] += (borders[2] - borders[0]);
			if (c[1] < borders[1])
				c[1] += (borders[3] - borders[1]);
			cuboid.moveTo(c);
		}// for i,block

		// adjust position against all reposition candidates
		collisionsPerCuboid = new ArrayList[cuboids.size()]; // cache for
																	// next
																	// time
																	// step
		for (int i = 0; i < cuboids.size(); i++) {
			Cuboid cuboid = cuboids.get(i);
			collisionsPerCuboid[i] = repositionCuboidOnCollision(cuboid);
		}// for i,block

		if (DEBUG_CUBOID)
			debugPrintCuboidState();
	}// computeGravitationCuboids

	/***
	 * Collect all cuboid states for debugging purposes
	 */
	private void debugPrintCuboidState() {
		for (Cuboid cuboid : cuboids) {
			double[] c = cuboid.center();
			double[] v = Matrix.multiply(cuboid.pose.getEulerAngles(),
					57.29577951308232);
			double[] vel = { cuboid.vx, cuboid.vy, cuboid.vz };
		}// for cuboids
	}// debugPrintCuboidState

	/***
	 * Reposition a cuboid out of collisions
	 * 
	 * @param cuboid
	 *            Cuboid to reposition
	 * @return ArrayList<double[][]> collisions { P, dir, P + dir, vObstacle,
	 *         { source } } with vObstacle = null if obstacle is not moving
	 */
	private ArrayList<double[][]> repositionCuboidOnCollision(Cuboid cuboid) {
		ArrayList<double[][]> collisionDirections = new ArrayList<double[][]>();
		// One contact moves along its vector, two along the mean of their vectors, and three or
		// more by a rototranslation fitted to the contacts and their move-out targets.
		for (int collisionCycle = 0; collisionCycle < 3; collisionCycle++) {
			double[] pos = cuboid.center();

			// Determine points of collision
			ArrayList<double[][]> moveDirections = movingDirectionsCuboid(cuboid);
			if (moveDirections.size() >= 2) {
				reduceDensity(moveDirections);
			}// if moveDirections.size()
			collisionDirections.addAll(moveDirections);

			// Treat possible contact points
			if (moveDirections.size() == 0) {
				// all fine
				break;
			}// if moveDirections.size()
			else if (moveDirections.size() == 1) {
				// Simple reposition along dir to avoid contact
				double[] dir = moveDirections.get(0)[1];
				cuboid.moveBy(dir);
			} else if (moveDirections.size() == 2) {
				// Simple reposition along half way average of dir to avoid
				// contact
				double[] dir = Matrix.add(moveDirections.get(0)[1],
						moveDirections.get(1)[1]);
				dir = Matrix.multiply(dir, 0.5);
				cuboid.moveBy(dir);
			} else {
				// Move according to contact points
				// get rototranslation from points and dir vectors
				ArrayList<double[]> contacts = new ArrayList<double[]>();
				ArrayList<double[]> moveVectors = new ArrayList<double[]>();
				for (int dist = 0; dist < moveDirections.size(); dist++) {
					double[][] moveDirection = moveDirections.get(dist);
					contacts.add(moveDirection[0]);
					moveVectors.add(moveDirection[2]);
				}// for moveDirection
				cuboid.applyDeltaRotoTranslation(Geom
						.getRotoTranslationObj3D(contacts, moveVectors));
			}// if-else moveDirections.size()
		}// for collisionCycle

		// Contacts from all passes are fused again, because passes can repeat the same contact.
		if (collisionDirections.size() >= 2) {
			reduceDensity(collisionDirections);
		}// if collisionDirections
		return collisionDirections;
	}// repositionCuboidOnCollision

	/***
	 * Find direction vectors for all points of the cuboid that are in
	 * collision with floor, obstacles and robot links
	 * 
	 * @param cuboid
	 *            Cuboid
	 * @return double[][] { point [x, y, z], dir [x, y, z], point + dir,
	 *         speed_obstacle, { source } } with source 0 floor, 1 obstacle,
	 *         2 robot
	 */
	private ArrayList<double[][]> movingDirectionsCuboid(Cuboid cuboid) {
		ArrayList<double[][]> moveDirections = new ArrayList<double[][]>();

		// Floor -- z == 0
		if (cuboid.getMBR()[4] < 0) {
			double[][] vertexes = cuboid.getPolyhedron().getVertexes();
			double[] pLow = vertexes[0];
			for (int i = 1; i < vertexes.length; i++) {
				if (vertexes[i][2] < pLow[2]) {
					pLow = vertexes[i];
				}// if *
			}// for i,vertexes
			if (pLow[2] < 0) {
				// Lifts the cuboid so its lowest vertex reaches z = 0. Example: a vertex at z =
				// -0.3 gives (0, 0, 0.3).
				double[] dir = { 0, 0, -pLow[2] };
				moveDirections
						.add(new double[][] { pLow, dir, Matrix.add(pLow, dir), null, { 0 } });
			}// if pLow
		}// if getMBR

		// Inside objects -- sufficient for borders
		for (Obstacle obst : environment.getObstaclesAndCuboidsAndBalls()) {
			ArrayList<double[][]> moveOuts = obst.moveOutObstacle(cuboid);
			if (moveOuts != null)
				for (int i = 0; i < moveOuts.size(); i++) {
					double[][] moveOut = moveOuts.get(i);
					moveDirections.add(new double[][] { moveOut[0],
							moveOut[1], Matrix.add(moveOut[0], moveOut[1]), moveOut[2], { 1 } });
				}// for i,moveOuts
		}// for obstacles

		// Robot links from Touch points
		ArrayList<TouchPoint> linkTouchPoints = new ArrayList<TouchPoint>();
		for (TouchPoint tp : touchPoints) {
			double[] p = tp.getPositionWorld();
			double[] dir = cuboid.insideOut(p);
			if (dir != null) {
				linkTouchPoints.add(tp);
				// insideOut's vector is inverted in place before being stored as the move
				// direction.
				Matrix.invert(dir);
				moveDirections.add(new double[][] { p, dir, Matrix.add(p, dir),
						tp.getSpeedVector(), { 2 } });
			}// if dir
				// no link point inside cuboid
		}// for tp

		// Gripping evaluation
		if (linkTouchPoints.size() >= 4) {
			boolean sameTouchPoint = true;
			Body body = linkTouchPoints.get(0).getBody();
			for (int i = 1; i < linkTouchPoints.size(); i++) {
				if (body != linkTouchPoints.get(i).getBody()) {
					sameTouchPoint = false;
					break;
				}// if sameTouchPoint
			}// for linkTouchPoints
			if (sameTouchPoint) {
				cuboid.setGripped(linkTouchPoints);

			} else {
				cuboid.unsetGripped();
			}// if-else sameTouchPoint
		} else {
			cuboid.unsetGripped();
		}// if-else linkTouchPoints

		return moveDirections;
	}// movingDirectionsCuboid

	/***
	 * Adapt velocity and tilt of a cuboid in collision with geometric objects
	 * 
	 * @param cuboid
	 *            Cuboid
	 * @param collisionPoints
	 *            ArrayList double[][] { point, dir, point + dir,
	 *            speed_obstacle, { source } }. Saved to avoid recomputation
	 *            for each cuboid separately in this pass
	 */
	private void adaptCuboidVelocityAndTilt(Cuboid cuboid,
			ArrayList<double[][]> collisionPoints) {
		double pfx = 0, pfy = 0, pfz = 0;

		// Apply the first obstacle velocity found
		int f = -1;
		// Only the first contact with a moving obstacle (index 3 non-null) adds its velocity.
		// Floor contacts and static obstacles carry null there.
		while (++f < collisionPoints.size()) {
			double[] cpF = collisionPoints.get(f)[3];
			if (cpF == null)
				continue;
			pfx = cpF[0];
			pfy = cpF[1];
			pfz = cpF[2];
			cuboid.vx += pfx;
			cuboid.vy += pfy;
			cuboid.vz += pfz;
			break;
		}// for f,collisionPoints

		// Gravity before collision, but after forces from robot
		cuboid.vz -= vGravZ;

		double[] coPo = cuboid.center();
		double[] v = cuboid.velocity();

		int count = collisionPoints.size();
		if (count == 0) {
		} else if (count == 1) {
			double[] vTiltPoint = collisionPoints.get(0)[2];
			adaptCuboidVelocityAndTiltOne(cuboid, vTiltPoint);
		} else if (count == 2) {
			double[] vTiltPoint = collisionPoints.get(0)[2];
			double[] vTiltPoint1 = collisionPoints.get(1)[2];
			adaptCuboidVelocityAndTiltTwo(cuboid, vTiltPoint, vTiltPoint1);
		} else {
			// Evaluate convex hull of points projected onto the plane
			// perpendicular to the velocity
			ArrayList<double[]> hullPoints = new ArrayList<double[]>();
			// Contact points (index 2, point plus move-out vector) are projected with the center
			// as origin onto the plane normal to the velocity. Their hull relative to the origin
			// then decides the tilt.
			double[][] collisionPointsViewPlanes = Matrix.vectorProductInv(v);
			double[][] basis = { collisionPointsViewPlanes[0],
					collisionPointsViewPlanes[1] };
			for (int p = 0; p < collisionPoints.size(); p++) {
				double[][] collisionPoint = collisionPoints.get(p);
				double[] hullPoint = Geom
						.project3Dto3D(collisionPoint[2], coPo, basis[0],
								basis[1], v, false);
				hullPoints.add(hullPoint);
			}// for  p, collisionPoints
			double[][] vTiltPFH = getTiltVertexOrEdge(hullPoints
					.toArray(new double[hullPoints.size()][]));
			// Null means the origin lies inside the hull: the contacts surround the center when
			// seen along the velocity, so the cuboid is supported. Velocity becomes the obstacle
			// velocity picked above, or zero if none was found, and the gravity just subtracted is
			// discarded.
			if (vTiltPFH == null) {
				// keep only the obstacle velocity
				cuboid.vx = pfx;
				cuboid.vy = pfy;
				cuboid.vz = pfz;
			} else if (vTiltPFH.length == 1) {
				vTiltPFH[0] = Geom.project3Dto3Dinv(vTiltPFH[0], coPo,
						basis[0], basis[1], v, false);
				double[] vTiltPoint = vTiltPFH[0];
				adaptCuboidVelocityAndTiltOne(cuboid, vTiltPoint);
			} else if (vTiltPFH.length == 2) {
				vTiltPFH[0] = Geom.project3Dto3Dinv(vTiltPFH[0], coPo,
						basis[0], basis[1], v, false);
				double[] vTiltPoint = vTiltPFH[0];
				vTiltPFH[1] = Geom.project3Dto3Dinv(vTiltPFH[1], coPo,
						basis[0], basis[1], v, false);
				double[] vTiltPointd = vTiltPFH[1];
				adaptCuboidVelocityAndTiltTwo(cuboid, vTiltPoint, vTiltPointd);
			} else {
				throw new IllegalArgumentException(
						"Nearest point to convex hull neither vertex nor on edge");
			}// if-else vTiltPFH.length
		}// if-else collisionPoints.size()
	}// adaptCuboidVelocityAndTilt

	/***
	 * Chose vertex or edge of convex hull for velocity and tilt update
	 * 
	 * @param points
	 *            2D points
	 * @return nearest hull vertex or edge to the origin, the hull itself if it
	 *         is a single edge, null if the origin is inside the hull
	 */
	private double[][] getTiltVertexOrEdge(double[][] points) {
		double[][] hull = Geom.convexHull2D(points);
		// A two-point hull is a single edge and is returned as it is, without the inside test.
		if (hull.length == 2) // one edge
			return hull;
		else if (Geom.insidePolygon2D(hull, new double[] { 0, 0 }))
			return null; // inside: no force
		else {
			// find velocity out of hull
			double[] vdHullVertex = null;
			double[][] vdHullEdge = null;
			double minDist = Double.POSITIVE_INFINITY;
			for (int i = 0; i < hull.length; i++) {
				// find nearest position on line
				int j = (i + 1) % hull.length;
				double d = 0, dx = 0, dy = 0;
				double[] dhp = Geom.projectOnLine(hull[i][0], hull[i][1],
						hull[j][0] - hull[i][0], hull[j][1] - hull[i][1],
						0, 0);
				if (dhp == null)
					continue;
				// dhp[2] is the position along the edge, from 0 at hull[i] to 1 at hull[j]. Values
				// of 1 or more are skipped because hull[j] is checked as the start of the next
				// edge. Values of 0 or less select vertex hull[i]; values in between select the
				// edge.
				if (dhp[2] >= 1) // nearest point beyond the edge end
					continue;
				else if (dhp[2] <= 0) {
					dx = hull[i][0];
					dy = hull[i][1];
					d = Math.hypot(dx, dy);
					if (d < minDist) {
						minDist = d;
						vdHullVertex = hull[i];
						vdHullEdge = null;
					}// if minDist
				} else {
					dx = dhp[0];
					dy = dhp[1];
					d = Math.hypot(dx, dy);
					if (d < minDist) {
						minDist = d;
						vdHullVertex = null;
						vdHullEdge = new double[][] { hull[i], hull[j] };
					}// if minDist
				}// if-else dhp[2]
			}// for i
			if (vdHullVertex != null)
				return new double[][] { vdHullVertex };
			else if (vdHullEdge != null)
				return vdHullEdge;
			else
				throw new IllegalArgumentException(
						"Nearest point to convex hull neither vertex nor on edge");
		}// if-elseif-else hull
	}// getTiltVertexOrEdge

	/***
	 * 
	 * Reposition of cube according to v and tilt from one contact point
	 * 
	 * @param cuboid
	 *            Cuboid
	 * @param vPoint
	 *            double[] Point kept stationary
	 */
	private void adaptCuboidVelocityAndTiltOne(Cuboid cuboid, double[] vPoint) {
		double[] dVP = Matrix.sub(vPoint, cuboid.center());
		double dVPabs = Matrix.magnitude(dVP);
		// A pivot closer than 1 to the center gives no useful lever arm, so the cuboid just stops.
		if (dVPabs < 1) {
			cuboid.vx = 0; // prevent extreme stop/go
			cuboid.vy = 0;
			cuboid.vz = 0;
			return;
		}// if rapid deceleration
		// Velocity scale factors, tried from full speed down to 20%. The first one whose trial
		// rotation leaves every penetration below 0.05 is kept. Its rotation stays applied, and
		// the translation follows in computeGravitationCuboids.
		double[] velocityFactors = new double[] { 1, 0.8, 0.6, 0.4, 0.2 };
		// Snapshot used to undo a rejected trial. copyValuesFrom restores pose and velocity before
		// the next factor is tried.
		Cuboid cuboidCopy = new Cuboid(cuboid);
		for (double velocityFactor : velocityFactors) {
			double[] c1 = new double[] { 0, 0, 0 };
			double[] dv1 = dVP;
			double[][] cand = Geom.nearestPlanePoint(c1, dv1, Matrix
					.multiply(cuboid.velocity(), velocityFactor));
			cuboid.vx = cand[0][0];
			cuboid.vy = cand[0][1];
			cuboid.vz = cand[0][2];
			// Pivot minus candidate velocity, relative to the current center: where the pivot will
			// sit relative to the center once the cuboid is moved by the new velocity later in the
			// step. Rotating dVP onto this vector keeps the contact point in place across that
			// move.
			double[] dVPmoved = Matrix.sub(
					Matrix.sub(vPoint, cand[0]),
					cuboid.center());
			double dVPshift = Matrix.distance(dVP, dVPmoved);

			// stop if rotation would be negligible
			if (dVPshift < 1.E-2 * Matrix.magnitude(dVPmoved)) {
				cuboid.vx = 0; // prevent extreme stop/go
				cuboid.vy = 0;
				cuboid.vz = 0;
				return;
			}// if dVPnVP
			cuboid.applyDeltaRotation(Matrix.rotationThatMaps(dVP,
					dVPmoved));
			// This calls movingDirectionsCuboid, which also sets or clears the gripped state, so
			// each trial rotation can change gripping.
			double mcd = maxCollisionDepth(cuboid);
			if (mcd < 0.05) {
				// immediate break, final position with velocity after
				// adaptCuboidVelocityAndTiltOne
				return;
			}// if maxCollisionDepth
			else {
				// restore position and positional velocity and
				// try next candidate
				cuboid.copyValuesFrom(cuboidCopy);
			}// if-else max depth
		}// for velocityFactors
		// no success with all candidates, stop
		cuboid.vx = 0; // prevent extreme stop/go
		cuboid.vy = 0;
		cuboid.vz = 0;
	}// adaptCuboidVelocityAndTiltOne

	/***
	 * Find maximum collision depth
	 * 
	 * @param cuboid
	 *            Cuboid with current position
	 * @return largest magnitude of all moving directions
	 */
	private double maxCollisionDepth(Cuboid cuboid) {
		double maxColDepth = 0;
		ArrayList<double[][]> movingDirections = movingDirectionsCuboid(cuboid);
		for (double[][] movingDirection : movingDirections) {
			double depth = Matrix.magnitude(movingDirection[1]);
			if (depth > maxColDepth)
				maxColDepth = depth;
		}// for movingDirections
		return maxColDepth;
	}// maxCollisionDepth

	/***
	 * Reposition of cube according to v and tilt from two points
	 * 
	 * @param cuboid
	 *            Cuboid
	 * @param vPoint1
	 *            double[] First tilt point
	 * @param vPoint2
	 *            double[] Second tilt point
	 */
	private void adaptCuboidVelocityAndTiltTwo(Cuboid cuboid,
			double[] vPoint1, double[] vPoint2) {
		double[] centerOnAxis = null;
		final double CENTER_TILT_DISTANCE_MINIMUM = 3.;
		// Tilt points 3 or less apart, or a failed projection, fall back to a single pivot at
		// their midpoint. Example: (0,0,0) and (2,0,0) give the pivot (1,0,0).
		if (Matrix
				.distance(vPoint1, vPoint2) > CENTER_TILT_DISTANCE_MINIMUM) {
			centerOnAxis = Geom.projectOnLine3D(vPoint1[0], vPoint1[1],
					vPoint1[2], vPoint2[0] - vPoint1[0], vPoint2[1]
							- vPoint1[1],
					vPoint2[2] - vPoint1[2], cuboid.center()[0],
					cuboid.center()[1], cuboid.center()[2]);
		}// if
		if (centerOnAxis == null) {
			double[] vPointMid = Matrix.multiply(Matrix
					.add(vPoint1, vPoint2), 0.5);
			adaptCuboidVelocityAndTiltOne(cuboid, vPointMid);
		} else {
			// Set velocity onto the plane perpendicular to the tilt axis
			double[] c1 = new double[] { 0, 0, 0 };
			double[] dv1 = Matrix.sub(vPoint2, vPoint1);
			double[] v1 = cuboid.velocity();
			double[][] cand = Geom.nearestPlanePoint(c1, dv1, v1);
			cuboid.vx = cand[0][0];
			cuboid.vy = cand[0][1];
			cuboid.vz = cand[0][2];

			// solve single tilt point problem, resting on
			// velocity-constrained axis
			adaptCuboidVelocityAndTiltOne(cuboid,
					new double[] { centerOnAxis[0], centerOnAxis[1], centerOnAxis[2] });
		}// if-else
	}// adaptCuboidVelocityAndTiltTwo

}// class Gravitation
