/*
 * Replaces Robolectric's dialog handling for Activity with calls to the real framework methods.
 * Each @Implementation forwards to a reflector whose @Direct methods run Activity's own code
 * rather than this shadow again, so onCreateDialog(int, Bundle) is reached as on a device.
 */
package com.oppo.upgrade;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity shows a managed dialog through onCreateDialog(int) alone, so an
 * activity that overrides onCreateDialog(int, Bundle), as ForceUpgradeDialog does, shows nothing.
 * This shadow lets Android's own showDialog and removeDialog run, as on a phone.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected void showDialog(int id) {
		// The one-argument form passes null args, as Activity.showDialog(int) does, and drops the
		// boolean result.
		reflector(ManagedDialogs.class, activity).showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ManagedDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
