/*
 * Renders an HTML dashboard of test scenario runs from the FreeMarker template default.ftl, found
 * in the scenarios/test-dashbord-report-template resource folder. Callers fill a Model through its
 * chained with methods, each of which adds entries to one map. buildHTMLReport then builds a fresh
 * configuration, processes the template with that map, writes the HTML to the output file and
 * returns the same text. The configuration fixes the locale to English and blocks the template's
 * new built-in from resolving Java classes.
 */
package com.daltetra.dip.scheduler.scenarios.testing;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.TestScenarioRunDTO;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import freemarker.cache.URLTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class TestScenarioRunHTMLReportGenerator {

    private TestScenarioRunHTMLReportGenerator() {}

    /**
     * Build and save the HTML dashbord report.
     */
    public static String buildHTMLReport(Model model, File output) throws IOException, TemplateException {
        Configuration cfg = initConfig();
        Template template = cfg.getTemplate("default.ftl"); // template is in the package scenarios/test-dashbord-report-template

        // FileWriter creates or truncates the output file before rendering starts. Because
        // rendering goes into a StringWriter first, a TemplateException leaves the file empty
        // rather than half written.
        try(FileWriter writer = new FileWriter(output)) {
            StringWriter html = new StringWriter();
            template.process(model.data, html);
            writer.write(html.toString());
            return html.toString();
        }
    }

    public static class Model {
        /**
         * The map keys are the template's variable names. A key set by an optional argument is
         * left out when that argument is null.
         */
        public Map data = new HashMap<>();

        public Model withScenarioRunsInfo(List<TestScenarioRunDTO> scenarioRunDTOs) {
            data.put("counters", getCounters(scenarioRunDTOs));
            // Each run adds exactly one to one key, so the total equals the list size: two
            // SUCCESS, one FAILED and one null outcome give a total of 4.
            data.put("totalCount", getCounters(scenarioRunDTOs).values().stream().reduce(0, Integer::sum)); // count scenarios for each outcome and then sum the counts
            data.put("scenarioRuns", scenarioRunDTOs);
            return this;
        }

        public Model withGenerationInfo(String projectId, @Nullable String userName) {
            data.put("projectId", projectId);
            // Stored as epoch milliseconds, not as a date object.
            data.put("currentTime", DateTime.now().getMillis());
            // A null, empty or whitespace-only user name falls back to the API key text.
            if(!StringUtils.isBlank(userName)){
                data.put("generatorUserInfo", "by user " + userName);
            }else{
                data.put("generatorUserInfo", "by public API key");
            }
            return this;
        }

        public Model withBundleInfo(String bundleId, @Nullable String bundleActivatedOn, @Nullable String bundleActivatedBy){
            data.put("bundleId", bundleId);
            if(bundleActivatedOn != null) {
                // Joda's DateTime.parse reads an ISO 8601 string and throws
                // IllegalArgumentException if it cannot. The result is stored as a java.util.Date.
                data.put("activatedOn", DateTime.parse(bundleActivatedOn).toDate());
            }
            if(bundleActivatedBy != null) {
                data.put("activatedBy", bundleActivatedBy);
            }
            return this;
        }

        public Model withInstanceInfo(String instanceInfo) {
            data.put("instanceName", instanceInfo);
            return this;
        }
    }

    private static Configuration initConfig() throws IOException {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_30);
        cfg.setLocale(Locale.ENGLISH);
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER); // restrict access to any java class from the script (ensure UGC cant access java classes from template file)
        cfg.setTemplateLoader(new URLTemplateLoader(){ // prevent to get external resources from template
            @Override
            protected URL getURL(String s) {
                throw new RuntimeException("Forbidden");
            }
        });
        cfg.setDirectoryForTemplateLoading((DKUApp.getResourceFile("scenarios", "test-dashbord-report-template")));
        return cfg;
    }

    /**
     * The LinkedHashMap keeps keys in enum declaration order, with NOT_COMPUTED last. Every key
     * starts at zero, so the template sees every outcome even for an empty list, and the get below
     * never returns null.
     */
    private static Map<String, Integer> getCounters(List<TestScenarioRunDTO> scenarioRunDTOs){
        Map<String, Integer> counters = new LinkedHashMap<>();

        for(ReportItem.Outcome outcome: ReportItem.Outcome.values()) {
            counters.put(outcome.name(), 0);
        }
        counters.put("NOT_COMPUTED", 0);

        for(TestScenarioRunDTO scenario : scenarioRunDTOs){
            ReportItem.Outcome outcome = scenario.getOutcome();
            // A run whose outcome is null is counted under NOT_COMPUTED instead of failing on
            // name().
            String key =  (outcome != null) ? scenario.getOutcome().name() : "NOT_COMPUTED";
            counters.put(key, counters.get(key) + 1);
        }
        return counters;
    }
}
