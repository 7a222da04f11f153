/*
 * SAX handler that collects the areas of a single city. A city start tag turns collecting on only
 * when its id equals the id given to the constructor, and the matching end tag turns it off, so
 * area elements are gathered only inside that city.
 */
package com.garmelor.common;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析ProvinceAndCity.xml中指定城市下的区县(<area id name>)
 */
public class AreaHandler extends DefaultHandler {

	private String cityId;
	private boolean inCity = false;
	private List<AreaInfo> areaList = new ArrayList<AreaInfo>();

	public AreaHandler(String cityId) {
		this.cityId = cityId;
	}

	public List<AreaInfo> getAreaList() {
		return areaList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("city".equals(qName)) {
			// A city element without an id attribute makes getValue return null and this call
			// throw.
			inCity = attributes.getValue("id").equals(cityId);
		} else if (inCity && "area".equals(qName)) {
			AreaInfo info = new AreaInfo();
			info.setAreaID(attributes.getValue("id"));
			info.setAreaName(attributes.getValue("name"));
			areaList.add(info);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("city".equals(qName)) {
			inCity = false;
		}
	}
}
