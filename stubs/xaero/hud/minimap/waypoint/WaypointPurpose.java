/* Stand-in for Xaero's Minimap waypoint purposes, which cannot be had here: the one mtrlock uses. */
package xaero.hud.minimap.waypoint;

public enum WaypointPurpose {
	NORMAL
}
