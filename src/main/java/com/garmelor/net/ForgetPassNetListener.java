/*
 * Callbacks for the verify-code flow and the code-login flow, each with success and failure.
 */
package com.garmelor.net;

public interface ForgetPassNetListener {
	void getCodeSuccess(String account);
	void getCodeFailure(String failtureReason);
	void codeLoginSuccess(String code);
	void codeLoginFailure(String failtureReason);
}
