// Stand-in part of the TIBCO EMS admin API: a version such as 5.18.6, read as major.minor.build
// and update.
package com.tibco.tibjms.admin;

import java.io.Serializable;

public class VersionInfo implements Serializable {
	private final String version;
	private final int[] parts = new int[4];

	public VersionInfo(String version) {
		this.version = version;
		String[] numbers = version.split("\\D+");
		for (int i = 0; i < parts.length && i < numbers.length; i++) {
			parts[i] = numbers[i].isEmpty() ? 0 : Integer.parseInt(numbers[i]);
		}
	}

	public int getVersionMajor() { return parts[0]; }
	public int getVersionMinor() { return parts[1]; }
	public int getVersionBuild() { return parts[2]; }
	public int getVersionUpdate() { return parts[3]; }

	public String toString() {
		return version;
	}
}
