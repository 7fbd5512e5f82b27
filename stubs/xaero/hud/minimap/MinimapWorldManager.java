/* Stand-in for Xaero's Minimap, which cannot be had here: the host puts a new world in, as on joining another world. */
package xaero.hud.minimap;

public class MinimapWorldManager {
	private MinimapWorld currentWorld = new MinimapWorld();

	public MinimapWorld getCurrentWorld() {
		return currentWorld;
	}

	public void setCurrentWorld(MinimapWorld world) {
		currentWorld = world;
	}
}
