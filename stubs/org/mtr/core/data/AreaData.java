/* Stand-in for what the MTR mod's stations and depots share, which cannot be had here: values the host sets. */
package org.mtr.core.data;

public abstract class AreaData {
	private final String hexId;
	private final String name;
	private final boolean valid;
	private final Position center;

	protected AreaData(String hexId, String name, boolean valid, Position center) {
		this.hexId = hexId;
		this.name = name;
		this.valid = valid;
		this.center = center;
	}

	public boolean isValid() {
		return valid;
	}

	/** null when the area has no centre. */
	public Position getCenter() {
		return center;
	}

	public String getHexId() {
		return hexId;
	}

	public String getName() {
		return name;
	}
}
