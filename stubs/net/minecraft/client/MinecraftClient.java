/* Stand-in for Minecraft's client, which cannot be had here: only passed to tick listeners. */
package net.minecraft.client;

public class MinecraftClient {
}
