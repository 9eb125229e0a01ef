/*
 * Base for triggers bound to an environment, with an instance number, a trigger string and
 * optional render objects.
 */
package kin.env.trigger;

import kin.env.Environment;
import kin.render.renderobj.RenderObj;
import kin.renderfx.renderobj.RenderObjFX;

public abstract class EnvironmentTrigger {
  protected Environment environment;

  public int instance;
  public String triggerStr;
  public RenderObjFX renderObjFX = null;
  public RenderObj renderObj = null;

  public EnvironmentTrigger(Environment environment, int instance, String triggerStr) {
    this.environment = environment;
    this.instance = instance;
    this.triggerStr = triggerStr;
  }

  /**
   * In the shown subclasses, each call compares against the state saved by the previous call and
   * then overwrites it, so calls should be made once per update.
   */
  public abstract boolean hasFired();

}
