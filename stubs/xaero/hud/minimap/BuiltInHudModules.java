/* Stand-in for Xaero's Minimap, which cannot be had here: the minimap module that mtrlock looks up by reflection. */
package xaero.hud.minimap;

import xaero.hud.module.HudModule;

public final class BuiltInHudModules {
	public static final HudModule MINIMAP = new HudModule();

	private BuiltInHudModules() {
	}
}
