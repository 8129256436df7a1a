/*
 * Scores a k-means model that lives inside Vertica by running SQL against an already preprocessed
 * table. computeModelPerf asks the database for the model's text summary and parses a few metrics
 * out of it. computeHeatmap runs two queries. The first gives row count, mean and sample standard
 * deviation for each numerical feature over the whole table. The second gives the same numbers
 * grouped by the cluster label that the model assigns to each row. computeFacts needs a heatmap
 * built that way and ranks features per cluster from it. Every query runs on the preprocessed
 * table's connection under the given auth context and project.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelPerf;
import com.daltetra.dip.analysis.model.clustering.ClustersFacts;
import com.daltetra.dip.analysis.model.clustering.HeatMap;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.queries.LimitedTo200QueryExecutor;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.VerticaSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Works only on unfiltered tables and needs Spring injection, which the constructor triggers
 * itself.
 */
public class VerticaClusteringScorer extends AbstractClusteringScorer {
    @Autowired
    VariablesService variablesService;

    /**
     * Every query reads this table's schema and table on its connectionName; its filter must be
     * null.
     */
    private InDatabaseMLHelper.SQLTableWithFilter preprocessedTable;
    /**
     * Passed as the last format argument to both the summary and the label-assignment SQL
     * templates.
     */
    private String dbUser;
    /**
     * Picks the version-specific text of the Vertica ML function templates.
     */
    private VerticaVersion verticaVersion;

    private AuthCtx authCtx;
    private String projectKey;

    public VerticaClusteringScorer(
            InDatabaseMLHelper.SQLTableWithFilter preprocessedTable,
            String dbUser,
            AuthCtx authCtx,
            String projectKey,
            VerticaVersion verticaVersion
    ) {
        this.verticaVersion = verticaVersion;
        this.preprocessedTable = preprocessedTable;
        this.dbUser = dbUser;
        this.authCtx = authCtx;
        this.projectKey = projectKey;

        // None of the queries here applies a filter, so a filtered table is refused up front
        // rather than scored over all its rows.
        if (preprocessedTable.filter != null) {
            throw new NotImplementedException("Dataset filters are not implemented.");
        }

        // Fills variablesService; without this, getContext in computeModelPerf and computeHeatmap
        // would throw NullPointerException.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected ClusteringModelPerf computeModelPerf(WorkSet.ModelingSet ms, List<String> features) throws Exception {
        String sql = summaryQuery(ms.fullId);

        VariablesContext vc = variablesService.getContext(projectKey);
        QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(
                preprocessedTable.connectionName,
                vc.expand(sql),
                authCtx,
                projectKey);
        // The summary comes back as a single multi-line text cell in the first column of the first
        // row.
        String summary = res.rows.get(0)[0];
        logger.info("Model summary: "+summary);
        return parseSummary(summary);
    }

    @Override
    protected ClustersFacts computeFacts(WorkSet.ModelingSet ms, List<String> features, HeatMap heatmap){

        ClustersFacts facts = new ClustersFacts();

        facts.global = new ClustersFacts.ClusterFacts();
        // The global entry carries only the total row count, with no per-feature facts.
        facts.global.size = heatmap.total_size;
        for(int i = 0; i < heatmap.cluster_labels.size(); i ++) {
            List<Pair<Integer, Double>> diffs = new ArrayList<>();
            for (int j = 0; j < heatmap.num_averages.size(); j++) {
                // Ratio of the cluster mean to the global mean, e.g. 6.0 / 4.0 gives 1.5; a global
                // mean of 0 gives Infinity or NaN, which Double.compare ranks above all finite
                // values.
                double diff = heatmap.cluster_num_averages.get(i).get(j) / heatmap.num_averages.get(j);
                diffs.add(new Pair<>(j, diff));
            }
            // The comparison is negated, so features sort by descending ratio.
            Collections.sort(diffs, new Comparator<Pair<Integer, Double>>() {
                @Override
                public int compare(Pair<Integer, Double> o1, Pair<Integer, Double> o2) {
                    return - Double.compare(o1.second, o2.second);
                }
            });

            ClustersFacts.ClusterFacts clusterFacts = new ClustersFacts.ClusterFacts();
            clusterFacts.size = heatmap.cluster_sizes.get(i);
            clusterFacts.cluster = heatmap.cluster_labels.get(i);
            facts.clusters.add(clusterFacts);

            // Keeps at most the three highest-ratio features, or fewer when there are fewer
            // numerical features.
            for (int t = 0; t < Math.min(3, diffs.size()); t++) {
                ClustersFacts.NumericalClusterFact fact = new ClustersFacts.NumericalClusterFact();
                fact.cluster_label = heatmap.cluster_labels.get(i);
                int index = diffs.get(t).first;
                fact.feature_label = heatmap.num_names.get(index);
                fact.global_mean = heatmap.num_averages.get(index);
                fact.mean = heatmap.cluster_num_averages.get(i).get(index);
                fact.std = heatmap.cluster_num_std_devs.get(i).get(index);
                fact.diff = diffs.get(t).second;
                clusterFacts.facts.add(fact);
            }
        }

        return facts;
    }

