/*
 * Builds, once at class initialization, a map from Java time-zone IDs to Teradata time-zone names
 * with the same raw UTC offset in minutes and the same daylight-saving flag. Java zones and the
 * lines of a bundled CSV resource are both grouped under the key "offsetMinutes dst". Each Java
 * zone in a group then takes the first Teradata name listed for that key, and Java zones whose key
 * has no Teradata group are left out of the map.
 */
package com.daltetra.dip.sql;

import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class TeradataTz {

    private static Logger logger = Logger.getLogger("dip.sql.teradata.tz");

    public static final ImmutableMap<String, String> JAVA_TZ_TO_TERADATA_TZ = fetchJavaTzToTeradataTz();

    private static ImmutableMap<String, String> fetchJavaTzToTeradataTz() {
        Map<String, List<String>> javaTzGroups = Maps.newTreeMap();
        for (String javaTzId : TimeZone.getAvailableIDs()) {
            TimeZone javaTz = TimeZone.getTimeZone(javaTzId);
            // The raw offset ignores daylight saving and is converted from milliseconds to
            // minutes; for example, 19800000 ms gives 330, so the key is "330 false" for a zone
            // without DST.
            int offset = javaTz.getRawOffset() / 60000;
            boolean dst = javaTz.useDaylightTime();
            String key = offset + " " + dst;
            if (!javaTzGroups.containsKey(key)) {
                javaTzGroups.put(key, new ArrayList<String>());
            }
            javaTzGroups.get(key).add(javaTzId);
        }

        String csv = "";
        try (InputStream in = TeradataTz.class.getResourceAsStream("teradata_time_zones_specs.csv")) {
            csv = IOUtils.toString(in);
        } catch (IOException e) {
            logger.error("Unable to load time zones specs", e);
        }

        Map<String, List<String>> teradataTzGroups = Maps.newTreeMap();
        try {
            // Each line is read as id;offset;dst, with the offset in the same minute unit as the
            // Java keys. The catch is outside the loop, so a malformed line stops parsing but
            // keeps the groups already read.
            for (String line : csv.split("\n")) {
                String[] elems = line.split(";");
                String tzId = elems[0];
                int offset = Integer.parseInt(elems[1]);
                boolean dst = Boolean.parseBoolean(elems[2]);
                String key = offset + " " + dst;
                if (!teradataTzGroups.containsKey(key)) {
                    teradataTzGroups.put(key, new ArrayList<String>());
                }
                teradataTzGroups.get(key).add(tzId);
            }
        } catch (Exception e) {
            logger.error("Unable to read specs", e);
        }

        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : javaTzGroups.entrySet()) {
            String key = e.getKey();
            if (teradataTzGroups.containsKey(key)) {
                // The first name in CSV order for a key wins, and every Java zone in the matching
                // group maps to that single name.
                String teradataTz = teradataTzGroups.get(key).get(0);
                for (String javaTz : e.getValue()) {
                    result.put(javaTz, teradataTz);
                }
            }
        }
        // The result is copied into an ImmutableMap, so the public constant cannot be changed
        // after initialization.
        return ImmutableMap.copyOf(result);
    }
}
