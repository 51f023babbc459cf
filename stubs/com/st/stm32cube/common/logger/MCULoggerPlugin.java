/*
 * Stand-in for MCULoggerPlugin, a class of another plug-in of the host IDE that can't be had here:
 * it writes to the Eclipse log.
 */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class MCULoggerPlugin {

	public static void logException(String pluginId, Throwable e) {
		Platform.getLog(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, e.getMessage(), e));
	}
}
