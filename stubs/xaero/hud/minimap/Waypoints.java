/* Stand-in for Xaero's Minimap, which cannot be had here: one origin's waypoints by id, in the order added. */
package xaero.hud.minimap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import xaero.common.minimap.waypoints.Waypoint;

public class Waypoints {
	private final Map<String, Waypoint> byId = new LinkedHashMap<>();

	/** An id already there is replaced. */
	public void add(String id, Waypoint waypoint) {
		byId.put(id, waypoint);
	}

	public Map<String, Waypoint> getAll() {
		return Collections.unmodifiableMap(byId);
	}
}
