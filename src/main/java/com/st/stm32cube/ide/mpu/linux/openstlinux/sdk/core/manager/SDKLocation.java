/*
 * One found SDK: its absolute folder path, its version (null when unknown) and its bundle name
 * (null when found under the root path).
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager;

public class SDKLocation {

	public final String version;
	public final String bundleId;
	private final String location;

	SDKLocation(String location, String version, String bundleId) {
		this.location = location;
		this.version = version;
		this.bundleId = bundleId;
	}

	public String getLocation() {
		return location;
	}
}
