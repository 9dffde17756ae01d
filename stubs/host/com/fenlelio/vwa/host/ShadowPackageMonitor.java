/*
 * Host gap, not app code: Robolectric's package manager can't register package monitors on SDK
 * 35, which ShareActionProvider.setShareIntent does through ActivityChooserModel. No packages are
 * installed or removed under the host, so the monitor registers nothing.
 */
package com.fenlelio.vwa.host;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	@Implementation
	protected void register(Context context, Looper thread, boolean externalStorage) {
	}

	@Implementation
	protected void unregister() {
	}
}
