/* Stand-in for Xaero's Minimap, which cannot be had here: a container with its third-party waypoint manager. */
package xaero.hud.minimap;

public class MinimapWorldContainer {
	private final ThirdPartyWaypointManager manager = new ThirdPartyWaypointManager();

	public ThirdPartyWaypointManager getThirdPartyWaypointManager() {
		return manager;
	}
}
