/*
 * Describes one whitelist by name, label and an int that serves as both the version code and the
 * focus and touch flags. getUrl returns the label, and both storage paths are built from the name.
 * Equality and hashing use all three fields, so two entries with the same name but different
 * options are not equal.
 */
package com.bosch.myspin.launcherlib.internal;

import com.bosch.myspin.launcherlib.AppDescriptor;

import java.io.File;
import java.util.Objects;

/**
 * An entry of the white lists
 */
public class WhitelistEntry implements AppDescriptor {
	
	private String name;
	private String label;
	private int version;
	
	public WhitelistEntry(String name, String label, int version) {
		this.name = name;
		this.label = label;
		this.version = version;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getUrl() {
		return label;
	}

	@Override
	public int getVersionCode() {
		return version;
	}

	@Override
	public int getFocusPriorityFlags() {
		// CloudConfiguration fills the version with the whitelist options: touch = 1, focus = 2.
		return version;
	}
	
	/**
	 * Joined with the platform file separator, for example "whitelist/eu/whitelist" when the name
	 * is "eu".
	 */
	public String getWhitelistPath() {
		return "whitelist" + File.separator + name + File.separator + "whitelist";
	}

	/**
	 * The trailing separator lets callers append an icon file name directly.
	 */
	public String getIconsPath() {
		return "whitelist" + File.separator + name + File.separator + "icons" + File.separator;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact class is compared, not instanceof, so a subclass instance never equals a plain
		// entry.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final WhitelistEntry that = (WhitelistEntry) obj;
		return version == that.version
				&& Objects.equals(name, that.name)
				&& Objects.equals(label, that.label);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, label, version);
	}
}
