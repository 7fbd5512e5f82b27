/* Stand-in for the MTR mod's Station, which cannot be had here. */
package org.mtr.core.data;

public final class Station extends AreaData {
	public Station(String hexId, String name, boolean valid, Position center) {
		super(hexId, name, valid, center);
	}
}
