/* Stand-in for the outside Basics module: convex polyhedra. Only the members the Simulator
 * calls. See README.md.
 */
package basics.math.solids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import basics.math.Matrix;

/**
 * A convex polyhedron with planar faces. Each face is kept counter-clockwise seen from outside,
 * with an outward unit normal; the orientation is taken from the vertex mean, so the order of the
 * given corners does not matter. Degenerate faces (no area, e.g. the zero-height end of a wedge)
 * and repeated vertices are dropped. Inputs are copied, and every array handed out is a copy.
 */
public class Polyhedron implements SurfaceCollection
{
  /** Faces of the hexahedron, by corner index (x bit fastest, then y, then z). */
  private static final int[][] HEXAHEDRON_FACES = {{0, 1, 3, 2}, {4, 5, 7, 6}, {0, 1, 5, 4},
      {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 3, 7, 5}};

  private final ArrayList<double[]> vertexes = new ArrayList<double[]>();
  private final ArrayList<double[][]> surfaces = new ArrayList<double[][]>();
  /** {pointOnPlane, outward unit normal} per surface */
  private final ArrayList<double[][]> planes = new ArrayList<double[][]>();

  /**
   * Prism between two rings of n points each, index-aligned (the upper point i above the lower
   * point i), each ring in cyclic order: n side faces, the bottom and the top.
   */
  public Polyhedron(double[][] lowerRing, double[][] upperRing)
  {
    int n = lowerRing.length;
    double[][] corners = new double[2 * n][];
    int[][] faces = new int[n + 2][];
    faces[0] = new int[n];
    faces[1] = new int[n];
    for (int i = 0; i < n; i++)
    {
      corners[i] = lowerRing[i];
      corners[n + i] = upperRing[i];
      faces[0][i] = i;
      faces[1][i] = n + i;
      faces[2 + i] = new int[] {i, (i + 1) % n, n + (i + 1) % n, n + i};
    }
    build(corners, faces);
  }

  /**
   * Hexahedron from its 8 corners in grid order: the x bit changes fastest, then y, then lower
   * (first four) or upper (last four).
   */
  public Polyhedron(double[] p000, double[] p100, double[] p010, double[] p110, double[] p001,
      double[] p101, double[] p011, double[] p111)
  {
    build(new double[][] {p000, p100, p010, p110, p001, p101, p011, p111}, HEXAHEDRON_FACES);
  }

  @Override
  public double[][] getVertexes()
  {
    return copy(vertexes.toArray(new double[0][]));
  }

  /**
   * @return the axis-aligned bounding box {minX, maxX, minY, maxY, minZ, maxZ}
   */
  public double[] getMBR()
  {
    return mbr(vertexes.toArray(new double[0][]));
  }

  /**
   * @return the number of faces
   */
  public int surfaceCount()
  {
    return surfaces.size();
  }

  /**
   * @return the vertices of face i in cyclic order (counter-clockwise seen from outside)
   */
  public double[][] getSurface(int i)
  {
    return copy(surfaces.get(i));
  }

  /**
   * @return {pointOnPlane, outward unit normal} of face i
   */
  public double[][] getPlane(int i)
  {
    return copy(planes.get(i));
  }

  /**
   * @return the bounding box of face i, laid out as in {@link #getMBR()}
   */
  public double[] getSurfaceMBR(int i)
  {
    return mbr(surfaces.get(i));
  }

  private void build(double[][] corners, int[][] faces)
  {
    for (double[] c : corners)
      if (indexOf(vertexes, c) < 0)
        vertexes.add(c.clone());
    double[] mean = new double[3];
    for (double[] v : vertexes)
      mean = Matrix.add(mean, Matrix.multiply(v, 1.0 / vertexes.size()));
    double[] box = getMBR();
    double size2 = Math.pow(box[1] - box[0], 2) + Math.pow(box[3] - box[2], 2)
        + Math.pow(box[5] - box[4], 2);
    for (int[] face : faces)
    {
      // The face's distinct vertices in order, as shared rows of the vertex list.
      ArrayList<double[]> pts = new ArrayList<double[]>();
      for (int k : face)
      {
        double[] v = vertexes.get(indexOf(vertexes, corners[k]));
        if (pts.isEmpty() || pts.get(pts.size() - 1) != v)
          pts.add(v);
      }
      if (pts.size() > 1 && pts.get(0) == pts.get(pts.size() - 1))
        pts.remove(pts.size() - 1);
      if (pts.size() < 3)
        continue;
      // Newell's normal: twice the area times the unit normal of the counter-clockwise side.
      double[] n = new double[3];
      double[] centre = new double[3];
      for (int i = 0; i < pts.size(); i++)
      {
        double[] a = pts.get(i), b = pts.get((i + 1) % pts.size());
        n = Matrix.add(n, Matrix.vectorProduct(a, b));
        centre = Matrix.add(centre, Matrix.multiply(a, 1.0 / pts.size()));
      }
      if (Matrix.magnitude(n) <= 1e-12 * size2)
        continue;
      n = Matrix.normalize(n);
      if (Matrix.scalarProduct(n, Matrix.sub(centre, mean)) < 0)
      {
        Collections.reverse(pts);
        n = Matrix.multiply(n, -1);
      }
      surfaces.add(copy(pts.toArray(new double[0][])));
      planes.add(new double[][] {centre, n});
    }
  }

  private static int indexOf(ArrayList<double[]> list, double[] p)
  {
    for (int i = 0; i < list.size(); i++)
      if (Arrays.equals(list.get(i), p))
        return i;
    return -1;
  }

  private static double[] mbr(double[][] points)
  {
    double[] m = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
    for (double[] p : points)
      for (int a = 0; a < 3; a++)
      {
        m[2 * a] = Math.min(m[2 * a], p[a]);
        m[2 * a + 1] = Math.max(m[2 * a + 1], p[a]);
      }
    return m;
  }

  private static double[][] copy(double[][] rows)
  {
    double[][] c = new double[rows.length][];
    for (int i = 0; i < rows.length; i++)
      c[i] = rows[i].clone();
    return c;
  }
}
