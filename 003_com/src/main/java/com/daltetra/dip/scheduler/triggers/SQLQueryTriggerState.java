/*
 * Captures a fingerprint of a SQL query result so that later runs can detect changes. The
 * ResultSet constructor streams rows up to the params limit, renders each column to a string
 * through the dialect and feeds MD5 the bytes of a JSON-like array "[row,row,...]". It also stores
 * the row count and a hash of the params. The three-value constructor builds a state directly from
 * known values, and the getters expose what the runner compares.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;

public class SQLQueryTriggerState {
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.trigger.sql");
    private String paramsHash;
    private int rowCount;
    private String rowsHash;

    public SQLQueryTriggerState(String paramsHash, int rowCount, String rowsHash) {
        this.paramsHash = paramsHash;
        this.rowCount = rowCount;
        this.rowsHash = rowsHash;
    }

    public SQLQueryTriggerState(ResultSet resultSet, SQLDialect dialect, SQLQueryTriggerRunner.SQLQueryTriggerParams params) throws SQLException, InterruptedException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        
        // The schema derived from the metadata supplies the per-column type passed to value
        // rendering below; temporal values are read as-is.
        Schema schema = SchemaReader.metadataToSchema(dialect, metaData, AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS, AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS);
        MessageDigest md5 = DigestUtils.getMd5Digest();
        int currentRowNumber = 0;
        md5.update(StringUtils.getBytesUtf8("["));
        boolean firstLine = true;
        while(true) {
            // next() is called before the limit check, so one row past the limit is fetched to
            // detect overflow. With limit 10, the eleventh next() succeeds, the counter is 10, the
            // loop stops, and rowCount is 10.
            if (!resultSet.next()) {
                logger.info("Result set has no more rows (returned " + currentRowNumber + ")");
                break;
            }
            if (currentRowNumber >= params.getLimit()) {
                logger.info("Result set has more than " + params.getLimit() + " rows. Stopping the computation");
                break;
            }
            // Every 1000 rows, progress is logged and an interrupt check lets an aborted run stop
            // a long scan.
            if ((currentRowNumber % 1000) == 0 && currentRowNumber > 0) {
                logger.info("Enumerated " + currentRowNumber + " rows");
                FutureProgressState.checkInterrupt();
            }
            if (!firstLine) {
                // Separator between rows of the hashed JSON array
                md5.update(StringUtils.getBytesUtf8(","));
            } else {
                firstLine = false;
            }
            String[] row = new String[metaData.getColumnCount()];
            for(int i = 1; i <= metaData.getColumnCount(); i++) {
                // JDBC columns are 1-based, while the row array and schema columns are 0-based;
                // dates are rendered in UTC.
                row[i - 1] = dialect.getValueAsDSSString(resultSet, metaData.getColumnType(i), i, schema.columns.get(i-1), true, false, DateTimeZone.UTC);
            }
            // Row order is part of the digest, so the same rows returned in a different order
            // count as a change.
            md5.update(StringUtils.getBytesUtf8(JSON.json(row)));
            currentRowNumber++;
        }
        md5.update(StringUtils.getBytesUtf8("]"));
        this.paramsHash = DKUtils.md5Base64(JSON.json(params));
        this.rowCount = currentRowNumber;
        // Base64 of the 16-byte MD5 is 24 characters ending in "=="; keeping the first 22 drops
        // only the padding.
        this.rowsHash = Base64.encodeBase64String(md5.digest()).substring(0, 22);
    }

    public String getParamsHash() {
        return paramsHash;
    }

    public int getRowCount() {
        return rowCount;
    }

    public String getRowsHash() {
        return rowsHash;
    }

    @Override
    public String toString() {
        return "SQLQueryTriggerState{" +
               "paramsHash=\"" + paramsHash + "\"" +
               ", rowCount=" + rowCount +
               ", rowsHash=\"" + rowsHash + "\"" +
               '}';
    }
}
