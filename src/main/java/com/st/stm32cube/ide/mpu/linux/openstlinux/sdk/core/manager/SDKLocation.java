package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager;

/**
 * An OpenSTLinux SDK found by {@link OpenSTLinuxSDKManager}: a null bundleId marks an SDK found
 * under the user's root path, any other value the symbolic name of the bundle that holds it.
 */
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
