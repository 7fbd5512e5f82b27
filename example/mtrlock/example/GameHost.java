/*
 * Plays Fabric Loader and the game for the stand-ins in stubs/, and no more: it starts the client
 * entrypoint named in fabric.mod.json, then for each data file given fills the MTR client data,
 * fires 40 client ticks (one refresh) and prints what landed in Xaero's Minimap. At the end it
 * fires a disconnect.
 *
 * Data file: one entry a line, kind;hexId;name;valid;x;z with kind station or depot, an empty
 * hexId for none, and empty x and z for an entry with no centre.
 */
package mtrlock.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.network.ClientPlayNetworkHandler;
import net.minecraft.util.Identifier;

import org.mtr.core.data.Depot;
import org.mtr.core.data.Position;
import org.mtr.core.data.Station;
import org.mtr.mod.client.MinecraftClientData;

import xaero.hud.minimap.BuiltInHudModules;

public final class GameHost {

	private static final Pattern CLIENT_ENTRYPOINT = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"");

	public static void main(String[] args) throws Exception {
		String modJson;
		try (InputStream in = GameHost.class.getResourceAsStream("/fabric.mod.json")) {
			modJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher entrypoint = CLIENT_ENTRYPOINT.matcher(modJson);
		if (!entrypoint.find()) throw new IllegalStateException("fabric.mod.json names no client entrypoint");
		((ClientModInitializer) Class.forName(entrypoint.group(1)).getDeclaredConstructor().newInstance())
				.onInitializeClient();

		MinecraftClient client = new MinecraftClient();
		MinecraftClientData data = MinecraftClientData.getInstance();
		for (String file : args) {
			data.stations.clear();
			data.depots.clear();
			for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
				if (line.isBlank()) continue;
				String[] f = line.split(";", -1);
				String hexId = f[1].isEmpty() ? null : f[1];
				boolean valid = Boolean.parseBoolean(f[3]);
				Position center = f[4].isEmpty() ? null : new Position(Long.parseLong(f[4]), Long.parseLong(f[5]));
				switch (f[0]) {
					case "station" -> data.stations.add(new Station(hexId, f[2], valid, center));
					case "depot" -> data.depots.add(new Depot(hexId, f[2], valid, center));
					default -> throw new IllegalArgumentException("unknown kind in " + file + ": " + line);
				}
			}
			for (int i = 0; i < 40; i++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);

			System.out.println("== " + file);
			for (String origin : new String[] {"xaero_stations", "xaero_depots"}) {
				Identifier id = new Identifier("mtrlock", origin);
				BuiltInHudModules.MINIMAP.getCurrentSession().getWorldManager().getCurrentWorld().getContainer()
						.getThirdPartyWaypointManager().get(id).getAll().forEach((key, wp) -> System.out.println(
								id + " " + key + " name=" + wp.name() + " symbol=" + wp.symbol() + " color=" + wp.color()
										+ " x=" + wp.x() + " y=" + wp.y() + " z=" + wp.z()
										+ " temporary=" + wp.temporary() + " yIncluded=" + wp.yIncluded()));
			}
		}
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPlayNetworkHandler(), client);
	}
}
