// Stands in for the two natives of com.daldano.protectedapp.util.ProtectedAppControler (library
// ProtectedApp): they start, or restart, the protected process, here the Relay on threads of this JVM.
// Being named in robolectric.properties also makes the class instrumented, so its loadLibrary is a no-op.
package com.garmelor.host.shadows;

import com.daldano.protectedapp.util.ProtectedAppControler;
import com.garmelor.host.Relay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProtectedAppControler.class)
public class ShadowProtectedAppControler {

	@Implementation
	protected void startProctectedProcess(String svraddr, int svrport, String account, String password,
			String mod, int lident, String protectedappname) {
		Relay.get().start(svraddr, svrport, account, password, mod);
	}

	@Implementation
	protected void startProctectedProcessByConnStr(String constr, int lident, String protectedappname) {
		Relay.get().start(constr);
	}
}
