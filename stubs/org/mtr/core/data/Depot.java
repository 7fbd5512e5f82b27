/* Stand-in for the MTR mod's Depot, which cannot be had here. */
package org.mtr.core.data;

public final class Depot extends AreaData {
	public Depot(String hexId, String name, boolean valid, Position center) {
		super(hexId, name, valid, center);
	}
}
