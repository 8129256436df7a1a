package com.daltetra.dip.util;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The time zones offered in choice lists: the region-based ids ("Europe/Paris"), without the
 * aliases and fixed-offset ids ("US/Pacific", "EST", "Etc/GMT+2", "SystemV/..."), sorted.
 */
public class ShortTimezoneList {
    private static final Pattern REGION_ID = Pattern.compile("(Africa|America|Antarctica|Arctic|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.+");

    private static final String[] IDS = ZoneId.getAvailableZoneIds().stream()
            .filter(id -> REGION_ID.matcher(id).matches())
            .sorted()
            .toArray(String[]::new);

    private ShortTimezoneList() {
    }

    /**
     * @return the given entries, in this order, followed by the short list of time zone ids
     */
    public static String[] concatTo(String... first) {
        List<String> ret = new ArrayList<>(first.length + IDS.length);
        for (String s : first) {
            ret.add(s);
        }
        for (String s : IDS) {
            ret.add(s);
        }
        return ret.toArray(new String[0]);
    }
}
