/* Stand-in for the MTR mod's Position, which cannot be had here: block coordinates as long. */
package org.mtr.core.data;

public final class Position {
	private final long x;
	private final long z;

	public Position(long x, long z) {
		this.x = x;
		this.z = z;
	}

	public long getX() {
		return x;
	}

	public long getZ() {
		return z;
	}
}
