/*
 * Helpers for Vertica in-database ML. buildTables resolves the train and test datasets of a
 * two-dataset split into SQL tables on the train dataset's connection, paired with each split's
 * filter, and also returns the database user of that connection. getQuotedFeatures turns a feature
 * list into the comma-separated, quoted text placed in ML function calls. The services used by
 * buildTables are injected when the object is created.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.ml.vertica.InDatabaseMLHelper.SQLTableWithFilter;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VerticaConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.VerticaSQLDialect;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class VerticaMLUtils {

    /**
     * Result of buildTables; tempTables starts empty and collects the names of tables created
     * later for this run.
     */
    static public class VerticaMLContext {
        public String dbUser;
        public SQLTableWithFilter trainTable;
        public SQLTableWithFilter testTable;
        public Set<String> tempTables = new HashSet<>();
    }

    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;

    private final static VerticaSQLDialect dialect = new VerticaSQLDialect();

    public VerticaMLUtils() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Rejects every split policy other than explicit filtering with two datasets, and rejects a
     * missing test dataset, with an IllegalArgumentException.
     */
    public VerticaMLContext buildTables(AuthCtx authCtx, String projectKey, SplitParams splitParams) throws Exception {
        VerticaMLContext ret = new VerticaMLContext();

        if (splitParams.ttPolicy != SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS) {
            throw new IllegalArgumentException("Only explicit filtering with two datasets is supported");
        }
        if (splitParams.eftdTest == null) {
            throw new IllegalArgumentException("Test dataset is not specified");
        }

        Dataset trainDS, testDS;

        String trainDatasetSmartName = splitParams.eftdTrain.datasetSmartName;
        String testDatasetSmartName = splitParams.eftdTest.datasetSmartName;
        // Reuses the caller's transaction when one is attached; otherwise a read transaction is
        // opened just for the two lookups and closed by try-with-resources.
        if (TransactionContext.hasAttachedTransaction()) {
            trainDS = datasetAccessService.getMandatoryFromRef(projectKey, trainDatasetSmartName);
            testDS = datasetAccessService.getMandatoryFromRef(projectKey, testDatasetSmartName);

        } else {
            try (Transaction t = transactionService.beginRead()) {
                trainDS = datasetAccessService.getMandatoryFromRef(projectKey, trainDatasetSmartName);
                testDS = datasetAccessService.getMandatoryFromRef(projectKey, testDatasetSmartName);
            }
        }

        // Both datasets are assumed to be SQL datasets; only the train dataset's connection is
        // read, and the test table is placed on that same connection.
        AbstractSQLDatasetHandler.AbstractSQLConfig trainConfig = (AbstractSQLDatasetHandler.AbstractSQLConfig) trainDS.getParams();
        String connectionName = trainConfig.connection;

        SQLUtils.SQLTable train = DatasetUtils.getResolvedTableWithSparkSQLFallback(trainDS, dialect, null);
        SQLUtils.SQLTable test = DatasetUtils.getResolvedTableWithSparkSQLFallback(testDS, dialect, null);

        // A blank schema becomes null, so later SQL omits the schema prefix.
        ret.trainTable = new SQLTableWithFilter(connectionName, train.getSchemaNullIfBlank(), train.getTable(), splitParams.eftdTrain.filter);
        ret.testTable = new SQLTableWithFilter(connectionName, test.getSchemaNullIfBlank(), test.getTable(), splitParams.eftdTest.filter);

        // The connection must be a Vertica connection; its configured user becomes the context's
        // dbUser.
        VerticaConnection connection = (VerticaConnection) connectionsDAO.getConnection(authCtx, connectionName);
        ret.dbUser = connection.getParams().user;

        return ret;
    }

    /**
     * Joins the identifiers with commas and no spaces; an empty list gives an empty string. Single
     * quotes are then backslash-escaped, so a name such as it's ends up containing it\'s.
     */
    static public String getQuotedFeatures(List<String> features) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String f : features) {
            if (!first) {
                sb.append(",");
            }
            sb.append(dialect.quoteIdentifier(f));
            first = false;
        }
        // Escape single quotes for use inside a quoted SQL argument
        return sb.toString().replace("'", "\\'");
    }
}