    @Override
    protected HeatMap computeHeatmap(WorkSet.ModelingSet ms, List<String> features, List<String> numericalFeatures) throws Exception {
        // Global stats
        SelectQueryBuilder globalStatsQb = new SelectQueryBuilder();
        // Column order is count, then a mean and std pair per feature in list order; the parsing
        // below walks the row with a cursor in that same order.
        globalStatsQb.select(ef.count("*"));
        for (String feature : numericalFeatures) {
            globalStatsQb.select(ef.col(feature).avg(), feature + "__mean");
            globalStatsQb.select(ef.col(feature).stdDevSamp(), feature + "__std");
        }
        // Covers the whole table, since it has no filter and no grouping, so exactly one row comes
        // back.
        globalStatsQb.from(preprocessedTable.schemaName, preprocessedTable.tableName, null);

        Map<String, Double> means = new HashMap<>();
        Map<String, Double> stdDevs = new HashMap<>();

        QueryRunResult res1 = LimitedTo200QueryExecutor.executeQuery(
                preprocessedTable.connectionName,
                globalStatsQb.toSQL(dialect),
                authCtx,
                projectKey);
        String[] globalStats = res1.rows.get(0);
        int p = 0;
        // The cursor p starts at the count and moves two cells per feature, e.g. feature 0 reads
        // cells 1 and 2.
        long totalSize = Long.parseLong(globalStats[p++]);
        for (String feature : numericalFeatures) {
            means.put(feature, Double.parseDouble(globalStats[p++]));
            stdDevs.put(feature, Double.parseDouble(globalStats[p++]));
        }

        // Inner query
        SelectQueryBuilder inner = new SelectQueryBuilder();
        inner.select("*");
        // Adds a column holding the cluster each row gets from applying the stored model to the
        // feature columns.
        inner.select(ef.expr(getClusterLabelQuery(ms.fullId, features)), CLUSTER_LABEL);
        inner.from(preprocessedTable.schemaName, preprocessedTable.tableName, null);

        SelectQueryBuilder qb = new SelectQueryBuilder();
        qb.select(CLUSTER_LABEL);
        qb.select(ef.count("*"));

        for (String feature : numericalFeatures) {
            qb.select(ef.col(feature).avg(), feature + "__mean");
            qb.select(ef.col(feature).stdDevSamp(), feature + "__std");
        }
        qb.from(inner, "inner_query");
        // Grouping on the label gives one row per cluster laid out as label, size, then mean and
        // std pairs.
        qb.group(CLUSTER_LABEL);
        String sql = qb.toSQL(dialect);

        VariablesContext vc = variablesService.getContext(projectKey);
        QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(
                preprocessedTable.connectionName,
                vc.expand(sql),
                authCtx,
                projectKey);

        HeatMap heatmap = new HeatMap();

        // The number of clusters is simply the number of grouped rows returned.
        int nClusters = res.rows.size();
        int nVariables = numericalFeatures.size();

        heatmap.total_size = totalSize;
        heatmap.cluster_labels = new ArrayList<>(nClusters);
        heatmap.cluster_sizes = new ArrayList<>(nClusters);
        heatmap.num_averages = new ArrayList<>(nVariables);
        heatmap.num_std_devs = new ArrayList<>(nVariables);
        heatmap.cluster_num_averages = new ArrayList<>();
        heatmap.cluster_num_std_devs = new ArrayList<>();
        // Proportion lists are created empty and never filled here, as are the categorical levels
        // and names below.
        heatmap.proportions = new ArrayList<>();
        for (int i = 0; i < nClusters; i++) {
            heatmap.cluster_num_averages.add(new ArrayList(nVariables));
            heatmap.cluster_num_std_devs.add(new ArrayList(nVariables));
        }
        heatmap.cluster_proportions = new ArrayList<>(nClusters);

        heatmap.levels = new ArrayList<>(0);
        heatmap.cat_names = new ArrayList<>(0);

        heatmap.num_names = new ArrayList<>(nVariables);
        for (String name : numericalFeatures){
            heatmap.num_names.add(name);
            heatmap.num_averages.add(means.get(name));
            heatmap.num_std_devs.add(stdDevs.get(name));
        }

        // Index i ties together label, size and per-feature lists; feature j sits at cells 2j+2
        // and 2j+3, e.g. j=1 reads cells 4 and 5.
        for (int i = 0; i < nClusters; i++) {
            String[] row = res.rows.get(i);
            heatmap.cluster_labels.add(row[0]);
            heatmap.cluster_sizes.add(Long.parseLong(row[1]));
            for (int j = 0; j < nVariables; j++) {
                heatmap.cluster_num_averages.get(i).add(Double.parseDouble(row[2 * j + 2]));
                heatmap.cluster_num_std_devs.get(i).add(Double.parseDouble(row[2 * j + 3]));
            }
        }
        return heatmap;
    }

