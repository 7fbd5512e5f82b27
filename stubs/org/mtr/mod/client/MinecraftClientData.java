/* Stand-in for the MTR mod's client data, which cannot be had here: one instance whose collections the host fills. */
package org.mtr.mod.client;

import java.util.ArrayList;
import java.util.List;

import org.mtr.core.data.Depot;
import org.mtr.core.data.Station;

public final class MinecraftClientData {
	private static final MinecraftClientData INSTANCE = new MinecraftClientData();

	public final List<Station> stations = new ArrayList<>();
	public final List<Depot> depots = new ArrayList<>();

	public static MinecraftClientData getInstance() {
		return INSTANCE;
	}
}
