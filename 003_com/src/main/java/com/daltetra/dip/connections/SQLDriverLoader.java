/*
 * Loads JDBC drivers and finds the driver to use for a URL. A driver class without a jar directory
 * is loaded from the application class path. With a jar directory, the class is loaded in its own
 * isolated class loader built from that directory's jars, then wrapped, registered with
 * DriverManager and cached by driver class, directory and fall-through packages, so each
 * combination is loaded once per process. getDriverTheRightWay prefers that cached isolated driver
 * when it accepts the URL, and otherwise falls back to DriverManager lookup, which also sees the
 * registered wrappers.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.util.IsolatedClassLoaderBuilder;
import com.google.common.base.Preconditions;

import java.io.File;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SQLDriverLoader {

    private static final Logger logger = Logger.getLogger("dku.connections.sql.driver");

    /**
     * Guarded by synchronizing on the map itself; only successfully loaded drivers are stored, so
     * a failed load is tried again on the next call.
     */
    private final static Map<DriverKey, DriverWrapper> wrappedDrivers = new HashMap<>();

    public static void loadDriver(String driverClass, String jarsDirectory, List<String> fallThroughPackages, List<String> nonFallThroughPackages) throws CodedSQLException {
        if (StringUtils.isNotBlank(jarsDirectory)) {
            retrieveOrRegisterCustomLoaderDriver(driverClass, jarsDirectory, fallThroughPackages, nonFallThroughPackages);
        } else {
            try {
                // Loading the class on the application path relies on the driver registering
                // itself with DriverManager from its static initializer, as JDBC drivers do;
                // nothing is returned here.
                Class.forName(driverClass);
            } catch (Exception e) {
                throw new CodedSQLException(SQLCodes.ERR_SQL_CANNOT_LOAD_DRIVER, "Failed to load JDBC driver (" + driverClass + ")", e);
            }
        }
    }

    public static Driver getDriverTheRightWay(String url, String driverClass, String jarsDirectory,
                                              List<String> fallThroughPackages, List<String> nonFallThroughPackages) throws SQLException {
        return getDriverTheRightWay(url, driverClass, jarsDirectory, fallThroughPackages, nonFallThroughPackages, false);
    }

    public static Driver getDriverTheRightWay(String url, String driverClass, String jarsDirectory,
                                              List<String> fallThroughPackages, List<String> nonFallThroughPackages, boolean silent) throws SQLException {
        // If expected driver is present and valid, use it
        if (StringUtils.isNotBlank(driverClass) && StringUtils.isNotBlank(jarsDirectory)) {
            Driver driver = retrieveOrRegisterCustomLoaderDriver(driverClass, jarsDirectory, fallThroughPackages, nonFallThroughPackages);
            try {
                if (driver.acceptsURL(url)) {
                    if (!silent) {
                        try {
                            // Version logging is best-effort: any error while reading the version
                            // is only logged, never propagated.
                            logger.debug("Driver version " + driver.getMajorVersion() + "." + driver.getMinorVersion());
                        } catch (Exception ex) {
                            logger.warn("Failed to get info from driver : " + ex.getMessage(), ex);
                        }
                    }
                    return driver;
                }
            } catch (SQLException e) {
                logger.info(String.format("SQL Driver %s issued an exception while testing it against JDBC url: %s", driverClass, url), e);
            }
        }

        // Fall back to discovery through the DriverManager
        return getDriverTheRightWay(url, silent);
    }

    public static Driver getDriverTheRightWay(String url) throws SQLException {
        return getDriverTheRightWay(url, false);
    }

    public static Driver getDriverTheRightWay(String url, boolean silent) throws SQLException {
        // A blank or null URL fails early with a coded configuration error instead of the generic
        // DriverManager exception.
        if (StringUtils.isBlank(url)) {
            logger.warn("Missing or empty JDBC URL parameter. Make sure it is set in the connection settings.");
            throw new CodedSQLException(SQLCodes.ERR_SQL_INVALID_CONF, "Missing or empty JDBC URL parameter");
        }

        // DriverManager.getDriver throws SQLException when no registered driver accepts the URL,
        // so callers get an exception rather than null.
        Driver driver = java.sql.DriverManager.getDriver(url);
        assert driver != null;
        if (!silent) {
            try {
                logger.debug("Driver version " + driver.getMajorVersion() + "." + driver.getMinorVersion());
            } catch (Exception ex) {
                logger.warn("Failed to get info from driver : " + ex.getMessage(), ex);
            }
        }
        return driver;
    }

    private static Driver retrieveOrRegisterCustomLoaderDriver(String driverClass, String jarsDirectory, List<String> fallThroughPackages, List<String> nonFallThroughPackages) throws CodedSQLException {
        // Null package lists become empty lists so the key and the builder never see null; an
        // empty list and a null list therefore share one cache entry.
        List<String> fallThroughPackageList = (fallThroughPackages != null) ? fallThroughPackages : Collections.emptyList();
        List<String> nonFallThroughPackageList = (nonFallThroughPackages != null) ? nonFallThroughPackages : Collections.emptyList();
        DriverKey key = new DriverKey(driverClass, jarsDirectory, fallThroughPackageList);
        // The whole lookup, load and insert runs under the lock, so two threads asking for the
        // same key cannot both build a class loader and register two wrappers.
        synchronized (wrappedDrivers) {
            DriverWrapper driver = wrappedDrivers.get(key);
            if (driver != null) {
                return driver;
            }

            // A relative directory resolves under the application base folder, while an absolute
            // one replaces it, as Path.resolve does.
            File jarsDirectoryF = ApplicationConfigurator.getBaseFolderF().toPath().resolve(jarsDirectory).toFile();

            if (!jarsDirectoryF.exists()) {
                String error = "Failed to load JDBC driver because the specified Jars directory do not exist on disk: " + jarsDirectoryF.getAbsolutePath();
                if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.CDE) {
                    error += ". An admin must rebuild the container image for visual recipes.";
                }
                throw new CodedSQLException(SQLCodes.ERR_SQL_CANNOT_LOAD_DRIVER, error);
            }

            URLClassLoader classLoader = null;
            try {
                classLoader = new IsolatedClassLoaderBuilder()
                        .withJarsInRecursiveDir(jarsDirectoryF)
                        .withFallThroughPackages(fallThroughPackageList)
                        .withNonFallThroughPackages(nonFallThroughPackageList)
                        .build();

                // Class.forName with initialize set to true runs the driver's static initializer
                // inside the isolated loader. Any failure, including a NoClassDefFoundError from
                // missing dependencies, closes the new loader so its jar files are released, and
                // is reported as a coded load error.
                Driver actualDriver = (Driver) Class.forName(driverClass, true, classLoader).newInstance();
                driver = new SQLDriverLoader.DriverWrapper(actualDriver);
                // DriverManager only hands out drivers whose class is visible from the caller's
                // class loader, which an isolated driver's class is not; the wrapper class belongs
                // to this application, so registering the wrapper makes the driver reachable
                // through DriverManager.getDriver.
                DriverManager.registerDriver(driver);
            } catch (NoClassDefFoundError | Exception e) {
                if (classLoader != null) {
                    try {
                        classLoader.close();
                    } catch (Exception closeException) {
                        e.addSuppressed(closeException);
                    }
                }
                throw new CodedSQLException(SQLCodes.ERR_SQL_CANNOT_LOAD_DRIVER, "Failed to load JDBC driver (" + driverClass + ")", e);
            }

            wrappedDrivers.put(key, driver);
            return driver;
        }
    }

    /**
     * Cache key for isolated drivers; all three parts must be non-null, and list equality is
     * order-sensitive, so the same packages listed in another order load a second copy.
     */
    private static class DriverKey {
        private final String driver;
        private final String jarsDirectory;
        private final List<String> fallThroughPackages;

        DriverKey(String driver, String jarsDirectory, List<String> fallThroughPackages) {
            Preconditions.checkNotNull(driver, "driver");
            Preconditions.checkNotNull(jarsDirectory, "jarsDirectory");
            Preconditions.checkNotNull(fallThroughPackages, "fallThroughPackages");
            this.driver = driver;
            this.jarsDirectory = jarsDirectory;
            this.fallThroughPackages = fallThroughPackages;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DriverKey)) return false;
            DriverKey that = (DriverKey) o;
            return driver.equals(that.driver)
                && jarsDirectory.equals(that.jarsDirectory)
                && fallThroughPackages.equals(that.fallThroughPackages);
        }

        @Override
        public int hashCode() {
            return Objects.hash(driver, jarsDirectory, fallThroughPackages);
        }
    }

    /**
     * Passes every Driver method unchanged to the wrapped driver; its only role is to give
     * DriverManager a driver class loaded by the application.
     */
    public static class DriverWrapper implements Driver {
        private final Driver driver;

        public DriverWrapper(Driver driver) {
            Preconditions.checkNotNull(driver, "driver");
            this.driver = driver;
        }

        @Override
        public boolean acceptsURL(String s) throws SQLException {
            return driver.acceptsURL(s);
        }

        @Override
        public Connection connect(String url, Properties properties) throws SQLException {
            return driver.connect(url, properties);
        }

        @Override
        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String s, Properties properties) throws SQLException {
            return driver.getPropertyInfo(s, properties);
        }

        @Override
        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        @Override
        public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }
    }

}
