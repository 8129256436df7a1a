/*
 * Adds geographic columns derived from an IP address column in a data-preparation step. META
 * describes the step, its parameters, capabilities and lineage, and builds the row processor.
 * StreamImpl resolves each row against a local GeoIP database file. SnowflakeUDFSQLTranslator does
 * the same work inside a SQL query by calling a Java UDF. All of them emit columns in one fixed
 * order (continent, timezone, longitude, latitude, geopoint, postal code, city, region hierarchy,
 * region, region code, country code, country code3, country), each gated by its extract_ flag, and
 * schema, row values, lineage and SQL array indices only line up because that order is the same
 * everywhere.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.processors.StaticColumnsCreatorAdapterWithResourceFiles;
import com.daltetra.dip.shaker.processors.StaticColumnsCreatorProcessor;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SnowflakeUDFProcessorTranslator;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.geoip.fastgeo.FastGeoIP2;
import com.daltetra.geoip.fastgeo.GeoIPService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.net.InetAddresses;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GeoIPResolver {
    private static Logger logger = Logger.getLogger("dku.shaker");

    /**
     * Processor descriptor as an anonymous ProcessorMeta: UI description, help text, capabilities,
     * lineage and the factories for the row processor and SQL translator all hang off this one
     * constant.
     */
    public static final ProcessorMeta<StaticColumnsCreatorAdapterWithResourceFiles<StreamImpl>, GeoIPResolverParameter> META = new ProcessorMeta<StaticColumnsCreatorAdapterWithResourceFiles<StreamImpl>, GeoIPResolverParameter>() {
        @Override
        public String getName() {
            return "GeoIPResolver";
        }

        @Override
        public String getDocPage() {
            return "geoip";
        }

        @Override
        public Category getCategory() {
            return Category.GEOGRAPHIC;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(
                    ProcessorTag.GEOGRAPHIC,
                    ProcessorTag.WEB,
                    ProcessorTag.ENRICH
            );
        }

        @Override
        public String getHelp(String language) {
            // The English text is only the fallback passed to translate for the given language
            // key.
            return translate(language, "SHAKER.PROCESSOR.GeoIPResolver.HELP",
                    "Extract geographic information from an IP address, including:\n\n"
                            + "* **Country name**\n"
                            + "* **Country code** 2, 3 letters\n"
                            + "* **Region:** Generate three new columns:\n"
                            + " * **Region code.** Depending on country, this can be a state code, a region code, a department identifier, ...\n"
                            + " * **Region name.** Depending on country, this can be a state name, a region name, a department name, ...\n"
                            + " * **Region hierarchy.** When available, this is a comma-separated hierarchical list of region names, from most general to most specific\n"
                            + "* **City name**\n"
                            + "* **Postal code**\n"
                            + "* **Latitude and longitude**\n"
                            + "* **GeoPoint**\n"
                            + "* **Timezone identifier**\n"
                            + "* **Continent name**\n\n"
                            + "*Warning*: The precision of the DB-IP database varies widely depending on the visitor's ISP.");
        }

        @Override
        public Class<GeoIPResolverParameter> stepParamClass() {
            return GeoIPResolverParameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            // The parameter keys here (inCol, outColPrefix, extract_*) are the names read back
            // from GeoIPResolverParameter elsewhere in this class. Country, country code3, region,
            // city and geopoint are declared with withBoolDefaultTrue; the remaining flags use
            // withBool. The extract_continentcode flag produces a column suffixed "continent", not
            // "continent_code".
            ProcessorDesc ret = new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION",
                    actionVerb("Resolve") + " GeoIP"), true)
                    .withMNEColParam("inCol", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.IN_COL", "IP Column"))
                    .withMNESParam("outColPrefix", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.OUT_COL_PREFIX", "Prefix for generated output columns"))
                    .withBoolDefaultTrue("extract_country", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_COUNTRY", "Extract country"), null)
                    .withBool("extract_countrycode", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_COUNTRYCODE", "Extract country code"), null)
                    .withBoolDefaultTrue("extract_countrycode3", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_COUNTRYCODE3", "Extract country code (3 letters)"), null)
                    .withBoolDefaultTrue("extract_region", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_REGION", "Extract region"), null)
                    .withBoolDefaultTrue("extract_city", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_CITY", "Extract city"), null)
                    .withBool("extract_postalcode", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_POSTALCODE", "Extract postal code"))
                    .withBool("extract_latlng", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_LATLNG", "Extract lat/lng"), null)
                    .withBoolDefaultTrue("extract_geopoint", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_GEOPOINT", "Extract GeoPoint"), null)
                    .withBool("extract_timezone", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_TIMEZONE", "Extract timezone"))
                    .withBool("extract_continentcode", translate(language, "SHAKER.PROCESSOR.GeoIPResolver.DESCRIPTION.EXTRACT_CONTINENTCODE", "Extract continent code"));
            return ret;
        }

        @Override
        public StaticColumnsCreatorAdapterWithResourceFiles<StreamImpl> build(GeoIPResolverParameter params) {
            // Wraps a StreamImpl in an adapter that declares the database file as a resource. The
            // framework collects the files from gatherRequirements and hands them back through
            // setRequiredFiles before rows are produced.
            return new StaticColumnsCreatorAdapterWithResourceFiles<StreamImpl>(new StreamImpl(params)) {
                @Override
                public Map<String, File> gatherRequirements() {
                    Map<String, File> ret = new HashMap<String, File>();
                    // Resolved under the installation folder, so the processor needs the gzipped
                    // database shipped at resources/GeoLite2City.fgdb.gz; the same relative path
                    // is uploaded for the Snowflake UDF.
                    ret.put("dku.geoip.db", new File(ApplicationConfigurator.getInstallFolder(), "resources/GeoLite2City.fgdb.gz"));
                    return ret;
                }

                @Override
                public void setRequiredFiles(Map<String, File> requiredFiles) {
                    // The key must equal the one used in gatherRequirements and in
                    // StreamImpl.init; if the map lacks it, geoIPDBFile stays null and the first
                    // produceRow passes null to GeoIPService.getInstance.
                    processor.geoIPDBFile = requiredFiles.get("dku.geoip.db");
                }
            };
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport rr, SQLDialect dialect) {
            // The overload without a connection passes null, so the result depends only on what
            // canUseSnowflakeUDF returns for a null connection.
            return getCapabilities(sp, rr, dialect, null);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport rr, SQLDialect dialect, AbstractSQLConnection conn) {
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary()
                    .withCan(
                            ProcessorCapabilities.NATIVE_SPARK_IMPL,
                            ProcessorCapabilities.STATIC_COLUMNS_CREATOR,
                            ProcessorCapabilities.KNOWN_INPUTS,
                            ProcessorCapabilities.KNOWN_OUTPUTS,
                            ProcessorCapabilities.TYPE_FIXED_COLUMNS_CREATOR
                    );
            // SQL translation is only advertised when the connection can run Snowflake UDFs, since
            // getSQLTranslator always returns the Snowflake UDF translator.
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return ret;
        }

        @Override
        public StaticColumnsCreatorProcessor buildStaticColumnsCreator(StepParams params) {
            // Unlike build, this returns a bare StreamImpl without the resource adapter, so its
            // database file is set only if the caller later invokes init with the resource map.
            return new StreamImpl((GeoIPResolverParameter) params);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport rr) throws IOException {
            return new SnowflakeUDFSQLTranslator((GeoIPResolverParameter) parameter);
        }

        @Override
        public Object selfReport(GeoIPResolverParameter parameter){
            // The report carries every parameter except the input column name.
            return JSON.deepCopyExcept(parameter, "inCol");
        }

        // Rewrites column lineage per dataset pair: each pair's previous lineage is copied, and
        // every output column this step creates is re-linked so that it depends only on the IP
        // column. The feature list must stay in step with getProducedOutputs so lineage names the
        // same columns the processor writes.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(final ProcessorScriptStep pss, final RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof GeoIPResolverParameter)) {
                throw new IllegalArgumentException("Unsupported param type:" + pss.params.getClass().getSimpleName());
            }
            final GeoIPResolverParameter resolverParams = (GeoIPResolverParameter) pss.params;
            // Lineage cannot be built without a source column, so a blank inCol fails the whole
            // call rather than skipping one dataset pair.
            if (StringUtils.isBlank(resolverParams.inCol)) {
                throw new IllegalConfigurationException("Missing IP column information for lineage on the GeoIO resolver processor.");
            }
            final RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                final DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                // With a blank prefix no relations are touched and the copied lineage is stored
                // unchanged.
                if (StringUtils.isNotBlank(resolverParams.outColPrefix)) {
                    List<String> features = new ArrayList<>();
                    if (resolverParams.extract_continentcode) features.add("continent");
                    if (resolverParams.extract_timezone) features.add("timezone");
                    if (resolverParams.extract_latlng) {
                        features.add("longitude");
                        features.add("latitude");
                    }
                    if (resolverParams.extract_geopoint) features.add("geopoint");
                    if (resolverParams.extract_postalcode) features.add("postal_code");
                    if (resolverParams.extract_city) features.add("city");
                    if (resolverParams.extract_region) {
                        features.add("region_hierarchy");
                        features.add("region");
                        features.add("region_code");
                    }
                    if (resolverParams.extract_countrycode) features.add("country_code");
                    if (resolverParams.extract_countrycode3) features.add("country_code3");
                    if (resolverParams.extract_country) features.add("country");
                    // Example: prefix "ip_" with only extract_city set gives the single column
                    // "ip_city", whose old relations are dropped and replaced by one from inCol.
                    features.forEach(feature -> {
                        final String outCol = resolverParams.outColPrefix + feature;
                        // If a prefixed name equals the input column, it is skipped so the IP
                        // column is not made to derive from itself.
                        if (!Objects.equals(resolverParams.inCol, outCol)) {
                            updatedDatasetPairLineage.removeRelationsOnColumn(outCol);
                            updatedDatasetPairLineage.addFactorizedColumnRelations(resolverParams.inCol, outCol);
                        }
                    });
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    public enum Fields {
        POSTAL_CODE, LATITUDE, LONGITUDE, COUNTRY, CITY, TIMEZONE, REGION, COUNTRY_CODE, CONTINENT_CODE, COUNTRY_CODE3
    }

    /**
     * Row-by-row implementation. The database handle and the country-code map are built lazily on
     * the first row and then reused for every later row of the same instance.
     */
    static class StreamImpl implements StaticColumnsCreatorProcessor {
        private static final long serialVersionUID = 1L;

        private final GeoIPResolverParameter parameter;
        /**
         * Opened from geoIPDBFile on the first produceRow, so the file must be set before that
         * call.
         */
        private FastGeoIP2 fastAPI;
        /**
         * Maps two-letter country codes to three-letter codes, filled once from the JDK locale
         * list.
         */
        private HashMap<String, String> countryCodeMap;

        private File geoIPDBFile;

        StreamImpl(GeoIPResolverParameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public void init(Map<String, File> resources) {
            // Reads the same resource key that build's adapter declares, so both setup paths fill
            // the same field.
            this.geoIPDBFile = resources.get("dku.geoip.db");
        }

        @Override
        public List<String> getRequiredInputs() {
            // A single required input, which is why produceRow reads the IP from
            // input.values.get(0).
            return Lists.newArrayList(parameter.inCol);
        }

        @Override
        public List<SchemaColumn> getProducedOutputs() {
            // The order and conditions here define the output schema; produceRow must append
            // values in exactly this order and count, and the SQL translator must index the UDF
            // result the same way.
            List<SchemaColumn> ret = new ArrayList<SchemaColumn>();
            if (parameter.extract_continentcode)
                ret.add(new SchemaColumn(parameter.outColPrefix + "continent", Type.STRING));
            if (parameter.extract_timezone)
                ret.add(new SchemaColumn(parameter.outColPrefix + "timezone", Type.STRING));
            if (parameter.extract_latlng) {
                ret.add(new SchemaColumn(parameter.outColPrefix + "longitude", Type.DOUBLE));
                ret.add(new SchemaColumn(parameter.outColPrefix + "latitude", Type.DOUBLE));
            }
            if (parameter.extract_geopoint)
                ret.add(new SchemaColumn(parameter.outColPrefix + "geopoint", Type.STRING));
            if (parameter.extract_postalcode)
                ret.add(new SchemaColumn(parameter.outColPrefix + "postal_code", Type.STRING));
            if (parameter.extract_city)
                ret.add(new SchemaColumn(parameter.outColPrefix + "city", Type.STRING));
            if (parameter.extract_region) {
                ret.add(new SchemaColumn(parameter.outColPrefix + "region_hierarchy", Type.STRING));
                // Only the region column gets a forced "Text" meaning; the other string columns
                // keep whatever meaning the framework infers.
                ret.add(new SchemaColumn(parameter.outColPrefix + "region", Type.STRING).withForcedMeaning("Text"));
                ret.add(new SchemaColumn(parameter.outColPrefix + "region_code", Type.STRING));
            }
            if (parameter.extract_countrycode)
                ret.add(new SchemaColumn(parameter.outColPrefix + "country_code", Type.STRING));
            if (parameter.extract_countrycode3)
                ret.add(new SchemaColumn(parameter.outColPrefix + "country_code3", Type.STRING));
            if (parameter.extract_country)
                ret.add(new SchemaColumn(parameter.outColPrefix + "country", Type.STRING));
            return ret;
        }

        @Override
        public Output produceRow(Input input) throws Exception {
            if (fastAPI == null) {
                // The instance comes from GeoIPService rather than a constructor, keyed on the
                // database file.
                fastAPI = GeoIPService.getInstance(geoIPDBFile);
            }
            if (countryCodeMap == null) {
                // For each available locale, getCountry gives the two-letter code and
                // getISO3Country the three-letter one. Locales whose three-letter code cannot be
                // found throw MissingResourceException and are left out. Duplicate countries
                // simply overwrite with the same pair.
                Locale[] availableLocales = Locale.getAvailableLocales();
                countryCodeMap = new HashMap<>();
                for (Locale l : availableLocales) {
                    try {
                        countryCodeMap.put(l.getCountry(), l.getISO3Country());
                    } catch (MissingResourceException e) {
                        // ignore
                    }
                }
            }

            Object iV = input.values.get(0);
            // Any non-null cell value is turned into text with toString; a null cell stays null
            // and ends with an all-null row.
            String iCV = iV == null ? null : iV.toString();
            InetAddress addr = null;
            try {
                // Values of two characters or fewer are never parsed, leaving addr null.
                // InetAddresses.forString only accepts IPv4 or IPv6 literals and performs no DNS
                // lookup; anything else throws IllegalArgumentException.
                if (iCV != null && iCV.length() > 2) {
                    addr = InetAddresses.forString(iCV);
                }
            } catch (IllegalArgumentException e) {
                // Special case for comma-separated list of IPs: use last non-private address
                if (iCV.contains(",")) {
                    try {
                        String[] ips = iCV.split(",");
                        for (int i = ips.length - 1; i >= 0; i--) {
                            String ip = ips[i].trim();
                            // Skip loopback and private network addresses
                            if (!ip.matches("((^127\\.0\\.0\\.1)|(^10\\.)|(^172\\.1[6-9]\\.)|(^172\\.2[0-9]\\.)|(^172\\.3[0-1]\\.)|(^192\\.168\\.)).*")) {
                                addr = InetAddresses.forString(ip);
                                break;
                            }
                        }
                    } catch (IllegalArgumentException e2) {
                        // Only the chosen entry is parsed. If it is not a valid literal, earlier
                        // entries are not tried and the row gets nulls.
                        addr = null;
                    }
                }
            }

            FastGeoIP2.Result details = null;
            if (addr != null) {
                try {
                    // Lookup failures are logged and treated like a missing result, so one bad
                    // address does not stop the run.
                    details = fastAPI.find(addr);
                } catch (Exception e) {
                    logger.warn("GeoIP processing failed ", e);
                }
            }

            Output output = new Output();
            // With no result, one null is appended per declared column, with two for lat/lng and
            // three for region, so the row width still matches getProducedOutputs.
            if (details == null) {
                if (parameter.extract_continentcode)
                    output.values.add(null);
                if (parameter.extract_timezone)
                    output.values.add(null);
                if (parameter.extract_latlng) {
                    output.values.add(null);
                    output.values.add(null);
                }
                if (parameter.extract_geopoint)
                    output.values.add(null);
                if (parameter.extract_postalcode)
                    output.values.add(null);
                if (parameter.extract_city)
                    output.values.add(null);
                if (parameter.extract_region) {
                    output.values.add(null);
                    output.values.add(null);
                    output.values.add(null);
                }
                if (parameter.extract_countrycode)
                    output.values.add(null);
                if (parameter.extract_countrycode3)
                    output.values.add(null);
                if (parameter.extract_country)
                    output.values.add(null);
            } else {
                if (parameter.extract_continentcode)
                    output.values.add(details.getContinent());
                if (parameter.extract_timezone)
                    output.values.add(details.getTimezone());
                // Longitude is appended before latitude to match the schema order. A blank
                // coordinate becomes null, while a non-blank one goes through Double.parseDouble,
                // whose NumberFormatException would escape produceRow.
                if (parameter.extract_latlng) {
                    String longitude = details.getLongitude();
                    String latitude = details.getLatitude();
                    if (StringUtils.isNotBlank(longitude))
                        output.values.add(Double.parseDouble(longitude));
                    else
                        output.values.add(null);
                    if (StringUtils.isNotBlank(latitude))
                        output.values.add(Double.parseDouble(latitude));
                    else
                        output.values.add(null);
                }
                if (parameter.extract_geopoint) {
                    String lat = details.getLatitude();
                    String lon = details.getLongitude();
                    // Built as "POINT(lon lat)" with the database strings as-is. Example:
                    // longitude "2.35", latitude "48.85" gives "POINT(2.35 48.85)". If either
                    // coordinate is blank the cell is null.
                    if (StringUtils.isNotBlank(lat) && StringUtils.isNotBlank(lon))
                        output.values.add("POINT(" + lon + " " + lat + ")");
                    else
                        output.values.add(null);
                }
                if (parameter.extract_postalcode)
                    output.values.add(details.getPostalCode());
                if (parameter.extract_city)
                    output.values.add(details.getCity());
                if (parameter.extract_region) {
                    // Subdivision names are joined with commas in list order, and the last
                    // subdivision supplies both region name and code. Example: subdivisions [A/a,
                    // B/b] give hierarchy "A,B", region "B", code "b". An empty list yields three
                    // empty strings, not nulls.
                    String regionHierarchy = "";
                    String mostSpecificName = "";
                    String mostSpecificCode = "";
                    boolean first = true;
                    for (FastGeoIP2.Result.Subdivision sub : details.getSubdivisions()) {
                        if (!first) {
                            regionHierarchy += "," ;
                        }
                        regionHierarchy += sub.name;
                        mostSpecificName = sub.name;
                        mostSpecificCode = sub.code;
                        first = false;
                    }
                    output.values.add(regionHierarchy);
                    output.values.add(mostSpecificName);
                    output.values.add(mostSpecificCode);
                }
                if (parameter.extract_countrycode)
                    output.values.add(details.getCountryCode());
                if (parameter.extract_countrycode3)
                    output.values.add(countryCodeMap.get(details.getCountryCode()));
                if (parameter.extract_country)
                    output.values.add(details.getCountry());
            }
            return output;
        }
    }

    /**
     * Translates the step into SQL by calling a Java UDF on the IP column and unpacking the array
     * it returns into the same output columns as StreamImpl.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        private final GeoIPResolverParameter parameter;
        private final String functionName;

        private SnowflakeUDFSQLTranslator(GeoIPResolverParameter parameter) {
            this.parameter = parameter;
            // A generated suffix gives every translator instance its own function name, so two
            // GeoIP steps in one query define separate UDFs.
            this.functionName = "geoipResolve_" + SecretKeyGenerator.generate();
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            SnowflakeUDFProcessorTranslator.addStandardResources(
                    resources,
                    SnowflakeUDFProcessorTranslator.StandardResource.SHADELIB,
                    SnowflakeUDFProcessorTranslator.StandardResource.LOG4J_JAR,
                    SnowflakeUDFProcessorTranslator.StandardResource.COMMONS_LANG_JAR,
                    SnowflakeUDFProcessorTranslator.StandardResource.COMMONS_NET_JAR);
            // The database file is uploaded alongside the standard jars; getUDFs then imports it
            // by its bare file name.
            resources.add(new SnowflakeUDFResource(DKUApp.getInstallFile("resources/GeoLite2City.fgdb.gz"), ""));
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // The UDF points at a Java handler method and is declared with two string inputs (the
            // IP value and the JSON settings) and an ARRAY result. Its standard jar imports mirror
            // the resources listed in getUDFResources.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(functionName,
                    "com.daltetra.dip.shaker.processors.geo.GeoIPResolverUDF.process",
                    "data STRING, settings STRING",
                    "STRING, STRING",
                    "ARRAY");
            def.importStandardResources(
                    SnowflakeUDFProcessorTranslator.StandardResource.SHADELIB,
                    SnowflakeUDFProcessorTranslator.StandardResource.LOG4J_JAR,
                    SnowflakeUDFProcessorTranslator.StandardResource.COMMONS_LANG_JAR,
                    SnowflakeUDFProcessorTranslator.StandardResource.COMMONS_NET_JAR);
            def.imports.add("GeoLite2City.fgdb.gz");
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // The full parameter object is serialized to JSON and passed as a quoted string
            // literal, so the UDF sees the same extract flags and prefix.
            String paramAsJSON = JSON.json(parameter);
            SQLDialect d = chain.getDialect();
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            chain.select(ebf.expr(String.format("%s(%s, %s)", functionName,
                            d.quoteIdentifier(parameter.inCol), d.quoteString(paramAsJSON))),
                    "GEOIP_RESULT");

            // The UDF call is wrapped in a subquery so that the outer select can index into the
            // GEOIP_RESULT array by column name.
            SQLQueryWithSchema outer = chain.makeSubquery();
            // The index only advances for enabled flags, in the same order as getProducedOutputs.
            // Example: with only extract_city and extract_country set, city reads GEOIP_RESULT[0]
            // and country GEOIP_RESULT[1].
            int next = 0;
            // Every generated column is placed relative to the input column, looked up once in the
            // outer query's schema.
            SchemaColumn inputSchemaColumn = outer.getCurrentColumn(parameter.inCol);
            if (parameter.extract_continentcode) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "continent",
                        false);
            }
            if (parameter.extract_timezone) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "timezone",
                        false);
            }
            if (parameter.extract_latlng) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.DOUBLE,
                        parameter.outColPrefix + "longitude",
                        false);
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.DOUBLE,
                        parameter.outColPrefix + "latitude",
                        false);
            }
            if (parameter.extract_geopoint) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "geopoint",
                        false);
            }
            if (parameter.extract_postalcode) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "postal_code",
                        false);
            }
            if (parameter.extract_city) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "city",
                        false);
            }
            if (parameter.extract_region) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "region_hierarchy",
                        false);
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "region",
                        false);
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "region_code",
                        false);
            }
            if (parameter.extract_countrycode) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "country_code",
                        false);
            }
            if (parameter.extract_countrycode3) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "country_code3",
                        false);
            }
            if (parameter.extract_country) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr("GEOIP_RESULT[" + (next++) + "]"),
                        Type.STRING,
                        parameter.outColPrefix + "country",
                        false);
            }
            // The temporary array column is removed from both the schema and the select list, so
            // only the named output columns remain.
            outer.deleteColumn("GEOIP_RESULT");
            outer.deleteSelect("GEOIP_RESULT");

            return outer;
        }
    }
}
