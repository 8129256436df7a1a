/*
 * Builds a lookup of country records from a gzipped, tab-separated resource file, keyed by the
 * normalized ISO2, ISO3 and FIPS codes, the English name and any alternate names. The load method
 * parses the file once under the class lock and keeps the result in a static cache. CountryGeoData
 * lookups normalize their input the same way, so any of those codes or names resolves to the same
 * record.
 */
package com.daltetra.dip.data.geo;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.shaker.text.StringNormalizer;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CountriesGeoDataUtils {
    /**
     * Set only by load under the class lock, then returned to every later caller.
     */
    private static CountryGeoData cache;
    /**
     * One parsed row; the same instance is stored under every key derived from that row.
     */
    private static class CountryData {
        String iso2;
        String iso3;
        String fips;
        String enName;
        List<String> names = new ArrayList<>();
    }

    public static class CountryGeoData {
         public Map<String, CountryData> data = new HashMap<>();

         /**
          * The same normalize call used when the keys were stored is applied here, so a code or
          * any listed name matches; returns null when nothing matches.
          */
         public CountryData lookup(String country) {
             String normalizedCountry = StringNormalizer.normalize(country);
             return data.get(normalizedCountry);
         }

         public String getISO2Code(String country) {
             CountryData cd = lookup(country);
             if (cd != null) {
                 return cd.iso2;
             }
             return null;
         }
    }

    public static File getStandardResourceFolder() {
        return new File(ApplicationConfigurator.getInstallFolder() + "/resources/publicdata/countries");
    }

    
    private static Logger logger = Logger.getLogger("dku.shaker.geo");

    /**
     * Once cache is set, later calls return it and ignore resourceFile. A null file means
     * countries.csv.gz in the standard folder. Any failure is rethrown as a RuntimeException and
     * leaves cache null, so a later call tries again.
     */
    public static CountryGeoData load(File resourceFile) {
        synchronized (CountriesGeoDataUtils.class) {
            if (cache != null) {
                return cache;
            }

            try {
                if (resourceFile == null) {
                    resourceFile = new File(getStandardResourceFolder(), "countries.csv.gz");
                }

                CountryGeoData data = new CountryGeoData();

                try (InputStream is = new GZIPInputStream(new FileInputStream(resourceFile))) {
                    // Fields are split on tabs, not commas, and the bytes are decoded as UTF-8.
                    RFC4180CSVParser parser = new RFC4180CSVParser(new InputStreamLineReader(is, "utf8"), '\t');
                    List<String> out = new ArrayList<>();

                    // The first row is read and discarded as the header.
                    parser.next(out); // consume header
                    while (parser.next(out)) {
                        // The five leading columns are read without bounds checks, so shorter rows
                        // are skipped.
                        if (out.size() < 5)  {
                            continue;
                        }
                        CountryData cd = new CountryData();
                        int i = 0;
                        cd.iso2 = out.get(i++);
                        cd.iso3 = out.get(i++);
                        // The third column is not used; the fourth holds the FIPS code.
                        i++;
                        cd.fips = out.get(i++);
                        cd.enName = out.get(i++);

                        // The tenth column, index 9, holds comma-separated alternate names; a row
                        // with, say, 7 fields gets none.
                        String alternateNamesList = out.size() >= 10 ?  out.get(10 - 1) : null;
                        List<String> alternateNames = Lists.newArrayList();
                        alternateNames.add(cd.enName);
                        if (StringUtils.isNotBlank(alternateNamesList)) {
                            assert alternateNamesList != null;
                            for (String alternateName : alternateNamesList.split(",")) {
                                alternateNames.add(alternateName);
                            }
                        }
                        cd.names = alternateNames;

                        // On a key collision the later row overwrites the earlier one, so the last
                        // row in the file wins for a shared code or name.
                        data.data.put(StringNormalizer.normalize(cd.iso2), cd);
                        data.data.put(StringNormalizer.normalize(cd.iso3), cd);
                        data.data.put(StringNormalizer.normalize(cd.fips), cd);
                        data.data.put(StringNormalizer.normalize(cd.enName), cd);
                        for (String alternateName : alternateNames) {
                            data.data.put(StringNormalizer.normalize(alternateName), cd);
                        }
                        data.data.put(StringNormalizer.normalize(cd.enName), cd);
                    }
                    cache = data;
                    return cache;
                }
            } catch (Exception e) {
                throw new RuntimeException("Failed to load country data", e);
            }
        }
    }


}
