/*
 * Returns a short list of zone ids plus the server's default zone id, using the Timezones holder
 * from TimezonesList.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.util.ShortTimezoneList;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.util.Arrays;
import java.util.List;

public class TimezonesShortList implements AbstractStaticData {
    /**
     * Built once, when the class loads, from ShortTimezoneList.concatTo("UTC"), and the same list
     * is shared by every result; it replaces the empty list the holder starts with.
     */
    private static final List<String> timezoneIDs = Arrays.asList(ShortTimezoneList.concatTo("UTC"));

    @Override
    public String getKey() {
        return "timezonesShortList";
    }

    @Override
    public Object getData() {
        return getTimezonesShortList();
    }

    private static TimezonesList.Timezones getTimezonesShortList() {
        TimezonesList.Timezones timezonesShortList = new TimezonesList.Timezones();
        timezonesShortList.ids = timezoneIDs;
        // The default zone is read on each call, unlike the list of ids.
        timezonesShortList.serverTimeZoneId = DateTimeZone.getDefault().getID();
        return timezonesShortList;
    }
}
