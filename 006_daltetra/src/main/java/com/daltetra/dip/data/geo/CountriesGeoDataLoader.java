/*
 * Reads a gzip-compressed, tab-separated country table once per process and turns it into one map
 * from normalized codes and names to country records. load parses each row into a CountryData,
 * indexes its ISO2, ISO3, English name and comma-separated alternate names in one map and its FIPS
 * code in another, then merges them so non-FIPS keys overwrite equal FIPS keys. The merged map is
 * kept in a static cache shared by load and get under the class lock; get throws until a load has
 * succeeded, so load must come first.
 */
package com.daltetra.dip.data.geo;

import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.shaker.text.StringNormalizer;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CountriesGeoDataLoader {
    private static Logger logger = Logger.getLogger("dku.shaker.geo");

    /**
     * Filled from columns 0, 1, 3 and 4 of a row; names holds the split alternate-name column and
     * stays empty when that column is missing or blank.
     */
    private static class CountryData {
        String iso2, iso3, fips, enName;
        List<String> names = new ArrayList<>();
    }
    
    public static class CountryGeoData {
        /**
         * Keys were stored already normalized, so the query goes through the same StringNormalizer
         * step; an unknown value yields null.
         */
        public CountryData lookup(String country) {
            String normalizedCountry = StringNormalizer.normalize(country);
            return data.get(normalizedCountry);
        }

        public String getISO2Code(String country) {
            CountryData cd = lookup(country);
            if (cd != null) {
                return cd.iso2;
            } else {
                return null;
            }
        }
        
        public Map<String, CountryData> data = new HashMap<>();
    }

    /**
     * Stays null until a load finishes; a failed load leaves it null, so a later load call
     * retries.
     */
    private static CountryGeoData cache;

    public static synchronized CountryGeoData get() {
        if (cache == null) {
            throw new RuntimeException("Countries data has not been loaded");
        }

        return cache;
    }

    public static CountryGeoData load(File resourceFile) {
        // Locks the class object, the same lock the static synchronized get uses, so get and load
        // never interleave.
        synchronized (CountriesGeoDataLoader.class) {
            // Once cached, later calls return the first result and ignore their file argument.
            if (cache != null) {
                return cache;
            }

            try {
                // The install's standard folder is given by some callers, the file itself by others
                if (resourceFile.isDirectory()) {
                    resourceFile = new File(resourceFile, "countries.csv.gz");
                }
                CountryGeoData fipsData = new CountryGeoData(),
                        otherStandardData = new CountryGeoData();

                try (InputStream is = new FileInputStream(resourceFile);
                        InputStream gis = new GZIPInputStream(is);
                        InputStreamReader isr = new InputStreamReader(gis, "utf8");
                        BufferedReader br = new BufferedReader(isr)) {
                    RFC4180CSVParser parser = new RFC4180CSVParser(br::readLine, '\t');

                    List<String> out = new ArrayList<String>();
                    // The first record is the header and is discarded.
                    parser.next(out); // skip header

                    while (parser.next(out)) {
                        // Rows too short to hold the English name column are skipped silently.
                        if (out.size() < 5) {
                            continue;
                        }
                        CountryData cd = new CountryData();
                        cd.iso2 = out.get(0);
                        cd.iso3 = out.get(1);
                        cd.fips = out.get(3);
                        cd.enName = out.get(4);
                        // The alternate-name column is optional: rows with fewer than ten fields
                        // simply get none.
                        String alternateNamesList = out.size() >= 10 ? out.get(9) : null;
                        List<String> alternateNames = Lists.newArrayList();
                        if (StringUtils.isNotBlank(alternateNamesList)) {
                            alternateNames.addAll(List.of(alternateNamesList.split(",")));
                        }
                        cd.names = alternateNames;

                        // Put all data into the "standard" version
                        otherStandardData.data.put(StringNormalizer.normalize(cd.iso2), cd);
                        otherStandardData.data.put(StringNormalizer.normalize(cd.iso3), cd);

                        // Put FIPS into its own
                        fipsData.data.put(StringNormalizer.normalize(cd.fips), cd);

                        // Put various other names in the "standard" version
                        for (String alternateName : alternateNames) {
                            otherStandardData.data.put(StringNormalizer.normalize(alternateName), cd);
                        }

                        // Rows are handled in file order, so when two rows share a normalized key
                        // the later row's record wins.
                        otherStandardData.data.put(StringNormalizer.normalize(cd.enName), cd);
                    }

                    CountryGeoData consolidatedData = new CountryGeoData();
                    // Order matters here: FIPS entries go in first and are then overwritten, so a
                    // FIPS code equal to another country's ISO2 code maps to that ISO2 country.
                    consolidatedData.data.putAll(fipsData.data);
                    consolidatedData.data.putAll(otherStandardData.data); // give priority to the other standards

                    cache = consolidatedData;
                    return cache;
                }
            } catch (Exception e) {
                // Any I/O, gzip or parse error is wrapped, and cache stays unset.
                throw new RuntimeException("Failed to load country data", e);
            }
        }
    }
}
