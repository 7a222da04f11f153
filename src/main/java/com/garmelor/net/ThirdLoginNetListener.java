/*
 * Receives a ThirdLoginNet outcome: the reply text on success, or a failure message.
 */
package com.garmelor.net;

public interface ThirdLoginNetListener {
	public void thirdLoginSuc(String sinaqqStr);

	public void thirdLoginFial(String reason);
}
