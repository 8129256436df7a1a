/*
 * Time partitioning settings, with type starting as "DAY" unless set and expiration kept as a
 * string.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class TimePartitioning {
    public String type = "DAY";
    public String expirationMs;
    public String field;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
