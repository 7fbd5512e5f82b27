/* Stand-in for Xaero's Minimap, which cannot be had here: one waypoints container per origin. */
package xaero.hud.minimap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Identifier;

public class ThirdPartyWaypointManager {
	private final Map<Identifier, Waypoints> byOrigin = new HashMap<>();

	public void clearOrigin(Identifier origin) {
		byOrigin.remove(origin);
	}

	public Waypoints get(Identifier origin) {
		return byOrigin.computeIfAbsent(origin, o -> new Waypoints());
	}
}
