package com.torlatro.client.util;

import org.apache.commons.lang.StringEscapeUtils;
import org.vellalia.common.web.constants.HtmlConsts;
import org.vellalia.common.web.constants.HtmlStrUtil;

public final class KmlUtils {
	
	/**
	 * @param name
	 * @param value
	 * 
	 * @return an XML element (to be used in KML files) representing the name, value pair
	 */
	public static String generateDataElement(String name, String value) {
		// Name and value are XML-escaped. Example: "a<b" becomes "a&lt;b".
		return String.format(
				"<Data name='%s'>\n" +
				"  <value>%s</value>\n" +
				"</Data>\n",
				StringEscapeUtils.escapeXml(name),
				StringEscapeUtils.escapeXml(value));
	}

	/**
	 * @param includeImage should be true if values are filled in for __imgUrl
	 * 
	 * @return a placemark style
	 */
	public static String generateStyle(boolean includeImage) {
		// $[...] markers are KML entity placeholders. The viewer fills them from each placemark's
		// Data elements.
		String tableWrapped = 
				"<table width='300' cellpadding='0' cellspacing='0'>" +
				wrapInBothRowNData(HtmlStrUtil.wrapWithHtmlTags("h2", wrapVariable("__title")));
		if (includeImage) {
			tableWrapped += HtmlStrUtil.wrapWithHtmlTags("tr", "<td align='center'><img style='padding:5px' height='144px' src='$[__imgUrl]'/></td>");
		}
		tableWrapped += wrapInBothRowNData(wrapVariable("__data"));
		tableWrapped += HtmlConsts.TABLE_CLOSE;
		
		// CDATA keeps the HTML table unescaped. Placemarks must reference the style id
		// "odk_style".
		return String.format(
				"<Style id='%s'>\n" +
				"  <BalloonStyle>\n" +
				"    <text>\n" +
				"      <![CDATA[\n" +
				"        %s\n" +
				"      ]]>\n" +
				"    </text>\n" +
				"  </BalloonStyle>\n" +
				"  <IconStyle>\n" +
				"    <scale>1.0</scale>\n" +
				"    <Icon>\n" +
				"      <href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>\n" +
				"    </Icon>\n" +
				"  </IconStyle>\n" +
				"</Style>\n",
				"odk_style", tableWrapped);
	}
	
	protected static String wrapVariable(String variableName) {
		return "$[" + variableName + "]";
	}
	
	/**
	 * Nests the data in a td cell inside a tr row.
	 */
	protected static String wrapInBothRowNData(String data) {
		String outerWrapper = "tr";
		String innerWrapper = "td";
		return HtmlStrUtil.wrapWithHtmlTags(outerWrapper, HtmlStrUtil.wrapWithHtmlTags(innerWrapper, data));
	}
}
