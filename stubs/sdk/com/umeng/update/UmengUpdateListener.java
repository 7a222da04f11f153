// Stand-in for the Umeng auto-update SDK 2.x (umeng-update jar): the check result callback.
// updateStatus: 0 a newer version exists, 1 none, 3 time-out.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
