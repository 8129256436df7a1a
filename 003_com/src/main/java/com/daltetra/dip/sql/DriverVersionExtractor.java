/*
 * Builds readable driver and database description strings from one DatabaseMetaData. Each metadata
 * read is wrapped so that a failure yields placeholder text holding the error message instead of
 * propagating. The driver version is read lazily once and cached in version; getVersion and
 * getFormattedDriverVersion both go through ensureVersionDefined first.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.utils.ExceptionUtils;

import java.sql.DatabaseMetaData;

public class DriverVersionExtractor {
    private final DatabaseMetaData meta;
    /**
     * This stays null until the first call to ensureVersionDefined, and after that holds either
     * the real version or a failure placeholder.
     */
    private SQLConnectionProvider.SQLConnectionWrapper.DriverVersion version;

    public DriverVersionExtractor(DatabaseMetaData meta) {
        this.meta = meta;
    }

    /**
     * A failed read is cached too, with -1 for major and minor and the error text as the version
     * string, so later calls do not query the metadata again.
     */
    private void ensureVersionDefined() {
        if (version != null) {
            return;
        }
        try {
            version = new SQLConnectionProvider.SQLConnectionWrapper.DriverVersion(meta.getDriverVersion(),
                    meta.getDriverMajorVersion(), meta.getDriverMinorVersion());
        } catch (Throwable e) {
            version = new SQLConnectionProvider.SQLConnectionWrapper.DriverVersion("Unknown database version ("
                    + ExceptionUtils.getMessageWithCauses(e) + ")", -1, -1);
        }
    }

    public SQLConnectionProvider.SQLConnectionWrapper.DriverVersion getVersion() {
        ensureVersionDefined();
        return version;
    }

    /**
     * The result has the form "Driver: <name> (JDBC 4.2) <version> (<major>.<minor>)", and each
     * part falls back independently to its own placeholder.
     */
    public String getFormatterDriverInfos() {
        return String.format("Driver: %s (%s) %s", getFormattedDriverName(), getFormattedJDBCVersion(),
                getFormattedDriverVersion());
    }

    public String getFormattedDatabaseInfos() {
        return String.format("Database: %s %s %s %s", getFormattedDatabaseName(), getFormattedDatabaseVersion(),
                getFormattedMaxRowSize(), getFormattedMaxStatements());
    }

    private String getFormattedDriverName() {
        try {
            return meta.getDriverName();
        } catch (Throwable e) {
            return "Unknown driver (" + ExceptionUtils.getMessageWithCauses(e) + ")";
        }
    }

    private String getFormattedDriverVersion() {
        ensureVersionDefined();
        return String.format("%s (%s.%s)", version.version, version.majorVersion, version.minorVersion);
    }

    private String getFormattedJDBCVersion() {
        try {
            // Both JDBC numbers are read in one try, so if either fails the whole JDBC part
            // becomes the placeholder.
            int major = meta.getJDBCMajorVersion();
            int minor = meta.getJDBCMinorVersion();
            return String.format("JDBC %s.%s", major, minor);
        } catch (Throwable e) {
            return "Unknown JDBC version (" + ExceptionUtils.getMessageWithCauses(e) + ")";
        }
    }

    private String getFormattedDatabaseName() {
        try {
            return meta.getDatabaseProductName();
        } catch (Throwable e) {
            return "Unknown database (" + ExceptionUtils.getMessageWithCauses(e) + ")";
        }
    }

    private String getFormattedMaxRowSize() {
        try {
            // Unlike the other getters, a failure here gives a bare N/A without the error message.
            return String.format("rowSize=%s", meta.getMaxRowSize());
        } catch (Throwable e) {
            return "rowSize=N/A";
        }
    }

    private String getFormattedMaxStatements() {
        try {
            return String.format("stmts=%s", meta.getMaxStatements());
        } catch (Throwable e) {
            return "stmts=N/A";
        }
    }

    private String getFormattedDatabaseVersion() {
        try {
            // The product name and both version numbers share one try, so any failure replaces all
            // three with the single placeholder.
            String version = meta.getDatabaseProductVersion();
            int major = meta.getDatabaseMajorVersion();
            int minor = meta.getDatabaseMinorVersion();
            return String.format("%s (%s.%s)", version, major, minor);
        } catch (Throwable e) {
            return "Unknown database version (" + ExceptionUtils.getMessageWithCauses(e) + ")";
        }
    }
}
