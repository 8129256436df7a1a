/*
 * Holds the YXDB read settings: how date and date-time fields are read, as strings by default, and
 * which time zone to assume. Labels for the two reading choices are looked up through the
 * translation service.
 */
package com.daltetra.dip.formats.yxdb;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

public class AlteryxDBFormatConfig implements FormatParams {

    public enum DateHandling implements Labelled {
        READ_AS_STRING {
            @Override
            public String getLabel() {
                // The no-argument label is the English one.
                return getLabel("en");
            }

            @Override
            public String getLabel(String language) {
                // The last argument is the default text handed to translateNoContext for this key.
                return translate(language, "FORMATS.AlteryxDBFormatConfig.DateHandling.READ_AS_STRING", "String");
            }
        },

        READ_AS_TIMESTAMP {
            @Override
            public String getLabel() {
                return getLabel("en");
            }

            @Override
            public String getLabel(String language) {
                return translate(language, "FORMATS.AlteryxDBFormatConfig.DateHandling.READ_AS_TIMESTAMP",
                        "DSS Datetime with tz");
            }
        }
    }

    public DateHandling dateTypeHandling = DateHandling.READ_AS_STRING;
    public DateHandling dateTimeTypeHandling = DateHandling.READ_AS_STRING;
    public String assumedTz = "";

    public DateTimeZone getAssumedTimezone() {
        // A null or empty assumedTz falls back to Joda's default zone. Any other value must be a
        // zone ID Joda knows, or forID throws IllegalArgumentException.
        if (assumedTz != null && assumedTz.length() > 0) {
            return DateTimeZone.forID(assumedTz);
        } else {
            return DateTimeZone.getDefault();
        }
    }

    private static String translate(String lang, String id, String defaultTranslation) {
        // The service is fetched from the Spring context on every label request.
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        return ts.translateNoContext(lang, id, defaultTranslation);
    }

}
