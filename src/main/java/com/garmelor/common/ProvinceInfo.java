/*
 * Plain holder for a province's id and name, filled by ProvinceHandler.
 */
package com.garmelor.common;

/**
 * 省份：名称与行政区划代码
 */
public class ProvinceInfo {
	private String id;
	private String name;

	public String getid() {
		return id;
	}

	public void setid(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
