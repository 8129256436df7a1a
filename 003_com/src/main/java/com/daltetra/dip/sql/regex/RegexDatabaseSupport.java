/*
 * Decides whether a regex pattern can be pushed down to a database kind by comparing the regex
 * features the pattern uses with those the database declares. isSupported loads a per-database
 * JSON resource listing available Capability values, builds a RegexParser for the pattern, and
 * subtracts the available features from the needed ones. A missing resource, a read error and a
 * parse failure each become a negative status with a reason instead of an exception.
 */
package com.daltetra.dip.sql.regex;

import com.daltetra.dip.sql.regex.RegexParser.Capability;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.atn.ATNDeserializer;

public class RegexDatabaseSupport {


    /**
     * Immutable outcome of a support check; ok() carries a null reason, while nok carries the text
     * given back to the caller.
     */
    public static class RegexSupportStatus {

        public final boolean ok;
        public final String reason;

        private RegexSupportStatus(boolean ok, String reason) {
            this.ok = ok;
            this.reason = reason;
        }

        public static RegexSupportStatus ok() {
            return new RegexSupportStatus(true, null);
        }

        public static RegexSupportStatus nok(String reason) {
            return new RegexSupportStatus(false, reason);
        }
    }

    public RegexSupportStatus isSupported(String pattern, String databaseKind) {
        final Set<Capability> capabilitiesAvailable;
        try {
            final String supportFile = databaseKind + ".support.json";
            logger.info("Get regex support from " + supportFile);
            // The name is relative, so the resource is looked up in this class's package; a
            // database kind with no such file is reported as unsupported.
            InputStream is = getClass().getResourceAsStream(supportFile);
            if (is == null) {
                return RegexSupportStatus.nok("Regex pushdown not supported for " + databaseKind);
            }
            capabilitiesAvailable = JSON.parse(is, new TypeToken<Set<Capability>>(){});
            is.close();
        } catch (IOException e) {
            return RegexSupportStatus.nok("Regex pushdown not supported for " + databaseKind);
        }
        try {
            final RegexParser regexParser;
            if (ATNDeserializer.SERIALIZED_VERSION == 4) {
                regexParser = new RegexParser4(pattern);
            } else {
                regexParser = new RegexParser3(pattern);
            }
            final Set<Capability> capabilitiesNeeded = regexParser.listCapabilitiesNeeded();
            // Relies on Capability equality by type and name; for example, needing BOUNDARY and
            // LINEBREAK with only BOUNDARY available leaves LINEBREAK, reported as \n.
            final Sets.SetView<Capability> missing = Sets.difference(capabilitiesNeeded, capabilitiesAvailable);

            if (missing.isEmpty()) {
                return RegexSupportStatus.ok();
            } else {
                return RegexSupportStatus.nok("Database is not known to handle "
                        + missing.stream().map(c -> c.desc()).collect(Collectors.joining(", ")));
            }
        } catch (Exception e) {
            logger.warn("Failed to parse regex and evaluate support", e);
            return RegexSupportStatus.nok("Regex not parsed");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.sql.regex");
}
