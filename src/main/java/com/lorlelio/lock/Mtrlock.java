/*
 * The mod's one client entrypoint, named in fabric.mod.json. It holds the shared logger and hooks
 * XaeroWaypointBridge into the client loop: tick() at the end of every client tick, reset() when
 * the client leaves a server.
 */
package com.lorlelio.lock;

import com.lorlelio.lock.client.integration.XaeroWaypointBridge;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mtrlock 客户端入口：把 mtr 站/厂同步到 Xaero waypoint 的通路挂到客户端事件上。
 */
@Environment(EnvType.CLIENT)
public class Mtrlock implements ClientModInitializer {

	public static final Logger LOGGER = LoggerFactory.getLogger("mtrlock");

	@Override
	public void onInitializeClient() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> XaeroWaypointBridge.tick());
		// 断开连接时清空计数器与缓存，下一个世界从头开始
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> XaeroWaypointBridge.reset());
	}
}
