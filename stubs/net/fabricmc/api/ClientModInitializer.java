/* Stand-in for Fabric Loader's ClientModInitializer, which no registry here serves: the client entrypoint type. */
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
