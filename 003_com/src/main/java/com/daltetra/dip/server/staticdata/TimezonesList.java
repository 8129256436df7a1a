/*
 * Returns every zone id that Joda-Time reports as available, plus the server's default zone id, in
 * a Timezones holder that TimezonesShortList also uses.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.Lists;

import java.util.List;

public class TimezonesList implements AbstractStaticData {
    /**
     * Holds a list of zone ids together with the server's default zone id; ids starts out as an
     * empty, mutable list.
     */
    public static class Timezones {
        public List<String> ids = Lists.newArrayList();
        public String serverTimeZoneId;
    }

    @Override
    public String getKey() {
        return "timezonesList";
    }

    @Override
    public Object getData() {
        return getTimezonesList();
    }

    private static Timezones getTimezonesList() {
        Timezones timezonesList = new Timezones();
        timezonesList.ids.addAll(DateTimeZone.getAvailableIDs());
        // The default zone is read on every call, so a change to the default shows up in later
        // results.
        timezonesList.serverTimeZoneId = DateTimeZone.getDefault().getID();
        return timezonesList;
    }
}
