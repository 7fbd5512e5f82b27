/* Stand-in for Xaero's Minimap waypoint colours, which cannot be had here: the ones mtrlock uses. */
package xaero.hud.minimap.waypoint;

public enum WaypointColor {
	GOLD, AQUA
}
