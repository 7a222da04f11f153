// Stands in for the host's handling of Service.stopSelf: Robolectric's own Service shadow, and the
// service is then destroyed by ServiceHost, as the host does.
package com.garmelor.host.shadows;

import android.app.Service;

import com.garmelor.host.ServiceHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowHostService extends ShadowService {
	@RealObject
	private Service service;

	@Override
	@Implementation
	protected void stopSelf() {
		super.stopSelf();
		ServiceHost.stopSelf(service);
	}

	@Override
	@Implementation
	protected void stopSelf(int id) {
		super.stopSelf(id);
		ServiceHost.stopSelf(service);
	}
}
