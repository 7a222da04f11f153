// Stand-in for the Umeng auto-update SDK 2.x (umeng-update jar): what the update server answers.
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
	public int versionCode;
	public String version;
	public String updateLog;

	UpdateResponse(boolean hasUpdate, int versionCode, String version, String updateLog) {
		this.hasUpdate = hasUpdate;
		this.versionCode = versionCode;
		this.version = version;
		this.updateLog = updateLog;
	}
}
