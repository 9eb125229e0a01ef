/*
 * Fires when a ball of a matching colour enters or leaves a circle, depending on the entering
 * flag. The ball list and the colour matches are fixed on the first call. Each call then
 * classifies every matching ball as inside or outside and compares that with its state from the
 * previous call.
 */
package kin.env.trigger;

import basics.math.Matrix;

import java.util.ArrayList;

import kin.env.Environment;
import kin.env.obstaclesdyn.Ball;

public class BallPositionTrigger extends PositionTrigger  {

  private ArrayList<Ball> balls = null;
  /**
   * Per-ball state: 0 before the first check, 1 inside, 2 outside. Because of the 0 start, the
   * first call can never fire.
   */
  private int[] isIn = null;
  private boolean[] colorFits = null;

  public BallPositionTrigger(Environment environment, int instance, String triggerStr, double _posX, double _posY, double _rad, double _height, boolean _entering, int[] _color) {
    super(environment, instance, triggerStr);

    this.posX = _posX;
    this.posY = _posY;
    this.rad = _rad;
    this.height = _height;
    this.entering = _entering;
    this.color = _color;

  }

  @Override
  public boolean hasFired() {
    if (this.balls==null) {
      this.balls = environment.getBalls();
      this.isIn = new int[this.balls.size()];
      this.colorFits = new boolean[this.balls.size()];
      for (int i=0; i<colorFits.length; i++) {
        Ball b = this.balls.get(i);
        if (color!=null) {
          int[] col = b.colI;
          double dist = Matrix.magnitude(new double[]{col[0]-color[0],col[1]-color[1],col[2]-color[2]});
          // The ball fits if the magnitude of the colour difference is under 10. Without a colour,
          // every ball fits.
          colorFits[i] = (dist<10);
        } else {
          colorFits[i] = true;
        }
      }
    }

    boolean fired = false;
    for (int i=0; i<this.isIn.length; i++) {
      if (this.colorFits[i]) {
        Ball b = this.balls.get(i);
        int curState = this.isIn[i];
        // The boundary counts as inside: a centre exactly rad away gets state 1.
        int newState = (Math.hypot(posX-b.cx,posY-b.cy)<=this.rad) ? 1 : 2;
        if ((this.entering && curState==2 && newState==1)
          || (!this.entering && curState==1 && newState==2)) {
          fired = true;
        }
        // Balls whose colour does not fit stay at state 0 and never fire.
        this.isIn[i] = newState;
      }
    }
    return fired;
  }


}
