/* Stand-in for the outside Basics module: rigid motions (rotation plus translation). Only the
 * members the Simulator calls. See README.md.
 */
package basics.math.rot;

import basics.math.Matrix;

/**
 * An immutable rigid motion x -> R·x + t, with a 3×3 rotation R and a translation t in the outer
 * (parent, world) frame. It maps local coordinates to outer ones. Inputs are copied, and every
 * array handed out is a copy.
 */
public final class RotoTranslation
{
  private final double[][] rotation;
  private final double[] translation;

  private RotoTranslation(double[][] rotation, double[] translation)
  {
    this.rotation = rotation;
    this.translation = translation;
  }

  /**
   * @return the identity
   */
  public static RotoTranslation create()
  {
    return create(new double[3]);
  }

  /**
   * @return a copy of other
   */
  public static RotoTranslation create(RotoTranslation other)
  {
    return create(other.rotation, other.translation);
  }

  /**
   * @return outer∘inner: first inner, then outer (R = Ro·Ri, t = Ro·ti + to)
   */
  public static RotoTranslation create(RotoTranslation inner, RotoTranslation outer)
  {
    return new RotoTranslation(Matrix.multiply(outer.rotation, inner.rotation),
        outer.rotoTranslate(inner.translation));
  }

  /**
   * @return the pure translation by translation
   */
  public static RotoTranslation create(double[] translation)
  {
    return create(new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, translation);
  }

  /**
   * @return the motion x -> rotation·x + translation
   */
  public static RotoTranslation create(double[][] rotation, double[] translation)
  {
    double[][] r = new double[3][];
    for (int i = 0; i < 3; i++)
      r[i] = rotation[i].clone();
    return new RotoTranslation(r, translation.clone());
  }

  /**
   * Translation plus Euler angles in radians: R = Rz(rz)·Ry(ry)·Rx(rx), each a right-handed
   * rotation about the named axis (first about x, then y, then z, all in fixed axes). Inverse of
   * {@link #getEulerAngles()}.
   */
  public static RotoTranslation create(double tx, double ty, double tz, double rx, double ry,
      double rz)
  {
    return new RotoTranslation(
        Matrix.multiply(rotZ(rz), Matrix.multiply(rotY(ry), rotX(rx))),
        new double[] {tx, ty, tz});
  }

  /**
   * @return a copy of the rotation matrix R
   */
  public double[][] getRotationMatrix()
  {
    return create(this).rotation;
  }

  /**
   * @return a copy of the translation t
   */
  public double[] getTranslation()
  {
    return translation.clone();
  }

  /**
   * @return R·v (for directions)
   */
  public double[] rotate(double[] v)
  {
    return Matrix.multiply(rotation, v);
  }

  /**
   * @return RT·v (outer direction to local)
   */
  public double[] rotateInverse(double[] v)
  {
    return Matrix.multiply(Matrix.transpone(rotation), v);
  }

  /**
   * @return R·p + t (local point to outer)
   */
  public double[] rotoTranslate(double[] p)
  {
    return Matrix.add(rotate(p), translation);
  }

  /**
   * @return RT·(p - t) (outer point to local)
   */
  public double[] rotoTranslateInverse(double[] p)
  {
    return rotateInverse(Matrix.sub(p, translation));
  }

  /**
   * @return the Euler angles (rx, ry, rz) in radians with R = Rz(rz)·Ry(ry)·Rx(rx), ry in
   *         [-π/2, π/2]; at ry = ±π/2 rz is 0
   */
  public double[] getEulerAngles()
  {
    double[][] r = rotation;
    double ry = Math.asin(clamp(-r[2][0]));
    if (Math.abs(r[2][0]) > 1 - 1e-12)
      return new double[] {Math.atan2(-r[1][2], r[1][1]), ry, 0};
    return new double[] {Math.atan2(r[2][1], r[2][2]), ry, Math.atan2(r[1][0], r[0][0])};
  }

  /**
   * @return the Euler angles (rx, ry, rz) in radians for the reverse order,
   *         R = Rx(rx)·Ry(ry)·Rz(rz), ry in [-π/2, π/2]; at ry = ±π/2 rz is 0
   */
  public double[] getEulerAnglesReverse()
  {
    double[][] r = rotation;
    double ry = Math.asin(clamp(r[0][2]));
    if (Math.abs(r[0][2]) > 1 - 1e-12)
      return new double[] {Math.atan2(r[2][1], r[1][1]), ry, 0};
    return new double[] {Math.atan2(-r[1][2], r[2][2]), ry, Math.atan2(-r[0][1], r[0][0])};
  }

  private static double clamp(double v)
  {
    return Math.max(-1, Math.min(1, v));
  }

  private static double[][] rotX(double a)
  {
    return Matrix.rotationMatrix3DX(Math.sin(a), Math.cos(a));
  }

  private static double[][] rotY(double a)
  {
    // Right-handed about y (z to x): the transpose of Matrix.rotationMatrix3DY.
    return Matrix.transpone(Matrix.rotationMatrix3DY(Math.sin(a), Math.cos(a)));
  }

  private static double[][] rotZ(double a)
  {
    return Matrix.rotationMatrix3DZ(Math.sin(a), Math.cos(a));
  }
}
