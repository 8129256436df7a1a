/*
 * Builds a PMML header that carries an optional description, a fixed application name and the
 * version reported by the configurator. The timestamp is fixed when the object is built, formatted
 * in UTC with milliseconds, so the literal 'Z' suffix is accurate.
 */
package com.daltetra.dip.scoring.exports.pmml;

import com.daltetra.dip.ApplicationConfigurator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PMMLHeader {
	
	public PMMLHeader() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Timestamp = df.format(new Date());
	}
	
	@XML.Attribute public String description;
	
	@XML.Element public final Application Application = new Application();
	public static class Application {
		@XML.Attribute public final String name = "Daltetra DSS";
		@XML.Attribute public final String version = ApplicationConfigurator.getDSSVersion().product_version;
	}
	
	@XML.Element public final String Timestamp;
}
