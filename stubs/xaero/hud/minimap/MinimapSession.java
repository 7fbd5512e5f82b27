/* Stand-in for Xaero's Minimap, which cannot be had here: a session holding the world manager. */
package xaero.hud.minimap;

public class MinimapSession {
	private final MinimapWorldManager worldManager = new MinimapWorldManager();

	public MinimapWorldManager getWorldManager() {
		return worldManager;
	}
}
