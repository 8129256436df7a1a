/*
 * Builds a throwaway H2 database in a new temporary folder and opens two sessions on it: an admin
 * session that creates a user and the h2_work schema, then a user session that works in that
 * schema with UTC time. Callers run SQL through getConn, can register datasets by name, and get
 * per-table CSV paths inside the folder. shutdown stops the database through a fresh admin
 * session. close releases both connections and then deletes the folder unless configuration keeps
 * it.
 */
package com.daltetra.dip.dataflow.exec.h2;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.H2Connection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

// H2DB uses two connections: an admin (sys) connection and a user (work) connection.
// Shutting down H2 goes through the admin connection.
public class H2DB implements AutoCloseable {
	/**
	 * Temporary folder named with a random id; it holds the database files, is the base for
	 * tableFile paths and is deleted by close.
	 */
	File folder;
	private final SQLConnectionData connData, adminConnData;
	private final SQLConnectionWrapper conn, adminConn;
	/**
	 * Kept so shutdown can open a new admin session with the same project context.
	 */
	private final String projectKey;
	
    public H2DB(String projectKey) throws Exception {
        try {
            Class.forName("org.h2.Driver");
            // An eight-character random id gives each instance its own folder name.
            String id = SecretKeyGenerator.generate(8);
            folder = FlowJobUtils.getTmpFolder("dataset-to-h2", id);
            this.projectKey = projectKey;
            
            logger.infoV("Creating a temporary H2 database: %s", folder.getAbsolutePath());

            // The admin connection passes a null schema, so createConnection adds no SCHEMA
            // property and this session starts in H2's default schema.
            H2Connection h2AdminConnection = createConnection("h2_admin", null);
            adminConnData = h2AdminConnection.getConnectionData_NT(DSSAuthCtx.newNone(), projectKey);
            adminConn = SQLConnectionProvider.newConnection(adminConnData, DSSAuthCtx.newNone(), projectKey);

            // These steps depend on their order: the user must exist before it gets grants and
            // owns h2_work, and the user connection is opened only afterwards.
            SQLUtils.safeExec(adminConn, "CREATE USER h2_user PASSWORD ''");
            SQLUtils.safeExec(adminConn, "GRANT ALL ON SCHEMA public TO h2_user");
            SQLUtils.safeExec(adminConn, "CREATE SCHEMA h2_work AUTHORIZATION h2_user");
            SQLUtils.safeExec(adminConn, "SET SCHEMA h2_work");

            H2Connection h2UserConnection = createConnection("h2_user", "h2_work");
            connData = h2UserConnection.getConnectionData_NT(DSSAuthCtx.newNone(), projectKey);
            conn = SQLConnectionProvider.newConnection(connData, DSSAuthCtx.newNone(), projectKey);
            
            // This setting applies only to the user session, so timestamps handled through conn
            // use UTC.
            SQLUtils.safeExec(conn, "SET TIME ZONE 'UTC'");
        } catch (Exception e) {
            logger.error("Failed to create H2 db", e);

            // close checks each connection for null, so it can clean up whatever was opened before
            // the failure, including the folder. The caught exception is then rethrown.
            close();
            throw e;
        }
    }
    
    public void shutdown() throws SQLException, DKUSecurityException, InterruptedException {
    	logger.info("shutdown H2 session");
        // A new admin session is opened from the stored connection data instead of reusing
        // adminConn, and try-with-resources closes it after the command.
        try (SQLConnectionWrapper adminWrapper = SQLConnectionProvider.newConnection(adminConnData, DSSAuthCtx.newNone(), projectKey)) {
            try (Statement st = adminWrapper.createStatement()) {
                st.execute("SHUTDOWN IMMEDIATELY");
                logger.info("shutdown sent to H2");
            } catch (Throwable e) {
                logger.error("H2 unable to shutdown", e);
            }
        }
    }

    private H2Connection createConnection(String userName, String schema) {
        H2Connection connection = new H2Connection();

        connection.name = "internal-h2-connection-for-recipe";
        connection.params.folder = folder.getAbsolutePath();
        connection.params.dssRuntimeDB = false;
        connection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("USER", userName, false));
        // A null or blank schema leaves out the SCHEMA property.
        if (StringUtils.isNotBlank(schema)) {
            connection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("SCHEMA", schema, false));
        }
        return connection;
    }

    public File tableFile(String tableName) {
        // For example, table "orders" maps to orders.csv inside the database folder.
        return DKUFileUtils.getWithin(folder, tableName + ".csv");
    }

    @Override
    public void close() throws Exception {
        // Each connection is closed in its own try block, so a failure on one still lets the other
        // close and the folder cleanup run.
        if (conn != null) {
            try {
            	conn.close();
            } catch (Exception e) {
                logger.error("Failed to close H2 connection", e);
            }
        }
        if (adminConn != null) {
            try {
            	adminConn.close();
            } catch (Exception e) {
                logger.error("Failed to close H2 admin connection", e);
            }
        }

        // The folder is kept on disk only when either of these parameters is true.
        if (folder != null && folder.isDirectory() && !ApplicationConfigurator.getParams().getBoolParam("dku.recipes.visual.h2based.keepData", false)
                && !ApplicationConfigurator.getParams().getBoolParam("dku.recipes.visual.h2based,keepData", false)) {
            DKUFileUtils.deleteDirectory(folder);
        }
    }

    public SQLConnectionData getConnData() {
        return connData;
    }
    
    public SQLConnectionWrapper getConn() {
    	return conn;
    }

    public SQLConnectionWrapper getAdminConn() {
    	return adminConn;
    }

    public void addDataset(Dataset dataset) {
        datasets.put(dataset.getName(), dataset);
    }

    public Dataset getDataset(String datasetName) {
        return datasets.get(datasetName);
    }

    /**
     * Keyed by dataset name. A second dataset with the same name replaces the first, and
     * getDataset returns null for an unknown name.
     */
    private Map<String, Dataset> datasets = new HashMap<>();

    static DKULogger logger = DKULogger.getLogger("dku.h2db");
}
