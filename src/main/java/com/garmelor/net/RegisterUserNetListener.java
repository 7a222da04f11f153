/*
 * Callbacks for requesting a code and for checking it.
 */
package com.garmelor.net;

public interface RegisterUserNetListener {

	void getCodeSuccess();
	void getCodeFailure(String failtureReason);
	void checkCodeSuccess();
	void checkCodeFailure(String failtureReason);
}
