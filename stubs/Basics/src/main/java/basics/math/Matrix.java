/* Stand-in for the outside Basics module: vector and matrix helpers. Only the members the
 * Simulator calls. See README.md.
 */
package basics.math;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Static vector and matrix operations. Vectors are <code>double[]</code> of any length, matrices
 * are row-major <code>double[row][col]</code> acting on column vectors (v' = M·v). Angles are in
 * radians. Every result is a new array unless a method says it works in place.
 */
public final class Matrix
{
  private Matrix()
  {
  }

  /**
   * @return a + b, element by element
   */
  public static double[] add(double[] a, double[] b)
  {
    double[] r = new double[a.length];
    for (int i = 0; i < r.length; i++)
      r[i] = a[i] + b[i];
    return r;
  }

  /**
   * @return a - b, element by element
   */
  public static double[] sub(double[] a, double[] b)
  {
    double[] r = new double[a.length];
    for (int i = 0; i < r.length; i++)
      r[i] = a[i] - b[i];
    return r;
  }

  /**
   * @return the Euclidean distance |a - b|
   */
  public static double distance(double[] a, double[] b)
  {
    return magnitude(sub(a, b));
  }

  /**
   * @return the Euclidean norm |v|
   */
  public static double magnitude(double[] v)
  {
    return Math.sqrt(scalarProduct(v, v));
  }

  /**
   * @return v / |v|; a zero vector gives a zero vector
   */
  public static double[] normalize(double[] v)
  {
    return normalize(v, 1);
  }

  /**
   * @return v scaled to the given length; a zero vector gives a zero vector
   */
  public static double[] normalize(double[] v, double length)
  {
    double m = magnitude(v);
    return m == 0 ? new double[v.length] : multiply(v, length / m);
  }

  /**
   * @return s·v
   */
  public static double[] multiply(double[] v, double s)
  {
    double[] r = new double[v.length];
    for (int i = 0; i < r.length; i++)
      r[i] = v[i] * s;
    return r;
  }

  /**
   * @return m·v for an n×k matrix m and a k-vector v (an n-vector)
   */
  public static double[] multiply(double[][] m, double[] v)
  {
    double[] r = new double[m.length];
    for (int i = 0; i < r.length; i++)
      r[i] = scalarProduct(m[i], v);
    return r;
  }

  /**
   * @return the matrix product a·b
   */
  public static double[][] multiply(double[][] a, double[][] b)
  {
    double[][] r = new double[a.length][b[0].length];
    for (int i = 0; i < a.length; i++)
      for (int j = 0; j < b[0].length; j++)
        for (int k = 0; k < b.length; k++)
          r[i][j] += a[i][k] * b[k][j];
    return r;
  }

  /**
   * @return the transpose of m (for a rotation, its inverse)
   */
  public static double[][] transpone(double[][] m)
  {
    double[][] r = new double[m[0].length][m.length];
    for (int i = 0; i < m.length; i++)
      for (int j = 0; j < m[0].length; j++)
        r[j][i] = m[i][j];
    return r;
  }

  /**
   * @return the dot product a·b
   */
  public static double scalarProduct(double[] a, double[] b)
  {
    double s = 0;
    for (int i = 0; i < a.length; i++)
      s += a[i] * b[i];
    return s;
  }

  /**
   * @return the 3-D cross product a×b
   */
  public static double[] vectorProduct(double[] a, double[] b)
  {
    return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0]};
  }

  /**
   * @return the cosine of the angle between a and b; 0 if either is a zero vector
   */
  public static double vectorCos(double[] a, double[] b)
  {
    double m = magnitude(a) * magnitude(b);
    return m == 0 ? 0 : scalarProduct(a, b) / m;
  }

  /**
   * @return the projection of v onto the line of dir (dir need not be a unit vector); a zero
   *         vector if dir is zero
   */
  public static double[] orthogonalProjection(double[] v, double[] dir)
  {
    double dd = scalarProduct(dir, dir);
    return dd == 0 ? new double[v.length] : multiply(dir, scalarProduct(v, dir) / dd);
  }

  /**
   * Inverse of the cross product: two orthonormal vectors e0, e1 perpendicular to the 3-D vector
   * v, with e0×e1 pointing along v. For a zero vector, the x and y axes.
   * @return {e0, e1}
   */
  public static double[][] vectorProductInv(double[] v)
  {
    double m = magnitude(v);
    if (m == 0)
      return new double[][] {{1, 0, 0}, {0, 1, 0}};
    double[] n = multiply(v, 1 / m);
    double[] e0 = normalize(vectorProduct(n, leastAlignedAxis(n)));
    return new double[][] {e0, vectorProduct(n, e0)};
  }

  /**
   * @return the rotation by the angle with the given sine and cosine in the YZ plane (y to z)
   */
  public static double[][] rotationMatrix3DX(double sin, double cos)
  {
    return new double[][] {{1, 0, 0}, {0, cos, -sin}, {0, sin, cos}};
  }

  /**
   * @return the rotation by the angle with the given sine and cosine in the XZ plane (x to z)
   */
  public static double[][] rotationMatrix3DY(double sin, double cos)
  {
    return new double[][] {{cos, 0, -sin}, {0, 1, 0}, {sin, 0, cos}};
  }

  /**
   * @return the rotation by the angle with the given sine and cosine in the XY plane (x to y)
   */
  public static double[][] rotationMatrix3DZ(double sin, double cos)
  {
    return new double[][] {{cos, -sin, 0}, {sin, cos, 0}, {0, 0, 1}};
  }

  /**
   * Elevation in the XZ plane, then azimuth in the XY plane: Z(XY)·Y(XZ). It turns +x into
   * (cosXY·cosXZ, sinXY·cosXZ, sinXZ).
   */
  public static double[][] rotationMatrix3D(double sinXY, double cosXY, double sinXZ,
      double cosXZ)
  {
    return multiply(rotationMatrix3DZ(sinXY, cosXY), rotationMatrix3DY(sinXZ, cosXZ));
  }

  /**
   * The two rotations of {@link #rotationMatrix3D} in the reverse order: azimuth in the XY plane,
   * then elevation in the XZ plane, Y(XZ)·Z(XY). Matches
   * {@link Geom#angXYangXZtoMapPositionsReverse}.
   */
  public static double[][] rotationMatrix3Dreverse(double sinXZ, double cosXZ, double sinXY,
      double cosXY)
  {
    return multiply(rotationMatrix3DY(sinXZ, cosXZ), rotationMatrix3DZ(sinXY, cosXY));
  }

  /**
   * The smallest rotation R (about the axis from×to) with R·from parallel to to. Parallel vectors
   * give the identity, opposite ones a half turn about an axis perpendicular to from.
   */
  public static double[][] rotationThatMaps(double[] from, double[] to)
  {
    double[] a = normalize(from);
    double[] b = normalize(to);
    double[] v = vectorProduct(a, b);
    double s = magnitude(v);
    double c = scalarProduct(a, b);
    double[][] r = new double[3][3];
    if (s < 1e-12)
    {
      if (c >= 0)
      {
        for (int i = 0; i < 3; i++)
          r[i][i] = 1;
        return r;
      }
      // Half turn about a unit axis u perpendicular to a: R = 2·u·uT - I.
      double[] u = normalize(vectorProduct(a, leastAlignedAxis(a)));
      for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++)
          r[i][j] = 2 * u[i] * u[j] - (i == j ? 1 : 0);
      return r;
    }
    // Rodrigues: R = I + [v]x + [v]x²·(1 - c)/s².
    double[][] k = {{0, -v[2], v[1]}, {v[2], 0, -v[0]}, {-v[1], v[0], 0}};
    double[][] k2 = multiply(k, k);
    double f = (1 - c) / (s * s);
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        r[i][j] = (i == j ? 1 : 0) + k[i][j] + k2[i][j] * f;
    return r;
  }

  /**
   * Moore–Penrose pseudo-inverse (by singular value decomposition) of an n×k matrix; also for
   * rank-deficient matrices.
   * @param flag accepted for the callers and without effect
   * @return the k×n pseudo-inverse
   */
  public static double[][] pseudoInverse(double[][] m, boolean flag)
  {
    return new SingularValueDecomposition(new Array2DRowRealMatrix(m)).getSolver().getInverse()
        .getData();
  }

  /**
   * Argument guard.
   * @throws IllegalArgumentException if v is null or its length is not expectedLength
   */
  public static void checkIntegrity(double[] v, String name, int expectedLength)
  {
    if (v == null)
      throw new IllegalArgumentException(name + " is null");
    if (v.length != expectedLength)
      throw new IllegalArgumentException(name + " has length " + v.length + " but "
          + expectedLength + " was expected");
  }

  /**
   * @return the index of the smallest element (the first on ties), -1 for an empty array
   */
  public static int indexOfSmallest(double[] v)
  {
    int best = -1;
    for (int i = 0; i < v.length; i++)
      if (best < 0 || v[i] < v[best])
        best = i;
    return best;
  }

  /**
   * Negates v in place.
   */
  public static void invert(double[] v)
  {
    for (int i = 0; i < v.length; i++)
      v[i] = -v[i];
  }

  /**
   * @return d formatted with a DecimalFormat pattern such as "0.0", with '.' as decimal point
   */
  public static String double2String(double d, String pattern)
  {
    return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(d);
  }

  /**
   * Prints m to System.out, one row a line, each value formatted with pattern.
   */
  public static void dumpMatrix(double[][] m, String pattern)
  {
    for (double[] row : m)
      dumpVector(row, pattern);
  }

  /**
   * Prints v to System.out on one line, each value formatted with pattern.
   */
  public static void dumpVector(double[] v, String pattern)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < v.length; i++)
      s.append(i == 0 ? "" : "\t").append(double2String(v[i], pattern));
    System.out.println(s);
  }

  /** The unit axis least aligned with the 3-D vector v. */
  static double[] leastAlignedAxis(double[] v)
  {
    double ax = Math.abs(v[0]), ay = Math.abs(v[1]), az = Math.abs(v[2]);
    if (ax <= ay && ax <= az)
      return new double[] {1, 0, 0};
    return ay <= az ? new double[] {0, 1, 0} : new double[] {0, 0, 1};
  }
}
