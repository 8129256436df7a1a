/*
 * Builds a PMML header whose Timestamp is fixed when the object is constructed. Its nested
 * Application reports a fixed name and the version read from ApplicationConfigurator. The
 * description field stays null until a caller sets it.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.scoring.exports.pmml.XML;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PMMLHeader {
    
    @XML.Attribute
    public String description;
    
    @XML.Element
    public final Application Application = new Application();
    
    @XML.Element
    public final String Timestamp;

    public PMMLHeader() {
        // The literal 'Z' is only correct because the next line switches the formatter to UTC;
        // without that, local time would be labelled as UTC.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Timestamp = df.format(new Date());
    }

    public static class Application {
        @XML.Attribute
        public final String name = "Daltetra DSS";
        
        @XML.Attribute
        public final String version = ApplicationConfigurator.getDSSVersion().product_version;
    }
}
