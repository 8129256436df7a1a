/*
 * Keeps a process-wide map from dialect id to dialect instance, filled by a static block the first
 * time the class is used. register rejects an id that is already present, get looks a dialect up,
 * deregister removes whatever is stored under the given dialect's id, and listAvailable returns
 * the ids sorted. Every method is static synchronized, so all calls take turns on the class lock.
 */
package com.daltetra.dip.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLDialectsRegistry {
    public static synchronized void register(SQLDialect dialect) {
        // Duplicates are detected by id alone, so two distinct instances returning the same getId
        // clash; a null dialect fails on getId before the map changes.
        if (dialects.containsKey(dialect.getId())) {
            throw new IllegalArgumentException("Duplicate SQL identifier: " + dialect.getId());
        }
        dialects.put(dialect.getId(), dialect);
    }

    public static synchronized void deregister(SQLDialect dialect) {
        dialects.remove(dialect.getId());
    }

    public static synchronized SQLDialect get(String dialectId) {
        // Returns null for an unknown id, as HashMap.get does.
        return dialects.get(dialectId);
    }

    public static synchronized List<String> listAvailable() {
        // A new list is built on each call, so callers can modify it without affecting the map;
        // sorting removes any dependence on HashMap iteration order.
        List<String> ret = new ArrayList<String>();
        for (SQLDialect dialect: dialects.values()) {
            ret.add(dialect.getId());
        }
        Collections.sort(ret);
        return ret;
    }

    private final static Map<String, SQLDialect> dialects;

    static {
        // The map must exist before the register calls below run; an id repeated in this list
        // would throw and make class initialisation fail.
        dialects = new HashMap<String, SQLDialect>();

        register(new AsterDataSQLDialect());
        register(new BigQuerySQLDialect());
        register(new DB2SQLDialect());
        register(new ExasolSQLDialect());
        register(new GreenplumSQLDialect());
        register(new H2SQLDialect());
        register(new H2V2SQLDialect());
        register(new HiveSQLDialect());
        register(new ImpalaSQLDialect());
        register(new ClickHouseSQLDialect());
        register(new MySQLDialect());
        register(new NetezzaSQLDialect());
        register(new OracleSQLDialect());
        register(new PostgreSQLDialect());
        register(new RedshiftSQLDialect());
        register(new SnowflakeSQLDialect());
        register(new SAPHANASQLDialect());
        register(new SynapseSQLDialect());
        register(new SQLServerSQLDialect());
        register(new SparkSQLDialect());
        register(new SybaseIQSQLDialect());
        register(new TeradataSQLDialect());
        register(new VerticaSQLDialect());
        register(new KDBSQLDialect());
        register(new DatabricksSQLDialect());
        register(new SqreamSQLDialect());
        register(new DremioSQLDialect());
        register(new YellowbrickSQLDialect());
        register(new AthenaSQLDialect());
        register(new TrinoSQLDialect());
        register(new DenodoSQLDialect());
    }
}
