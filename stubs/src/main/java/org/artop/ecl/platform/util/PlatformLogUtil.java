// Stand-in for the Artop ECL logging utilities (not served); see README.
package org.artop.ecl.platform.util;

import org.eclipse.core.runtime.Plugin;

/**
 * Logging helpers.
 */
public class PlatformLogUtil {

	public static void logAsError(Plugin plugin, Throwable throwable) {
		throwable.printStackTrace();
	}
}
