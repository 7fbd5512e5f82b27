/*
 * Drives the mod as the game does: the entrypoint is started once, the MTR stand-in is filled, the
 * Fabric events are fired, and what landed in the Xaero stand-in is read back. Every test ends
 * with a disconnect, so the static state starts clean.
 */
package com.lorlelio.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.network.ClientPlayNetworkHandler;
import net.minecraft.util.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mtr.core.data.Depot;
import org.mtr.core.data.Position;
import org.mtr.core.data.Station;
import org.mtr.mod.client.MinecraftClientData;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.MinimapWorld;
import xaero.hud.minimap.MinimapWorldContainer;
import xaero.hud.minimap.MinimapWorldManager;
import xaero.hud.minimap.ThirdPartyWaypointManager;
import xaero.hud.minimap.Waypoints;
import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;

class MtrlockSyncTest {

	/**
	 * The registered listeners ignore the client they receive, so one shared instance serves every
	 * tick and disconnect event.
	 */
	private static final MinecraftClient CLIENT = new MinecraftClient();
	/**
	 * The single shared MTR data instance: tests fill its lists before ticking, and leave() clears
	 * them so no entry reaches the next test.
	 */
	private static final MinecraftClientData DATA = MinecraftClientData.getInstance();
	/**
	 * Reads in waypoints() go through this manager's current world, so they follow every
	 * setCurrentWorld call, including the swap inside a test.
	 */
	private static final MinimapWorldManager WORLDS = BuiltInHudModules.MINIMAP.getCurrentSession().getWorldManager();

	private FlakyWorld world;

	/** 测试用世界：broken 时 getContainer() 抛异常；failedGets > 0 时 manager.get() 抛异常。 */
	private static final class FlakyWorld extends MinimapWorld {
		/**
		 * While true, every getContainer() call throws, the one in waypoints() as well, so it must
		 * be false again before a test reads.
		 */
		boolean broken;
		/**
		 * Each get() call while this is positive throws and counts it down, so a value of 1 fails
		 * exactly one call.
		 */
		int failedGets;
		/**
		 * One manager per world, returned by every container call, so waypoints added on one
		 * refresh are still there on the next.
		 */
		private final ThirdPartyWaypointManager manager = new ThirdPartyWaypointManager() {
			@Override
			public Waypoints get(Identifier origin) {
				if (failedGets > 0) {
					failedGets--;
					throw new IllegalStateException("get failed");
				}
				return super.get(origin);
			}
		};
		private final MinimapWorldContainer container = new MinimapWorldContainer() {
			@Override
			public ThirdPartyWaypointManager getThirdPartyWaypointManager() {
				return manager;
			}
		};

		@Override
		public MinimapWorldContainer getContainer() {
			if (broken) throw new IllegalStateException("broken world");
			return container;
		}
	}

	/**
	 * Runs once because registering appends to the static event lists; a second run would make
	 * each tick and disconnect reach the bridge twice.
	 */
	@BeforeAll
	static void startMod() {
		new Mtrlock().onInitializeClient();
	}

	@BeforeEach
	void joinWorld() {
		world = new FlakyWorld();
		WORLDS.setCurrentWorld(world);
	}

	@AfterEach
	void leave() {
		disconnect();
		DATA.stations.clear();
		DATA.depots.clear();
	}

	private static void tick(int times) {
		// The tests rely on one refresh per 40 ticks counted from start or disconnect, so 40 calls
		// here are one refresh.
		for (int i = 0; i < times; i++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
	}

	/** 接下来 refreshes 次刷新都在 getContainer() 处失败。 */
	private void failRefreshes(int refreshes) {
		// Stays broken for refreshes times 40 ticks, e.g. 5 gives 200 ticks and five failed
		// refreshes in a row.
		world.broken = true;
		tick(refreshes * 40);
		world.broken = false;
	}

	private static void disconnect() {
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPlayNetworkHandler(), CLIENT);
	}

	private static Map<String, Waypoint> waypoints(String originPath) {
		// get() creates an empty container for an unused origin, so an empty map means nothing was
		// written yet rather than an error.
		return WORLDS.getCurrentWorld().getContainer().getThirdPartyWaypointManager()
				.get(new Identifier("mtrlock", originPath)).getAll();
	}

	private static String stationName(String id) {
		return waypoints("xaero_stations").get(id).name();
	}

	/**
	 * Replaces every station with one valid entry at (10, 20), so successive calls differ only in
	 * hexId and name.
	 */
	private static void setStation(String hexId, String name) {
		DATA.stations.clear();
		DATA.stations.add(new Station(hexId, name, true, new Position(10, 20)));
	}

