/*
 * Scores a value as a country by looking it up in geo data loaded once per instance. The exact
 * string "NA" returns 0.01 before any lookup, a match returns 0.018, and anything else returns 0.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.data.geo.CountriesGeoDataUtils;

import java.util.Objects;

public class CountryMeaning extends AbstractAnumMeaning {
    private CountriesGeoDataUtils.CountryGeoData data = CountriesGeoDataUtils.load(null);

    @Override
    public double detects(String v) {
        if (v == null || v.isEmpty()) {
            return 0;
        }

        if (Objects.equals(v, "NA")) // "NA" gets a low score of its own
            return 0.01;

        if (data.lookup(v) != null) {
            return 0.018;
        }
        return 0;
    }

}
