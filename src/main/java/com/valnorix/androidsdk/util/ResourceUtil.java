/*
 * Resolves resource ids by type and name within the host app's package.
 */
package com.valnorix.androidsdk.util;

import android.content.Context;

/**
 * Looks the SDK's resources up by name, so that they resolve in whichever app package hosts them.
 */
public class ResourceUtil {

	public static int getResourcesIdByName(Context context, String type, String name) {
		// getIdentifier returns 0 when no resource matches, and a later lookup with 0 throws
		// Resources.NotFoundException.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
