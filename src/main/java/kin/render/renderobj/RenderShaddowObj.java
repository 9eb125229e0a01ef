/*
 * Common base for shadow objects: they share a translucent grey, the plane height,
 * RENDER_PRIO_SHADDOW, and they cast no shadow themselves.
 */
package kin.render.renderobj;

import java.awt.Color;

public abstract class RenderShaddowObj extends RenderObj {
	
	protected static final Color SHADDOW_COLOR = new Color(100,100,100,100);
	
	protected double height;
	
	public RenderShaddowObj(double height) {
		this.height = height;
	}

	@Override
	public RenderShaddowObj getShaddow(double lightSource2Dx, double lightSource2Dy, double shaddowZ) {return null;}

	@Override
	public int getRenderPriority() {return RENDER_PRIO_SHADDOW;}
}
