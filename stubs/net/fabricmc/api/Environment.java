/* Stand-in for Fabric Loader's Environment annotation, which no registry here serves: a plain marker. */
package net.fabricmc.api;

public @interface Environment {
	EnvType value();
}
