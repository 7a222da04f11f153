/*
 * SAX handler that appends every province element's id and name to the caller's list; the list is
 * never cleared, so parsing twice into the same list gives duplicates.
 */
package com.garmelor.common;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.List;

/**
 * 解析ProvinceAndCity.xml中的全部省份(<province id name>)，追加到构造时传入的列表
 */
public class ProvinceHandler extends DefaultHandler {

	private List<ProvinceInfo> list;

	public ProvinceHandler(List<ProvinceInfo> list) {
		this.list = list;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("province".equals(qName)) {
			ProvinceInfo info = new ProvinceInfo();
			info.setid(attributes.getValue("id"));
			info.setName(attributes.getValue("name"));
			list.add(info);
		}
	}
}
