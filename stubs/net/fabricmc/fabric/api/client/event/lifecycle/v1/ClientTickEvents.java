/* Stand-in for Fabric API's ClientTickEvents, which no registry here serves: the host fires END_CLIENT_TICK. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.MinecraftClient;

public final class ClientTickEvents {
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>(listeners -> client -> {
		for (EndTick listener : listeners) listener.onEndTick(client);
	});

	private ClientTickEvents() {
	}

	public interface EndTick {
		void onEndTick(MinecraftClient client);
	}
}
