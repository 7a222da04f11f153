/*
 * SAX handler that collects the cities of a single province. Each province start tag sets
 * inProvince to whether its id matches provinceId, and the province end tag clears it, so city
 * elements are added only while inside the matching province.
 */
package com.garmelor.common;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析ProvinceAndCity.xml中指定省份下的城市(<city id name>)
 */
public class CityHandler extends DefaultHandler {

	private String provinceId;
	private boolean inProvince = false;
	private List<Cityinfo> cityList = new ArrayList<Cityinfo>();

	public CityHandler(String provinceId) {
		this.provinceId = provinceId;
	}

	public List<Cityinfo> getCityList() {
		return cityList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("province".equals(qName)) {
			// Throws if a province element has no id attribute, because getValue then returns
			// null.
			inProvince = attributes.getValue("id").equals(provinceId);
		} else if (inProvince && "city".equals(qName)) {
			Cityinfo info = new Cityinfo();
			info.setCityID(attributes.getValue("id"));
			info.setCityName(attributes.getValue("name"));
			cityList.add(info);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("province".equals(qName)) {
			inProvince = false;
		}
	}
}
