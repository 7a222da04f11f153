/*
 * Plain holder for one area's id and display name, filled by AreaHandler and shown by
 * ListViewAreaListAdapter.
 */
package com.garmelor.common;

/**
 * 区县：名称与行政区划代码
 */
public class AreaInfo {
	private String AreaID;
	private String AreaName;

	public void setAreaName(String AreaName) {
		this.AreaName = AreaName;
	}

	public String getAreaName() {
		return AreaName;
	}

	public void setAreaID(String AreaID) {
		this.AreaID = AreaID;
	}

	public String getAreaID() {
		return AreaID;
	}
}
