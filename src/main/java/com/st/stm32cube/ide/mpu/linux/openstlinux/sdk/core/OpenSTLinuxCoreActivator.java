/*
 * Keeps the running plug-in instance in a static field between start and stop, so other classes
 * reach its preference store and bundle through getDefault.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class OpenSTLinuxCoreActivator extends AbstractUIPlugin {

	private static OpenSTLinuxCoreActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static OpenSTLinuxCoreActivator getDefault() {
		// Returns null before start and after stop.
		return plugin;
	}
}
