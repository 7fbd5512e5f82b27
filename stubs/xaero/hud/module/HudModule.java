/* Stand-in for Xaero's Minimap, which cannot be had here: a module with one running session. */
package xaero.hud.module;

import xaero.hud.minimap.MinimapSession;

public class HudModule {
	private final MinimapSession session = new MinimapSession();

	public MinimapSession getCurrentSession() {
		return session;
	}
}
