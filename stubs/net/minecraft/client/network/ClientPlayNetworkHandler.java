/* Stand-in for Minecraft's client connection, which cannot be had here: only passed to disconnect listeners. */
package net.minecraft.client.network;

public class ClientPlayNetworkHandler {
}
