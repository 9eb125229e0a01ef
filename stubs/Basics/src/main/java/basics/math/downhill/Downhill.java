/* Stand-in for the outside Basics module: downhill simplex (Nelder–Mead) minimisation. Only the
 * members the Simulator calls. See README.md.
 */
package basics.math.downhill;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Downhill simplex (Nelder–Mead) minimisation.
 */
public final class Downhill
{
  private Downhill()
  {
  }

  /**
   * Minimises f by the downhill simplex method, starting from f.initialArgument() with a simplex
   * of steps f.initialSimplexDelta() (variables with step 0 stay fixed). Every point is passed
   * through f.mapToArgument before it is evaluated and kept as mapped. The search stops when
   * f.minimumReached holds for the best point or after maxIterations simplex steps. A simplex
   * that has shrunk to a point is rebuilt around its best point with the initial steps.
   * @return the best point, the iterations used and whether f.minimumReached was met
   */
  public static DownhillResult computeMinimum(DownhillFunction f, int maxIterations)
  {
    double[] delta = f.initialSimplexDelta();
    int[] free = new int[f.dimensions()];
    int m = 0;
    for (int i = 0; i < free.length; i++)
      if (delta[i] != 0)
        free[m++] = i;
    free = Arrays.copyOf(free, m);

    double[][] s = new double[m + 1][];
    double[] v = new double[m + 1];
    s[0] = f.mapToArgument(f.initialArgument());
    v[0] = f.value(s[0], null);
    span(f, s, v, delta, free);

    DownhillResult res = new DownhillResult();
    Integer[] order = new Integer[m + 1];
    while (true)
    {
      for (int i = 0; i <= m; i++)
        order[i] = i;
      Arrays.sort(order, Comparator.comparingDouble(i -> v[i]));
      int best = order[0], worst = order[m];
      res.x = s[best].clone();
      res.minimumReached = f.minimumReached(s[best], v[best]);
      if (res.minimumReached || res.iterations >= maxIterations || m == 0)
        return res;
      res.iterations++;

      if (collapsed(s, s[best], delta, free))
      {
        swap(s, v, 0, best);
        span(f, s, v, delta, free);
        continue;
      }
      double[] c = new double[s[0].length];
      for (int i = 0; i <= m; i++)
        if (i != worst)
          for (int k = 0; k < c.length; k++)
            c[k] += s[i][k] / m;
      double[] r = f.mapToArgument(step(c, s[worst], -1));
      double vr = f.value(r, null);
      if (vr < v[best])
      {
        double[] e = f.mapToArgument(step(c, s[worst], -2));
        double ve = f.value(e, null);
        set(s, v, worst, ve < vr ? e : r, Math.min(ve, vr));
      }
      else if (vr < v[order[m - 1]])
      {
        set(s, v, worst, r, vr);
      }
      else
      {
        // Contraction: outside (towards the reflected point) if that beats the worst point,
        // inside otherwise; if it fails, shrink everything towards the best point.
        boolean outside = vr < v[worst];
        double[] k = f.mapToArgument(step(c, outside ? r : s[worst], 0.5));
        double vk = f.value(k, null);
        if (vk < (outside ? vr : v[worst]))
        {
          set(s, v, worst, k, vk);
        }
        else
        {
          for (int i = 0; i <= m; i++)
            if (i != best)
            {
              s[i] = f.mapToArgument(step(s[best], s[i], 0.5));
              v[i] = f.value(s[i], null);
            }
        }
      }
    }
  }

  /** @return from + factor·(to - from) */
  private static double[] step(double[] from, double[] to, double factor)
  {
    double[] p = new double[from.length];
    for (int k = 0; k < p.length; k++)
      p[k] = from[k] + factor * (to[k] - from[k]);
    return p;
  }

  /**
   * Rebuilds the simplex around s[0]: vertex j + 1 is s[0] moved by the step of free variable j,
   * or moved back by it if mapping undoes the move (at a bound).
   */
  private static void span(DownhillFunction f, double[][] s, double[] v, double[] delta,
      int[] free)
  {
    for (int j = 0; j < free.length; j++)
    {
      int k = free[j];
      double[] p = s[0].clone();
      p[k] += delta[k];
      p = f.mapToArgument(p);
      if (p[k] == s[0][k])
      {
        p = s[0].clone();
        p[k] -= delta[k];
        p = f.mapToArgument(p);
      }
      set(s, v, j + 1, p, f.value(p, null));
    }
  }

  private static boolean collapsed(double[][] s, double[] best, double[] delta, int[] free)
  {
    for (double[] p : s)
      for (int k : free)
        if (Math.abs(p[k] - best[k]) > 1e-9 * Math.abs(delta[k]))
          return false;
    return true;
  }

  private static void set(double[][] s, double[] v, int i, double[] p, double value)
  {
    s[i] = p;
    v[i] = value;
  }

  private static void swap(double[][] s, double[] v, int i, int j)
  {
    double[] p = s[i];
    double value = v[i];
    set(s, v, i, s[j], v[j]);
    set(s, v, j, p, value);
  }
}
