/*
 * Fires when a ball of a matching colour crosses a barrier segment in one direction. On the first
 * call it takes the environment's ball list and decides once per ball whether its colour fits.
 * Each later call compares every ball's current centre with the position and side stored on the
 * previous call. A ball fires the trigger only if its side value rose since then and its step
 * meets the barrier line.
 */
package kin.env.trigger;

import basics.math.Geom;
import basics.math.Matrix;

import java.util.ArrayList;

import kin.env.Environment;
import kin.env.obstaclesdyn.Ball;

public class BallBarrierTrigger extends BarrierTrigger {

  private ArrayList<Ball> balls = null;
  private double[][] lastPos = null;
  private int[] lastSide = null;
  private boolean[] colorFits = null;

  public BallBarrierTrigger(Environment environment, int instance, String triggerStr, double _posX1, double _posY1, double _posX2, double _posY2, double _height, int[] _color) {
    super(environment, instance, triggerStr);

    this.posX1 = _posX1;
    this.posY1 = _posY1;
    this.posX2 = _posX2;
    this.posY2 = _posY2;
    this.height = _height;
    this.color = _color;
  }

  @Override
  public boolean hasFired() {
    // Setup runs once, so the loops only cover the balls present at the first call.
    if (balls==null) {
      balls = environment.getBalls();
      lastPos = new double[balls.size()][];
      lastSide = new int[balls.size()];
      colorFits = new boolean[balls.size()];
      for (int i=0; i<colorFits.length; i++) {
        Ball b = balls.get(i);
        if (color!=null) {
          int[] col = b.colI;
          double dist = Matrix.magnitude(new double[]{col[0]-color[0],col[1]-color[1],col[2]-color[2]});
          // The ball fits if the magnitude of the three-component colour difference is under 10. A
          // null colour accepts every ball.
          colorFits[i] = (dist<10);
        } else {
          colorFits[i] = true;
        }
      }
    }

    boolean fired = false;
    for (int i=0; i<lastPos.length; i++) {
      Ball b = balls.get(i);
      int onCurSide = Geom.onWhichSide(this.posX1, this.posY1, this.posX2, this.posY2,b.cx, b.cy);
      if (colorFits[i]) {
        // A ball can only fire from the second call on, because lastPos starts null. A ball that
        // keeps its side, or moves to a lower side value, never fires.
        boolean couldHit = (lastPos[i]!=null && lastSide[i]<onCurSide);
        if (couldHit) {
          boolean didHit = (Geom.cutLineSegments(posX1, posY1, posX2, posY2, lastPos[i][0], lastPos[i][1], b.cx, b.cy)!=null);
          if (didHit) {
            fired = true;
          }
        }
      }
      // Position and side are stored for every ball, matching or not, so the next call compares
      // against this one.
      lastPos[i] = new double[]{b.cx, b.cy};
      lastSide[i] = onCurSide;
    }
    return fired;
  }

}
