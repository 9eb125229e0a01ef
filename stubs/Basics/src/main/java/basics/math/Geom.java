/* Stand-in for the outside Basics module: 2-D and 3-D geometry. Only the members the Simulator
 * calls. See README.md.
 */
package basics.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import basics.math.rot.RotoTranslation;

/**
 * Static geometry. "t" is the parameter of a line a + t·d (0 at a, 1 at a + d). In 2-D, x points
 * right and y up; counter-clockwise polygons have a negative signed area here.
 */
public final class Geom
{
  private Geom()
  {
  }

  /**
   * Foot of the perpendicular from p onto the infinite line a + t·d.
   * @return {x, y, t}, or null if d is zero
   */
  public static double[] projectOnLine(double ax, double ay, double dx, double dy, double px,
      double py)
  {
    double dd = dx * dx + dy * dy;
    if (dd == 0)
      return null;
    double t = ((px - ax) * dx + (py - ay) * dy) / dd;
    return new double[] {ax + t * dx, ay + t * dy, t};
  }

  /**
   * Foot of the perpendicular from p onto the infinite 3-D line a + t·d.
   * @return {x, y, z, t}, or null if d is zero
   */
  public static double[] projectOnLine3D(double ax, double ay, double az, double dx, double dy,
      double dz, double px, double py, double pz)
  {
    return projectOnLine3D(new double[] {ax, ay, az}, new double[] {dx, dy, dz},
        new double[] {px, py, pz});
  }

  /**
   * Foot of the perpendicular from p onto the infinite 3-D line a + t·d.
   * @return {x, y, z, t}, or null if d is zero
   */
  public static double[] projectOnLine3D(double[] a, double[] d, double[] p)
  {
    double dd = Matrix.scalarProduct(d, d);
    if (dd == 0)
      return null;
    double t = Matrix.scalarProduct(Matrix.sub(p, a), d) / dd;
    return new double[] {a[0] + t * d[0], a[1] + t * d[1], a[2] + t * d[2], t};
  }

  /**
   * @return the point {x, y} of the segment a-b nearest to p
   */
  public static double[] nearestToLineSegment(double ax, double ay, double bx, double by,
      double px, double py)
  {
    double[] f = projectOnLine(ax, ay, bx - ax, by - ay, px, py);
    if (f == null || f[2] <= 0)
      return new double[] {ax, ay};
    if (f[2] >= 1)
      return new double[] {bx, by};
    return new double[] {f[0], f[1]};
  }

  /**
   * Intersection of the segments p-q and a-b.
   * @return {x, y, t} with t in [0,1] along p to q, or null if they do not meet or are parallel
   */
  public static double[] cutLineSegments(double px, double py, double qx, double qy, double ax,
      double ay, double bx, double by)
  {
    double rx = qx - px, ry = qy - py, sx = bx - ax, sy = by - ay;
    double den = rx * sy - ry * sx;
    if (den == 0)
      return null;
    double t = ((ax - px) * sy - (ay - py) * sx) / den;
    double u = ((ax - px) * ry - (ay - py) * rx) / den;
    if (t < 0 || t > 1 || u < 0 || u > 1)
      return null;
    return new double[] {px + t * rx, py + t * ry, t};
  }

  /**
   * Crossing of the horizontal line y = py with the edge a + s·d.
   * @return {r, s} with r = px - x of the crossing (r >= 0: the crossing is at or left of p), or
   *         null if the edge is horizontal
   */
  public static double[] cutHorizontalSweepLine(double px, double py, double ax, double ay,
      double dx, double dy)
  {
    if (dy == 0)
      return null;
    double s = (py - ay) / dy;
    return new double[] {px - (ax + s * dx), s};
  }

