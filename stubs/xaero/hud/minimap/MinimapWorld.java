/* Stand-in for Xaero's Minimap, which cannot be had here: a world with its own waypoint container. */
package xaero.hud.minimap;

public class MinimapWorld {
	private final MinimapWorldContainer container = new MinimapWorldContainer();

	public MinimapWorldContainer getContainer() {
		return container;
	}
}
