/* Stand-in for Minecraft's Identifier, which cannot be had here: a namespace:path value. */
package net.minecraft.util;

import java.util.Objects;

public final class Identifier {
	private final String namespace;
	private final String path;

	public Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, path);
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
