// Stand-in for the QQ Connect SDK (open_sdk jar, com.tencent.tauth): the login result callback.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
