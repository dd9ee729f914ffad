/*
 * Each getter passes a resource type name to one lookup, which asks the context's Resources for
 * the id under the context's own package name. Resources.getIdentifier returns 0 when no resource
 * of that name and type exists, so callers must check for 0.
 */
package com.oppo.upgrade.util;

import android.content.Context;

/**
 * Looks up the ids of the upgrade resources by name, so the library works inside whichever
 * application package holds them.
 */
public class GetResource {

	public static int getStringResource(Context context, String name) {
		return getResource(context, name, "string");
	}

	public static int getLayoutResource(Context context, String name) {
		return getResource(context, name, "layout");
	}

	public static int getIdResource(Context context, String name) {
		return getResource(context, name, "id");
	}

	public static int getDrawableResource(Context context, String name) {
		return getResource(context, name, "drawable");
	}

	private static int getResource(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