	@Test
	void fortiethTickWritesValidStationsAndDepots() {
		// Only 1a, Harbour and the depot are expected: 2b is invalid, 3c has no centre and 4d has
		// an x beyond int range.
		DATA.stations.add(new Station("1a", "Central", true, new Position(120, -340)));
		DATA.stations.add(new Station(null, "Harbour", true, new Position(-2048, 512)));
		DATA.stations.add(new Station("2b", "Closed", false, new Position(0, 0)));
		DATA.stations.add(new Station("3c", "Nowhere", true, null));
		DATA.stations.add(new Station("4d", "Far Lands", true, new Position(3_000_000_000L, 10)));
		DATA.depots.add(new Depot("9f", "North Depot", true, new Position(800, 900)));

		tick(39);
		assertTrue(waypoints("xaero_stations").isEmpty());
		tick(1);
		Map<String, Waypoint> stations = waypoints("xaero_stations");
		assertEquals(Set.of("station:1a", "station:h4ba51342"), stations.keySet());
		// Record order is x, y, z, name, symbol, color, purpose, temporary, yIncluded: y is fixed
		// at 64.
		assertEquals(new Waypoint(120, 64, -340, "Central", "站", WaypointColor.GOLD, WaypointPurpose.NORMAL, true, false),
				stations.get("station:1a"));
		assertEquals(Map.of("depot:9f", new Waypoint(800, 64, 900, "North Depot", "厂", WaypointColor.AQUA,
				WaypointPurpose.NORMAL, true, false)), waypoints("xaero_depots"));
	}

	@Test
	void rebuildsOnlyWhenDataOrManagerChanges() {
		DATA.stations.add(new Station("1a", "Central", true, new Position(10, 20)));
		DATA.stations.add(new Station("5e", "Gone", true, new Position(30, 40)));
		tick(40);
		Waypoint first = waypoints("xaero_stations").get("station:1a");
		tick(40);
		// The same object after a second refresh with unchanged data shows nothing was rebuilt.
		assertSame(first, waypoints("xaero_stations").get("station:1a"));

		setStation("1a", "Central Terminus");
		tick(40);
		assertEquals(Set.of("station:1a"), waypoints("xaero_stations").keySet());
		assertEquals("Central Terminus", stationName("station:1a"));

		// A new world with unchanged data: the read finds the name there, so a change of manager
		// alone forces a rebuild.
		WORLDS.setCurrentWorld(new MinimapWorld());
		tick(40);
		assertEquals("Central Terminus", stationName("station:1a"));
	}

	@Test
	void disconnectRestartsTheCountAndReenables() {
		setStation("1a", "Central");
		tick(20);
		disconnect();
		// 20 ticks before the disconnect plus 39 after would pass 40, so the empty map shows the
		// count restarted from zero.
		tick(39);
		assertTrue(waypoints("xaero_stations").isEmpty());
		tick(1);
		assertEquals("Central", stationName("station:1a"));

		failRefreshes(5);
		setStation("1a", "Central Terminus");
		tick(40);
		// Five failed refreshes in a row disabled the sync, so the renamed station is not written.
		assertEquals("Central", stationName("station:1a"));
		disconnect();
		tick(40);
		assertEquals("Central Terminus", stationName("station:1a"));
	}

	@Test
	void fiveFailedCallsInARowDisable() {
		setStation("1a", "Central");
		failRefreshes(4);
		tick(40);
		assertEquals("Central", stationName("station:1a"));

		// 一次成功打断了连续失败，再失败四次也不停用
		failRefreshes(4);
		setStation("1a", "Central Terminus");
		tick(40);
		assertEquals("Central Terminus", stationName("station:1a"));

		failRefreshes(5);
		setStation("1a", "Central Loop");
		// The fifth consecutive failure disables it, so Central Loop is never written.
		tick(40);
		assertEquals("Central Terminus", stationName("station:1a"));
	}

	@Test
	void failedAddIsRetriedOnTheNextRefresh() {
		setStation("1a", "Central");
		world.failedGets = 1;
		// The refresh spends the one failing get(), so the read below succeeds and shows nothing
		// was written.
		tick(40);
		assertTrue(waypoints("xaero_stations").isEmpty());
		// The next refresh writes the station although the data has not changed since the failed
		// one.
		tick(40);
		assertEquals("Central", stationName("station:1a"));
	}
}
