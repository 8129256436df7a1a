/*
 * Turns a fitted k-means clustering pipeline into SQL that labels each row of the preprocessed
 * query with the class of its nearest center. It builds three nested SELECTs: the innermost
 * computes one distance column per center, the middle one adds their minimum, and the outer one
 * turns the minimum back into a label. The kept input columns are carried through every level so
 * the final result can restore them next to the label.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.scoring.models.Clusterer;
import com.daltetra.scoring.models.KMeans;
import com.daltetra.scoring.pipelines.ClusteringPipeline;

import java.util.Map;

public class SQLClustering {

    /**
     * Output column that receives the cluster label in the outer query.
     */
    static final String CLUSTER_LABEL_COLUMN = "cluster_labels";

    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    // Compute d(x, y) = norm2(x - y) without needing to use a cross product
    // d(x, y)^2 = norm2(x)^2 + norm2(y)^2 - 2 * x·y
    // as norm2(x)^2 is the same for every center, we can drop it and just compute norm2(c)^2 + sum(- 2 * x·c)
    public static SelectQueryBuilder cluster(ClusteringPipeline pipeline, SQLDialect dialect, SQLPreprocessing.SelectWithSchema prep) {
        Clusterer model = pipeline.getModel();
        // Only k-means models are accepted, and the check happens before any query is built, so
        // unsupported pipelines fail fast.
        if (!(model instanceof KMeans)) {
            throw new IllegalArgumentException("Clustering model kind " + model.getClass().getSimpleName() + " is not supported for SQL scoring.");
        }
        if (!dialect.supportsGreatest()) {
            throw new UnsupportedOperationException("This SQL dialect does not support LEAST()");
        }
        KMeans kmeans = (KMeans)model;
        double[][] centers = kmeans.getClusterCenters();
        double[] centerSquaredNorms = kmeans.getCenterSquaredNorms();
        String[] classes = pipeline.getClasses();
        // Maps each input column name to the index of its coordinate in every center vector; a
        // coordinate with no entry here adds nothing to the distance.
        Map<String, Integer> columnMapping = pipeline.getPreprocessing().getColumnMapping();

        int k = centers.length;
        SelectQueryBuilder distQuery = new SelectQueryBuilder();
        ExpressionBuilder distColumns[] = new ExpressionBuilder[k];
        for (int j=0; j<k; j++) {
            // Worked example: for center c = (1, 2) and row x = (3, 0), dist = 5 + (-2*3*1) +
            // (-2*0*2) = -1, while the true squared distance is 9 + 5 - 6 = 8; both differ from
            // each other by norm2(x)^2 = 9, so the ranking of centers is unchanged.
            ExpressionBuilder dist = EBF.cst(centerSquaredNorms[j]);
            for (Map.Entry<String, Integer> column : columnMapping.entrySet()) {
                dist = dist.plus(EBF.col(column.getKey()).time(EBF.cst(-2 * centers[j][column.getValue()])));
            }
            distQuery.select(dist, "dist_" + j);
            distColumns[j] = EBF.col("dist_" + j);
        }
        // Kept columns are re-selected at each nesting level because an outer SELECT can only see
        // what the inner one exposes.
        SQLPrediction.keepBackupColumns(distQuery, prep.columns);
        distQuery.from(prep.query, "distances");

        SelectQueryBuilder leastQuery = new SelectQueryBuilder();
        for (int j=0; j<k; j++) {
            // The per-center distances are selected again here so the outer CASE can compare each
            // one with the minimum.
            leastQuery.select(EBF.col("dist_" + j));
        }
        SQLPrediction.keepBackupColumns(leastQuery, prep.columns);
        leastQuery.select(EBF.expr().least((Object[]) distColumns), "dist__");
        leastQuery.from(distQuery, "nearest");

        SelectQueryBuilder result = new SelectQueryBuilder();
        ExpressionBuilder labelExpr = EBF.caseWhen();
        for (int j=0; j<k; j++) {
            // One branch per center, added in center order; if two distances tie at the minimum,
            // the CASE takes the first matching branch, which is the lower index.
            labelExpr = labelExpr.caseWhen(EBF.col("dist_" + j).eq(EBF.col("dist__")), EBF.cst(classes[j]));
        }
        // Fallback branch yields NULL, reached only when no distance equals the minimum, for
        // example when the distances are NULL.
        labelExpr = labelExpr.caseWhen(EBF.cst(null));
        result.select(labelExpr, CLUSTER_LABEL_COLUMN);

        SQLPrediction.restoreBackupColumns(result, prep.columns);
        result.from(leastQuery, "labeled");

        return result;
    }

}
