// Stand-in for the Artop ECL logging utilities (not served); see README.
package org.artop.ecl.platform.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Logging helpers.
 */
public class PlatformLogUtil {

	/**
	 * Logs the throwable as an error to the plug-in's log (the stand-ins' log without a plug-in).
	 */
	public static void logAsError(Plugin plugin, Throwable throwable) {
		if (plugin == null)
			Platform.getLog(PlatformLogUtil.class).log(new Status(IStatus.ERROR, "stubs", throwable.getMessage(), throwable));
		else
			plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), throwable.getMessage(), throwable));
	}
}