    @Override
    protected JsonArray computeProfiling(WorkSet.ModelingSet ms, List<String> features) {
        // Profiling is not computed for this engine, so an empty array is returned.
        return new JsonArray();
    }

    private String summaryQuery(FullModelId fullId) throws Exception {
        String model = InDatabaseMLHelper.getModelName(fullId);
        // Fills the summarize template with the model name and dbUser and turns it into a SELECT.
        return "SELECT "+String.format(VerticaSQLDialect.VerticaMlFunction.SUMMARIZE_KMEANS_MODEL.toString(verticaVersion), model, dbUser);
    }

    private ClusteringModelPerf parseSummary(String summary) {

        String[] lines = summary.split("\n");
        int c = 2;
        // Each field line is "name: value", so the value is the trimmed text after the first
        // colon.
        int k = Integer.parseInt(lines[c++].split(":")[1].trim());
        String[] columns= lines[c++].split(":")[1].trim().split(", ");
        c++; //skip separator
        String[] centroids = new String[k];
        for (int n = 0; n < k; n ++){
            // Centroid lines are split on a colon followed by a tab, not on a bare colon.
            centroids[n] = lines[c ++].split(":\t")[1].trim();
        }
        c++;//skip separator
        double withinClustersSS = Double.parseDouble(lines[c ++].split(":")[1].trim());
        c++;//skip separator
        double[] clusterSS = new double[k];
        for (int n = 0; n < k; n ++){
            clusterSS[n] = Double.parseDouble(lines[c ++].split(":")[1].trim());
        }
        double totalClustersSS = Double.parseDouble(lines[c ++].split(":")[1].trim());
        double betweenClustersSS = Double.parseDouble(lines[c ++].split(":")[1].trim());
        // The ratio is printed with a percent sign, which is removed before parsing.
        double ssRatio = Double.parseDouble(lines[c ++].split(":")[1].replace("%", "").trim());

        ClusteringModelPerf.Metrics metrics = new ClusteringModelPerf.Metrics();
        metrics.nbClusters = k;
        // Only k, the total sum of squares (as inertia) and the ratio are kept; the within,
        // per-cluster and between values are parsed only to move the cursor.
        metrics.inertia = totalClustersSS;
        metrics.ssRatio = ssRatio;

        ClusteringModelPerf perf = new ClusteringModelPerf();
        perf.metrics = metrics;
        // Feature count is the number of comma-separated names on the columns line.
        perf.train_nb_features = columns.length;

        return perf;
    }

    /**
     * Builds the SQL expression that assigns each row its cluster: the quoted feature list, the
     * model name and dbUser go into the version-specific template.
     */
    public String getClusterLabelQuery(FullModelId fullId, List<String> features) throws Exception {
        String quotedFeaturesList = VerticaMLUtils.getQuotedFeatures(features);
        String model = InDatabaseMLHelper.getModelName(fullId);
        return String.format(VerticaSQLDialect.VerticaMlFunction.APPLY_KMEANS.toString(verticaVersion), quotedFeaturesList, model, dbUser);
    }
    /**
     * Shared factory for the column and aggregate expressions used in the queries.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

    private static Logger logger = Logger.getLogger("dku.clustering." + "vertica");
    private static final VerticaSQLDialect dialect = new VerticaSQLDialect();
    /**
     * Alias of the temporary label column; the inner select, outer select and GROUP BY must all
     * use this same name.
     */
    private static final String CLUSTER_LABEL = "dku_tmp_cluster_label";
}