  /**
   * Intersections of the infinite line through p and q with a circle.
   * @return 0, 1 (tangent) or 2 rows {x, y, t}, t along p to q, in increasing t
   */
  public static double[][] intersectLineCircle(double cx, double cy, double r, double px,
      double py, double qx, double qy)
  {
    double dx = qx - px, dy = qy - py, fx = px - cx, fy = py - cy;
    double a = dx * dx + dy * dy;
    if (a == 0)
      return new double[0][];
    double b = 2 * (fx * dx + fy * dy);
    double disc = b * b - 4 * a * (fx * fx + fy * fy - r * r);
    if (disc < 0)
      return new double[0][];
    double sq = Math.sqrt(disc);
    double[] ts = disc == 0 ? new double[] {-b / (2 * a)}
        : new double[] {(-b - sq) / (2 * a), (-b + sq) / (2 * a)};
    double[][] res = new double[ts.length][];
    for (int i = 0; i < ts.length; i++)
      res[i] = new double[] {px + ts[i] * dx, py + ts[i] * dy, ts[i]};
    return res;
  }

  /**
   * @return +1 if p lies left of the directed line a to b, -1 if right, 0 if on it
   */
  public static int onWhichSide(double ax, double ay, double bx, double by, double px,
      double py)
  {
    return (int) Math.signum((bx - ax) * (py - ay) - (by - ay) * (px - ax));
  }

  /**
   * @return whether the 2-D polygon is convex (either orientation; collinear vertices allowed)
   */
  public static boolean isConvex(double[][] poly2D)
  {
    int n = poly2D.length, sign = 0;
    double turn = 0;
    for (int i = 0; i < n; i++)
    {
      double[] a = poly2D[i], b = poly2D[(i + 1) % n], c = poly2D[(i + 2) % n];
      double ux = b[0] - a[0], uy = b[1] - a[1], vx = c[0] - b[0], vy = c[1] - b[1];
      double cross = ux * vy - uy * vx;
      if (cross != 0)
      {
        if (sign != 0 && Math.signum(cross) != sign)
          return false;
        sign = (int) Math.signum(cross);
      }
      turn += Math.atan2(cross, ux * vx + uy * vy);
    }
    // A convex polygon turns once around; a self-crossing star (all turns of one sign) more often.
    return Math.abs(turn) < 2 * Math.PI + 1e-6;
  }

  /**
   * Signed area of a 2-D polygon: negative for counter-clockwise vertices (x right, y up),
   * positive for clockwise ones.
   */
  public static double areaSize2Dsigned(double[][] poly2D)
  {
    double s = 0;
    for (int i = 0; i < poly2D.length; i++)
    {
      double[] a = poly2D[i], b = poly2D[(i + 1) % poly2D.length];
      s += b[0] * a[1] - a[0] * b[1];
    }
    return s / 2;
  }

  /**
   * Orders the vertices of a polygon by their angle around the vertex mean in the xy plane,
   * using x and y only.
   * @param clockwise true: clockwise seen from +z; false: counter-clockwise
   * @return a new array with the same rows
   */
  public static double[][] orderClocksense(double[][] ring3D, boolean clockwise)
  {
    double cx = 0, cy = 0;
    for (double[] p : ring3D)
    {
      cx += p[0];
      cy += p[1];
    }
    double mx = cx / ring3D.length, my = cy / ring3D.length;
    Comparator<double[]> byAngle = Comparator.comparingDouble(p -> Math.atan2(p[1] - my,
        p[0] - mx));
    double[][] res = ring3D.clone();
    Arrays.sort(res, (clockwise ? byAngle.reversed() : byAngle)
        .thenComparingDouble(p -> Math.hypot(p[0] - mx, p[1] - my)));
    return res;
  }

  /**
   * 2-D convex hull (of [0] and [1] of each row), counter-clockwise, without collinear points.
   * @return the hull's rows themselves (not copies); two rows if the points are collinear (the
   *         one point twice if they coincide)
   */
  public static double[][] convexHull2D(double[][] points)
  {
    if (points.length == 0)
      return new double[0][];
    double[][] s = points.clone();
    Arrays.sort(s, Comparator.<double[]>comparingDouble(p -> p[0]).thenComparingDouble(p -> p[1]));
    int n = s.length, k = 0;
    double[][] h = new double[2 * n][];
    for (int i = 0; i < n; i++)
    {
      while (k >= 2 && cross(h[k - 2], h[k - 1], s[i]) <= 0)
        k--;
      h[k++] = s[i];
    }
    for (int i = n - 2, low = k + 1; i >= 0; i--)
    {
      while (k >= low && cross(h[k - 2], h[k - 1], s[i]) <= 0)
        k--;
      h[k++] = s[i];
    }
    k = Math.max(k - 1, 1);
    return k == 1 ? new double[][] {h[0], h[0]} : Arrays.copyOf(h, k);
  }

