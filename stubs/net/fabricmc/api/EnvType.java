/* Stand-in for Fabric Loader's EnvType, which no registry here serves: the side the code runs on. */
package net.fabricmc.api;

public enum EnvType {
	CLIENT
}
