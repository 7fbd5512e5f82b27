/* Stand-in for Xaero's Minimap waypoint, which cannot be had here: the values it was made with. */
package xaero.common.minimap.waypoints;

import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;

public record Waypoint(int x, int y, int z, String name, String symbol, WaypointColor color,
		WaypointPurpose purpose, boolean temporary, boolean yIncluded) {
}