  /**
   * @return whether p lies inside the 2-D polygon (even-odd rule, either orientation)
   */
  public static boolean insidePolygon2D(double[][] polygon, double[] p)
  {
    boolean inside = false;
    for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++)
    {
      double[] a = polygon[i], b = polygon[j];
      if ((a[1] > p[1]) != (b[1] > p[1])
          && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0])
        inside = !inside;
    }
    return inside;
  }

  /**
   * Whether p, a point in the plane of the planar 3-D polygon face, lies inside it. The test runs
   * in the coordinate plane most nearly parallel to the face.
   * @param plane {pointOnPlane, normal}
   */
  public static boolean insidePolygon3D(double[][] face, double[][] plane, double[] p)
  {
    double[] n = plane[1];
    int drop = Math.abs(n[0]) >= Math.abs(n[1])
        ? (Math.abs(n[0]) >= Math.abs(n[2]) ? 0 : 2) : (Math.abs(n[1]) >= Math.abs(n[2]) ? 1 : 2);
    int u = drop == 0 ? 1 : 0, v = drop == 2 ? 1 : 2;
    double[][] poly = new double[face.length][];
    for (int i = 0; i < face.length; i++)
      poly[i] = new double[] {face[i][u], face[i][v]};
    return insidePolygon2D(poly, new double[] {p[u], p[v]});
  }

  /**
   * Orthogonal projection of q onto the plane through planePoint with the given normal (of any
   * length). k is the signed distance with foot = q + k·normal/|normal|: k > 0 if q lies behind
   * the normal (inside, for an outward normal), k < 0 in front, 0 on the plane or for a zero
   * normal (then the foot is q).
   * @return {foot, {k}}
   */
  public static double[][] nearestPlanePoint(double[] planePoint, double[] normal, double[] q)
  {
    double[] n = Matrix.normalize(normal);
    double k = -Matrix.scalarProduct(Matrix.sub(q, planePoint), n);
    return new double[][] {Matrix.add(q, Matrix.multiply(n, k)), {k}};
  }

  /**
   * Line parameters t where p + t·d meets the sphere with centre c and radius r.
   * @return {tLarge, tSmall}, or null if the line misses the sphere or d is zero
   */
  public static double[] intersectionRatioLineSphere(double cx, double cy, double cz, double r,
      double px, double py, double pz, double dx, double dy, double dz)
  {
    double fx = px - cx, fy = py - cy, fz = pz - cz;
    double a = dx * dx + dy * dy + dz * dz;
    double b = 2 * (fx * dx + fy * dy + fz * dz);
    double disc = b * b - 4 * a * (fx * fx + fy * fy + fz * fz - r * r);
    if (a == 0 || disc < 0)
      return null;
    double sq = Math.sqrt(disc);
    return new double[] {(-b + sq) / (2 * a), (-b - sq) / (2 * a)};
  }

  /**
   * Intersection of three spheres (trilateration).
   * @return the two points (a tangent point twice), or an empty array if the spheres have no
   *         common point
   * @throws IllegalArgumentException if the centres are collinear
   */
  public static double[][] intersectThreeSpheres(double[] c1, double r1, double[] c2, double r2,
      double[] c3, double r3)
  {
    double[] d21 = Matrix.sub(c2, c1), d31 = Matrix.sub(c3, c1);
    double d = Matrix.magnitude(d21);
    double[] ex = Matrix.normalize(d21);
    double i = Matrix.scalarProduct(ex, d31);
    double[] ey = Matrix.sub(d31, Matrix.multiply(ex, i));
    double j = Matrix.magnitude(ey);
    if (d == 0 || j <= 1e-12 * Math.max(d, Matrix.magnitude(d31)))
      throw new IllegalArgumentException("Sphere centres are collinear");
    ey = Matrix.multiply(ey, 1 / j);
    double[] ez = Matrix.vectorProduct(ex, ey);
    double x = (r1 * r1 - r2 * r2 + d * d) / (2 * d);
    double y = (r1 * r1 - r3 * r3 + i * i + j * j) / (2 * j) - i / j * x;
    double z2 = r1 * r1 - x * x - y * y;
    if (z2 < -1e-9 * r1 * r1)
      return new double[0][];
    double z = Math.sqrt(Math.max(z2, 0));
    double[] base = Matrix.add(c1, Matrix.add(Matrix.multiply(ex, x), Matrix.multiply(ey, y)));
    return new double[][] {Matrix.add(base, Matrix.multiply(ez, z)),
        Matrix.sub(base, Matrix.multiply(ez, z))};
  }

  /**
   * Intersection of a 3-D circle (centre, axis normal of any length, radius) with a sphere.
   * @return the two points (a tangent point twice), or an empty array if there are none (or
   *         infinitely many)
   */
  public static double[][] intersectCircleSphere(double[] circleCentre, double[] circleAxis,
      double circleR, double[] sphereCentre, double sphereR)
  {
    double[] n = Matrix.normalize(circleAxis);
    // The sphere cuts the circle's plane in a circle around s with radius rho.
    double h = Matrix.scalarProduct(Matrix.sub(sphereCentre, circleCentre), n);
    double rho2 = sphereR * sphereR - h * h;
    if (rho2 < 0)
      return new double[0][];
    double[] e = Matrix.sub(Matrix.sub(sphereCentre, Matrix.multiply(n, h)), circleCentre);
    double d = Matrix.magnitude(e);
    if (d == 0)
      return new double[0][];
    e = Matrix.multiply(e, 1 / d);
    double a = (circleR * circleR - rho2 + d * d) / (2 * d);
    double b2 = circleR * circleR - a * a;
    if (b2 < -1e-9 * circleR * circleR)
      return new double[0][];
    double b = Math.sqrt(Math.max(b2, 0));
    double[] base = Matrix.add(circleCentre, Matrix.multiply(e, a));
    double[] f = Matrix.vectorProduct(n, e);
    return new double[][] {Matrix.add(base, Matrix.multiply(f, b)),
        Matrix.sub(base, Matrix.multiply(f, b))};
  }

  /**
   * The two solutions {angXZ, angXY} (radians, in (-π, π]) for which
   * Matrix.rotationMatrix3Dreverse(sin angXZ, cos angXZ, sin angXY, cos angXY)·from points along
   * to. Only directions matter. If no angles reach to (the y of to exceeds what the XY turn can
   * give), they give the reachable direction closest to it.
   */
  public static double[][] angXYangXZtoMapPositionsReverse(double[] from, double[] to)
  {
    // The XZ rotation keeps y, so the XY rotation alone must give from the y of to (scaled to
    // the length of from): sin(angXY)·fx + cos(angXY)·fy = ty, i.e. rho·sin(angXY + alpha) = ty.
    double ty = to[1] * Matrix.magnitude(from) / Matrix.magnitude(to);
    double rho = Math.hypot(from[0], from[1]);
    double alpha = Math.atan2(from[1], from[0]);
    double beta = rho == 0 ? 0 : Math.asin(Math.max(-1, Math.min(1, ty / rho)));
    double[] xy = {beta - alpha, Math.PI - beta - alpha};
    double[][] res = new double[2][];
    for (int i = 0; i < 2; i++)
    {
      double[] w = Matrix.multiply(Matrix.rotationMatrix3DZ(Math.sin(xy[i]), Math.cos(xy[i])),
          from);
      double xz = Math.atan2(to[2], to[0]) - Math.atan2(w[2], w[0]);
      res[i] = new double[] {wrap(xz), wrap(xy[i])};
    }
    return res;
  }

  /**
   * Coordinates of p - origin in the basis e1, e2, e3 (which need not be orthonormal).
   * @param flag accepted for the callers and without effect
   * @return {c1, c2, c3} with p = origin + c1·e1 + c2·e2 + c3·e3; for a singular basis, the
   *         projections onto each non-zero basis vector
   */
  public static double[] project3Dto3D(double[] p, double[] origin, double[] e1, double[] e2,
      double[] e3, boolean flag)
  {
    double[] q = Matrix.sub(p, origin);
    double[][] e = {e1, e2, e3};
    double det = Matrix.scalarProduct(e1, Matrix.vectorProduct(e2, e3));
    double scale = Matrix.magnitude(e1) * Matrix.magnitude(e2) * Matrix.magnitude(e3);
    double[] c = new double[3];
    for (int i = 0; i < 3; i++)
    {
      if (Math.abs(det) > 1e-12 * scale)
      {
        // Cramer's rule: e_i replaced by q.
        double[][] m = e.clone();
        m[i] = q;
        c[i] = Matrix.scalarProduct(m[0], Matrix.vectorProduct(m[1], m[2])) / det;
      }
      else
      {
        double ee = Matrix.scalarProduct(e[i], e[i]);
        c[i] = ee == 0 ? 0 : Matrix.scalarProduct(q, e[i]) / ee;
      }
    }
    return c;
  }

  /**
   * Inverse of {@link #project3Dto3D}: origin + c1·e1 + c2·e2 + c3·e3 (c3 = 0 for a 2-D c).
   * @param flag accepted for the callers and without effect
   */
  public static double[] project3Dto3Dinv(double[] c, double[] origin, double[] e1, double[] e2,
      double[] e3, boolean flag)
  {
    double[] p = Matrix.add(origin, Matrix.add(Matrix.multiply(e1, c[0]),
        Matrix.multiply(e2, c[1])));
    return c.length > 2 ? Matrix.add(p, Matrix.multiply(e3, c[2])) : p;
  }

  /**
   * Least-squares rigid motion T (rotation and translation, no reflection) with
   * T.rotoTranslate(from_i) close to to_i (Kabsch's method). If the points of from are collinear
   * or coincide, the rotation is undetermined and T is the translation of the centroids.
   * @throws IllegalArgumentException if the lists are empty or differ in size
   */
  public static RotoTranslation getRotoTranslationObj3D(ArrayList<double[]> from,
      ArrayList<double[]> to)
  {
    int n = from.size();
    if (n == 0 || n != to.size())
      throw new IllegalArgumentException("Need equally many points, at least one: " + n + ", "
          + to.size());
    double[] cf = new double[3], ct = new double[3];
    for (int i = 0; i < n; i++)
    {
      cf = Matrix.add(cf, Matrix.multiply(from.get(i), 1.0 / n));
      ct = Matrix.add(ct, Matrix.multiply(to.get(i), 1.0 / n));
    }
    // Cross-covariance H = sum (f - cf)(t - ct)T = U·S·VT; then R = V·diag(1, 1, ±1)·UT.
    double[][] h = new double[3][3];
    for (int i = 0; i < n; i++)
    {
      double[] f = Matrix.sub(from.get(i), cf), t = Matrix.sub(to.get(i), ct);
      for (int r = 0; r < 3; r++)
        for (int c = 0; c < 3; c++)
          h[r][c] += f[r] * t[c];
    }
    SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(h));
    double[] s = svd.getSingularValues();
    double[][] rot = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    if (s[1] > 1e-9 * s[0])
    {
      RealMatrix v = svd.getV(), ut = svd.getUT();
      rot = v.multiply(ut).getData();
      if (Matrix.scalarProduct(rot[0], Matrix.vectorProduct(rot[1], rot[2])) < 0)
      {
        v.setColumn(2, Matrix.multiply(v.getColumn(2), -1));
        rot = v.multiply(ut).getData();
      }
    }
    return RotoTranslation.create(rot, Matrix.sub(ct, Matrix.multiply(rot, cf)));
  }

  private static double cross(double[] o, double[] a, double[] b)
  {
    return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
  }

  private static double wrap(double a)
  {
    return Math.atan2(Math.sin(a), Math.cos(a));
  }
}
