/*
 * Adds a latitude/longitude point to each row by looking up a country column and a zip code column
 * in zip code data held in memory. `init` loads that data once into a static cache shared by every
 * instance, using the two resource locations set beforehand. It then resolves the two input
 * columns and creates the output column. `processRow` asks the cache for a record and writes it as
 * a WKT point. `gatherRequirements` and `setRequiredFiles` pass the resource locations in and out
 * under the same two keys.
 */
package com.daltetra.dip.geozip;

import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.avro.generic.GenericRecord;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class ZipCodeGeocoder extends SingleRowProcessor implements Processor, ProcessorWithResourceFiles {

    /**
     * Holds the three column names taken from the step form. `validate` accepts any values, so
     * blank or absent names are not rejected at this point.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        String countryCol;
        String zipCodeCol;
        String outputCol;

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    /**
     * The string keys given to `withMNEColParam` in `describe` are spelled the same as the
     * `Parameter` fields.
     */
    public static final ProcessorMeta<ZipCodeGeocoder, Parameter> META = new ProcessorMeta<ZipCodeGeocoder, Parameter>() {

        @Override
        public String getName() {
            return "ZipCodeGeocoder";
        }

        @Override
        public Category getCategory() {
            return Category.GEOGRAPHIC;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.GEOGRAPHIC, ProcessorTag.ENRICH);
        }

        @Override
        public String getHelp() {
            return "This processor performs geocoding of zip codes (country + zip code -> lat/lon)\n"
                    + "# Input\n\n"
                    + "* Country column: Column with country identifier (name, ISO code or FIPS code). **Caution, country names correspond to the names associated with iso-codes in ISO-3166, e.g, use 'Guadeloupe' (instead of 'France') to locate a place in Guadeloupe ([list of country <-> isocode](https://www.geonames.org/countries/)).**\n"
                    + "* Zipcode column: Column with the zipcode you want to geocode.\n\n"
                    + "# Output\n\n"
                    + "The output is one column with a geopoint corresponding to the best match for the zip code. If no match is found, the processor outputs nothing.\n\n"
                    + "This processor contains about **5 millions known zipcodes** and supports about **100 countries** "
                    + "([see here](https://download.geonames.org/export/zip/)).\n\n"
                    + "Extended zipcodes for Canada, Netherlands and United Kingdom are not supported: full zipcodes are "
                    + "mapped with their shortest version (e.g, 'B10 0AB' -> 'B10').";
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe() {
            return ProcessorDesc.withGenericForm(getName(), "Zipcode geocoding")
                    .withMNEColParam("countryCol", "Input country column")
                    .withMNEColParam("zipCodeCol", "Input zipcode column")
                    .withMNEColParam("outputCol", "Output column");
        }

        @Override
        public ZipCodeGeocoder build(Parameter parameter) throws Exception {
            return new ZipCodeGeocoder(parameter);
        }
    };

    final Parameter parameter;

    private Column countryCD;
    private Column zipCD;
    private Column outCD;

    public ZipCodeGeocoder(Parameter parameter) {
        this.parameter = parameter;
    }

    /**
     * Static, so one loaded data set serves every instance in the JVM. It stays null until the
     * first `init` call.
     */
    private static ZipGeoDataUtils.ZipGeoData cache;

    private static void initCache(File countriesResourceFolder, File zipResourceFolder) throws Exception {
        // Locking on the class makes concurrent first calls load the data only once. Any later
        // call, even with other folders, reuses what the first call loaded.
        synchronized (ZipCodeGeocoder.class) {
            if (cache == null) {
                cache = ZipGeoDataUtils.getData(countriesResourceFolder, zipResourceFolder);
            }
        }
    }

    public void init() throws Exception {
        initCache(countriesResourceFolder, zipResourceFolder);

        countryCD = cf.column(parameter.countryCol, Processor.ProcessorRole.INPUT_COLUMN);
        zipCD = cf.column(parameter.zipCodeCol, Processor.ProcessorRole.INPUT_COLUMN);

        // The output column is placed right after the zip code column, not after the country
        // column.
        outCD = cf.columnAfter(parameter.zipCodeCol, parameter.outputCol, Processor.ProcessorRole.OUTPUT_COLUMN);
    }

    public void processRow(Row row) throws Exception {
        String country = row.get(countryCD);
        String zip = row.get(zipCD);
        // A blank country or zip code leaves the row as it is, with no value written to the output
        // column.
        if (StringUtils.isBlank(country) || StringUtils.isBlank(zip)) {
            return;
        }

        GenericRecord record = cache.lookup(country, zip);

        // No match also leaves the output cell unset rather than writing an empty string.
        if (record == null) {
            return;
        }

        // WKT puts longitude first. For example, lon 2.35 and lat 48.85 give "POINT (2.35 48.85)".
        String point = "POINT (" + record.get("lon") + " " + record.get("lat") + ")";
        row.put(outCD, point);
    }

    @Override
    public void postProcess() {
        // No op
    }

    @Override
    public Map<String, File> gatherRequirements() {
        Map<String, File> ret = new HashMap<>();
        IPluginsRegistryService ps = SpringUtils.getBean(IPluginsRegistryService.class);
        // These two keys must match the ones read in `setRequiredFiles`. Otherwise the folders
        // come back as null.
        ret.put("dku.zipcodegeocoder.resource", ps.getPluginResourceFolder("geozip"));
        ret.put("dku.zipcodegeocoder.countryresource", countriesResourceFolder);
        return ret;
    }

    @Override
    public void setRequiredFiles(Map<String, File> requiredFiles) {
        // Both fields are replaced, so a key missing from the map leaves that field null, which
        // `init` then passes to the loader.
        zipResourceFolder = requiredFiles.get("dku.zipcodegeocoder.resource");
        countriesResourceFolder = requiredFiles.get("dku.zipcodegeocoder.countryresource");
    }

    private static final Logger logger = Logger.getLogger("dku.shaker.geo");
    public File zipResourceFolder;
    /**
     * Default location used when `setRequiredFiles` is not called. It is built from the
     * `DKUINSTALLDIR` environment variable.
     */
    private File countriesResourceFolder = new File(System.getenv("DKUINSTALLDIR"), "resources/publicdata/countries/countries.csv.gz");
}
