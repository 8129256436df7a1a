/*
 * Builds and loads the zip code data set behind the geocoder. `main` is a standalone step that
 * reads a gzipped tab-separated zip code file and writes `resource/zipcodes.avro` using the schema
 * from `getAvroSchema`. At runtime, `getData` reads that file back with the same schema into a map
 * keyed by `isoCode_zipCode`, alongside country data from `CountriesGeoDataLoader`.
 * `ZipGeoData.lookup` then turns a free-text country into an ISO2 code and normalizes the zip code
 * so that it produces a key in that same format.
 */
package com.daltetra.dip.geozip;

import com.daltetra.dip.data.geo.CountriesGeoDataLoader;
import com.daltetra.dip.input.formats.csv.NoEscapeNoQuoteCSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class to manage the AVRO file for zip code geocoding
 *
 */
public class ZipGeoDataUtils {

    /**
     * Instances are filled in by `getData` only. Until then, `countries` is null and `zipData` is
     * empty.
     */
    public static class ZipGeoData {
        CountriesGeoDataLoader.CountryGeoData countries;
        public Map<String, GenericRecord> zipData = new HashMap<>();

        /**
         * Returns null when the country yields no ISO2 code or when no record has the built key.
         * For example, "france" and "75001" give the key built from the ISO2 code for "France" and
         * "75001".
         */
        public GenericRecord lookup(String country, String zipCode) {
            String sanitizedCountry = sanitizeCountryName(country);
            String iso2 = countries.getISO2Code(sanitizedCountry);
            if (iso2 == null) {
                return null;
            }

            String entry = iso2 + '_' + normalizeZipCode(iso2, zipCode);
            return zipData.get(entry);
        }

        /**
         * Only the first letter of each space-separated word is upper-cased, and the rest is kept.
         * So "united kingdom" becomes "United Kingdom", while "FRANCE" stays "FRANCE".
         */
        private String sanitizeCountryName(String country) {
            // Country names should be title cased
            // Caution: the geozip have a coherent mapping using the name of the country, but this might cause problems with other locations in the country
            // For instance, use "Guadeloupe" to locate a place in Guadeloupe (as French is the country)
            String[] splittedString = country.split(" ");
            for (int i = 0; i < splittedString.length; i++) {
                // Empty words, which come from consecutive spaces, are skipped, so the spacing
                // survives the join. The exception check is case-sensitive, so "And" stays "And",
                // and a leading "the" stays lower-case.
                if (!splittedString[i].isEmpty() && !exceptionWords.contains(splittedString[i])) {
                    splittedString[i] =
                            splittedString[i].substring(0, 1).toUpperCase() + splittedString[i].substring(1);
                }
            }
            return String.join(" ", splittedString);
        }

        private String normalizeZipCode(String iso2, String zipCode) {
            // Luxembourg
            if ("LU".equals(iso2) && !zipCode.startsWith("L-")) {
                return "L-" + zipCode;
            }

            zipCode = truncateZipCode(iso2, zipCode);

            return zipCode;
        }

        /*
         * In some countries ('CA', 'GB', 'NL'), only the first part of the full zip code is kept.
         */
        private String truncateZipCode(String iso2, String zipCode) {
            if ("CA".equals(iso2)
                    || "GB".equals(iso2)
                    || "NL".equals(iso2)) {
                // Keeps the text before the first space. For example, "B10 0AB" becomes "B10", and
                // a code with no space is unchanged.
                zipCode = zipCode.split(" ")[0];
            }
            return zipCode;
        }
    }

    /**
     * Lower-case connecting words are left as they are when country names are title-cased.
     */
    private static final Set<String> exceptionWords = Stream.of("and", "or", "of", "the").collect(Collectors.toSet());

    /**
     * The same schema is used for writing in `main` and for reading in `getData`, so field names
     * and types must stay in step between the two.
     */
    public static Schema getAvroSchema() {
        return SchemaBuilder.record("geozipcode")
                .fields()
                .name("isoCode").type().stringType().stringDefault("")
                .name("zipCode").type().stringType().noDefault()
                .name("lat").type().doubleType().noDefault()
                .name("lon").type().doubleType().noDefault()
                .endRecord();
    }

    public static ZipGeoData getData(File countryResourceFolder, File zipResourceFolder)
            throws Exception {
        ZipGeoData ret = new ZipGeoDataUtils.ZipGeoData();

        ret.countries = CountriesGeoDataLoader.load(countryResourceFolder);

        File avroFile = new File(zipResourceFolder, "zipcodes.avro");
        DatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>(getAvroSchema());
        DataFileReader<GenericRecord> dataFileReader = new DataFileReader<GenericRecord>(avroFile, datumReader);
        while (dataFileReader.hasNext()) {
            GenericRecord record = dataFileReader.next();
            // Key format is `isoCode` + "_" + `zipCode`, matching `lookup`. If two records share a
            // key, the one read later replaces the earlier one.
            String lookup = record.get("isoCode") + "_" + record.get("zipCode");
            ret.zipData.put(lookup, record);
        }
        // The whole file is held in memory afterwards, and the reader is no longer needed.
        dataFileReader.close();
        return ret;
    }

    /**
     * One should run this method to generate the resource/zipcodes.avro file. We start from a tab-separated
     * geonames zip code file.
     */
    public static void main(String[] args) throws Exception {
        // Both the input and output paths are relative to the working directory the tool is run
        // from.
        File resourceFolder = new File("./resource");
        File avroFile = new File(resourceFolder, "zipcodes.avro");

        Schema avroSchema = getAvroSchema();

        DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<GenericRecord>(avroSchema);
        DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<GenericRecord>(datumWriter);
        dataFileWriter.setCodec(CodecFactory.snappyCodec());

        dataFileWriter.create(avroSchema, avroFile);

        // ISO2 ZipCode City State NA NA NaT NaT NaT lat lon

        logger.info("Load geonames data");
        @SuppressWarnings("resource")
        NoEscapeNoQuoteCSVParser parser = new NoEscapeNoQuoteCSVParser(
                new InputStreamLineReader(
                        new GZIPInputStream(new FileInputStream(new File(resourceFolder, "geonames-zipcodes.csv.gz"))),
                        "utf8"),
                '\t');
        List<String> out = new ArrayList<>();
        // The first line is read and discarded as a header.
        parser.next(out);
        int done = 0;
        while (parser.next(out)) {
            // Only the longitude column is checked for blanks. Column 10 holds longitude and
            // column 9 holds latitude, as used in the lines below.
            if (StringUtils.isBlank(out.get(10))) {
                // We drop those for lack of geolocation
                continue;
            }
            GenericRecord record = new GenericData.Record(avroSchema);
            record.put("isoCode", out.get(0));
            record.put("zipCode", out.get(1));
            record.put("lon", Double.parseDouble(out.get(10)));
            record.put("lat", Double.parseDouble(out.get(9)));
            dataFileWriter.append(record);
            done++;
            // Progress is logged every 1000 written records, so skipped rows do not count.
            if (done % 1000 == 0) {
                logger.info("DONE " + done + " zip codes");
            }
        }
        dataFileWriter.close();
    }

    private static final Logger logger = Logger.getLogger("dku.shaker.geo");
}
