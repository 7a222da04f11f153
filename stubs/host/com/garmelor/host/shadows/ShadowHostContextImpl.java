// Stands in for the host's service manager behind ContextImpl: Robolectric's own ContextImpl shadow,
// except that binding, starting and stopping a service of the app goes through ServiceHost.
package com.garmelor.host.shadows;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.garmelor.host.ServiceHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHostContextImpl extends ShadowContextImpl {

	@Override
	@Implementation
	protected ComponentName startService(Intent service) {
		ComponentName r = super.startService(service);
		ServiceHost.start(service);
		return r;
	}

	@Override
	@Implementation
	protected boolean stopService(Intent name) {
		ServiceHost.stop(name);
		return super.stopService(name);
	}

	@Override
	@Implementation
	protected boolean bindService(final Intent intent, final ServiceConnection conn, final int flags) {
		if (ServiceHost.bind(intent, new Runnable() {
			public void run() {
				ShadowHostContextImpl.super.bindService(intent, conn, flags);
			}
		})) {
			return true;
		}
		return super.bindService(intent, conn, flags);
	}
}
