/*
 * Opens and shares Cassandra cluster connections and converts schemas and values between the DSS
 * and Cassandra type systems. Callers get a ClusterConnection from acquireConnection and must hand
 * it back through releaseConnection. The cache counts users for each connection, and once the
 * count reaches zero a timer task closes the connection if it stays idle. The schema helpers map
 * column types in both directions and check tables against schemas, skipping columns that start
 * with DSS_COLUMN_PREFIX. The value helpers turn row cells into strings, with collections as JSON,
 * and parse strings back into bound statement variables.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.BoundStatement;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.Cluster;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.CodecRegistry;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ColumnMetadata;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.DataType;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.KeyspaceMetadata;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.LocalDate;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.Metadata;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.PreparedStatement;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ProtocolVersion;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.Row;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.Session;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.SocketOptions;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.TableMetadata;
import com.daltetra.dss.shadelibcassandra.com.google.common.reflect.TypeToken;
import com.google.common.net.InetAddresses;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CassandraUtil {
    /**
     * Shared parsers that turn temporal strings into milliseconds since epoch for toCassandraValue
     * and setCassandraValue; a result of Long.MAX_VALUE is taken to mean the string could not be
     * parsed.
     */
    private static DateOnly dateOnlyMeaning = new DateOnly();
    private static AnyTemporal temporalMeaning = new AnyTemporal();

    /**
     * Wraps one driver Cluster and a Session bound to a keyspace; refCount and lastUsed are
     * changed only by ConnectionCache while it holds its own lock.
     */
    public static class ClusterConnection implements Closeable {
        private Cluster cluster;
        private Session session;
        private ProtocolVersion protocolVersion;
        private String keyspace;
        private int refCount;
        private long lastUsed;
        /**
         * Prepared statements cached by exact query text, filled lazily by prepare().
         */
        private ConcurrentMap<String, PreparedStatement> preparedStatements;

        /**
         * Validates the parameters first, then configures the builder; credentials come from the
         * DSS connection, and a null credential means the cluster is contacted without
         * authentication.
         */
        public ClusterConnection(AuthCtx authCtx, CassandraConnection conn, CassandraConnection.CassandraConnectionParams ccp) throws DKUSecurityException {
            ccp.check();
            Cluster.Builder builder = Cluster.builder();
            // The hosts string is comma-separated and each part is trimmed, so "db1, db2" yields
            // contact points "db1" and "db2".
            for (String h : ccp.hosts.split(","))
                builder.addContactPoint(h.trim());
            // A negative port leaves the driver's default port in place.
            if (ccp.port >= 0)
                builder.withPort(ccp.port);
            try {
                ICredentialsService.BasicCredential cred = conn.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);
                if (cred != null) {
                    builder.withCredentials(cred.user, cred.password);
                }
            } catch (IOException e) {
               // Credential read failures surface as a security exception, so callers handle them
               // like other access errors.
               throw new DKUSecurityException("Failed to read credentials", e);
            }
            if (ccp.ssl)
                builder.withSSL();
            if (ccp.protocolVersion != null)
                builder.withProtocolVersion(ccp.protocolVersion);
            // A negative readTimeout keeps the driver's default socket options.
            if (ccp.readTimeout >= 0)
                builder.withSocketOptions(new SocketOptions().setReadTimeoutMillis(ccp.readTimeout));
            logger.info("connecting to cluster: hosts=" + ccp.hosts);
            cluster = builder.build();
            keyspace = ccp.keyspace;
            try {
                session = cluster.connect(keyspace);
                // create the session and get the actual protocol version
                protocolVersion = cluster.getConfiguration().getProtocolOptions().getProtocolVersion();
            } catch (Throwable e) {
                // If connecting fails, the built Cluster is closed before the error is rethrown so
                // its resources are not left open; the half-built object is never cached.
                cluster.close();
                throw e;
            }
            // The statement map is created only once the session exists.
            preparedStatements = new ConcurrentHashMap<>();
        }
        @Override
        public void close() throws IOException {
            logger.info("Closing cluster connection");
            cluster.close();
        }
        public ProtocolVersion getProtocolVersion() {
            return protocolVersion;
        }
        public Session getSession() {
            return session;
        }
        public KeyspaceMetadata getKeyspaceMetadata() {
            // Metadata is read from the cluster on each call, so it reflects the driver's current
            // view of the keyspace.
            return cluster.getMetadata().getKeyspace(keyspace);
        }
        public PreparedStatement prepare(String query) {
            // The lookup and the insert are not one atomic step: two callers missing the same
            // query can each prepare it, the later put replaces the earlier entry, and each caller
            // gets the statement it prepared.
            PreparedStatement ps = preparedStatements.get(query);
            if (ps == null) {
                ps = session.prepare(query);
                preparedStatements.put(query, ps);
            }
            return ps;
        }
        public String test() {
            Metadata meta = cluster.getMetadata();
            String clusterName = meta.getClusterName();
            // Server version is taken from whichever host the metadata stream yields first,
            // falling back to "<unknown>" when no host is known.
            String clusterVersion = meta.getAllHosts().stream().findFirst().map(h -> h.getCassandraVersion().toString()).orElse("<unknown>");
            // Example result: "cluster name = c1; server version = 3.11.4; protocol version = 4".
            return "cluster name = " + clusterName +
                    "; server version = " + clusterVersion +
                    "; protocol version = " + protocolVersion.toInt();
        }
    }

    /**
     * Maps connection parameters to open connections, so params must have working equals and
     * hashCode; every read or write of the map happens while holding this cache's monitor.
     */
    private static class ConnectionCache {
        private final Map<CassandraConnection.CassandraConnectionParams, ClusterConnection> connections;
        /**
         * Idle time in milliseconds before an unused connection may be closed; the reaper runs
         * 7000 ms after scheduling, so a connection released at t is past this limit when that
         * task runs at t+7000.
         */
        private static final long expirationDelay = 5000;
        private final Timer reaperTimer;

        public ConnectionCache() {
            this.connections = new HashMap<>();
            // The timer thread is a daemon, so pending reap tasks do not keep the JVM alive.
            reaperTimer = new Timer("Cassandra connection reaper", true);
        }

        /**
         * Each release that drops a count to zero schedules one single-shot task; the task scans
         * all entries, not just the one released, and closes every connection that is unused and
         * idle long enough.
         */
        private void scheduleReap() {
            reaperTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Locks the cache itself so the scan cannot interleave with acquire or release
                    // changing refCount or the map.
                    synchronized (ConnectionCache.this) {
                        long now = System.currentTimeMillis();
                        Iterator<Map.Entry<CassandraConnection.CassandraConnectionParams, ClusterConnection>> iterator = connections.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<CassandraConnection.CassandraConnectionParams, ClusterConnection> entry = iterator.next();
                            ClusterConnection conn = entry.getValue();
                            // Example: released at 0, the task runs at 7000 and 0+5000 < 7000, so
                            // the connection closes; if it is reacquired at 3000 and released at
                            // 6000, 11000 is not below 7000 so it survives, and the task scheduled
                            // at 6000 closes it at 13000.
                            if (conn.refCount == 0 && conn.lastUsed + expirationDelay < now) {
                                try {
                                    conn.close();
                                } catch (IOException e) {
                                    // weird but ignore
                                }
                                // Removal goes through the iterator because removing from the map
                                // during iteration would throw ConcurrentModificationException.
                                iterator.remove();
                            }
                        }
                    }
                }
            }, 7000);
        }

        /**
         * authCtx and dssConn are used only when no connection exists for ccp; otherwise the
         * cached connection is returned as it was created. A new connection is built inside the
         * lock, so a slow connect blocks other acquires, releases and the reaper, and a failed
         * connect leaves the map unchanged.
         */
        synchronized ClusterConnection acquire(AuthCtx authCtx, CassandraConnection dssConn, CassandraConnection.CassandraConnectionParams ccp) throws DKUSecurityException {
            ClusterConnection conn = connections.get(ccp);
            if (conn == null) {
                conn = new ClusterConnection(authCtx, dssConn, ccp);
                connections.put(ccp, conn);
            }
            conn.refCount ++;
            return conn;
        }

        /**
         * Each acquire must be matched by exactly one release; lastUsed is stamped only when the
         * count falls to zero, which is also when a reap is scheduled.
         */
        synchronized void release(ClusterConnection conn) {
            conn.refCount --;
            if (conn.refCount == 0) {
                conn.lastUsed = System.currentTimeMillis();
                scheduleReap();
            }
        }
    }

    private final static ConnectionCache connectionCache = new ConnectionCache();

    public static ClusterConnection acquireConnection(AuthCtx authCtx, CassandraConnection conn) throws DKUSecurityException {
        // The cache key is the connection's params object, so two DSS connections with equal
        // params share one cluster connection.
        return connectionCache.acquire(authCtx, conn, conn.params);
    }

    public static ClusterConnection acquireConnection(AuthCtx authCtx, String connectionName) throws IOException, DKUSecurityException {
        // Looks the connection up by name through the ConnectionsDAO bean, requiring it to be a
        // Cassandra connection, then delegates to the overload above.
        CassandraConnection conn = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnectionAs(authCtx, connectionName, CassandraConnection.class);
        return acquireConnection(authCtx, conn);
    }

    public static void releaseConnection(ClusterConnection conn) {
        connectionCache.release(conn);
    }

    /**
     * Returns the corresponding Cassandra type for a SchemaColumn
     */
    public static DataType getCassandraType(SchemaColumn sc) {
        // TINYINT and SMALLINT are widened to int, DATE and DATETIMENOTZ both map to timestamp,
        // and only DATEONLY maps to the date type.
        switch (sc.getType()) {
            case TINYINT:
            case SMALLINT:
            case INT:
                return DataType.cint();
            case BIGINT:
                return DataType.bigint();
            case FLOAT:
                return DataType.cfloat();
            case DOUBLE:
                return DataType.cdouble();
            case STRING:
                return DataType.text();
            case BOOLEAN:
                return DataType.cboolean();
            case DATE:
                return DataType.timestamp();
            case DATETIMENOTZ:
                return DataType.timestamp();
            case DATEONLY:
                return DataType.date();
            case MAP:
                // Collections are always text-typed, whatever the DSS content, so maps become
                // map<text,text> and arrays list<text>.
                return DataType.map(DataType.text(), DataType.text());
            case ARRAY:
                return DataType.list(DataType.text());
            default:
                // A DSS type outside this list raises an Error here rather than returning null.
                throw new Error("unreachable");
        }
    }

    /**
     * Requires each non-prefixed table column to appear in the schema with exactly the driver type
     * getCassandraType produces, then checks that the counts agree.
     */
    public static void checkManagedTableSchema(TableMetadata tableMeta, Schema schema) {
       int n = 0;
       for (ColumnMetadata column : tableMeta.getColumns()) {
           String colName = column.getName();
           if (colName.startsWith(DSS_COLUMN_PREFIX)) continue;
           SchemaColumn sc = schema.getColumn(colName);
           if (sc == null) {
               throw ErrorContext.iaef("table column %s not found in schema", colName);
           }
           if (!column.getType().equals(getCassandraType(sc))) {
               throw ErrorContext.iaef("type mismatch for table column %s : %s should be %s", colName, column.getType(), getCassandraType(sc));
           }
           n ++;
       }
       // A count mismatch means some schema column was not matched; e.g. schema {a, b} against a
       // table holding only a gives n=1, so b's lookup fails. If every schema column exists in the
       // table, as when the schema lists "_dssId" which the first loop skipped, the generic error
       // below is raised.
       if (n != schema.getColumns().size()) {
           for (SchemaColumn sc : schema.getColumns()) {
               // The name is force-quoted so the driver looks up the exact, case-sensitive column
               // name.
               if (tableMeta.getColumn(forceQuote(sc.getName())) == null) {
                   throw ErrorContext.iaef("schema column %s not found in table", sc.getName());
               }
           }
           throw ErrorContext.iae("Unexpected table schema mismatch");
       }
   }

   /**
    * Returns the corresponding DSS type for a Cassandra type
    */
   public static Type getDSSType(DataType.Name cassandraType) {
       // Identifier, address and arbitrary-precision types become STRING because they are read
       // back as text; COUNTER becomes BIGINT. A null result marks a type with no DSS equivalent,
       // and callers skip such columns.
       switch (cassandraType) {
           case ASCII: case TEXT: case VARCHAR:
           case TIMEUUID: case UUID:
           case INET:
           case DECIMAL: case VARINT:
               return Type.STRING;
           case BOOLEAN:
               return Type.BOOLEAN;
           case INT:
               return Type.INT;
           case BIGINT: case COUNTER:
               return Type.BIGINT;
           case FLOAT:
               return Type.FLOAT;
           case DOUBLE:
               return Type.DOUBLE;
           case TIMESTAMP:
               return Type.DATE;
           case DATE:
               return Type.DATEONLY;
           case LIST: case SET:
               return Type.ARRAY;
           case MAP:
               return Type.MAP;
           default:
               return null;
       }
   }

   public static Schema getSchemaFromTable(TableMetadata tableMeta) {
      Schema ret = new Schema();
      // Column order follows the driver's column list; prefixed columns and columns with unmapped
      // types are dropped.
      for (ColumnMetadata column : tableMeta.getColumns()) {
          String colName = column.getName();
          if (colName.startsWith(DSS_COLUMN_PREFIX))
              continue;
          Type dssType = getDSSType(column.getType().getName());
          if (dssType != null) {
              ret.getColumns().add(new SchemaColumn(colName, dssType));
          }
      }
      return ret;
  }

   /**
    * Compares at the DSS type level, so any Cassandra type mapping to STRING satisfies a STRING
    * schema column; columns with unmapped types are ignored.
    */
   public static void checkExternalTableSchema(TableMetadata tableMeta, Schema schema) {
       int n = 0;
       for (ColumnMetadata column : tableMeta.getColumns()) {
           String colName = column.getName();
           if (colName.startsWith(DSS_COLUMN_PREFIX))
               continue;
           Type dssType = getDSSType(column.getType().getName());
           if (dssType != null) {
               SchemaColumn sc = schema.getColumn(colName);
               if (sc == null) {
                   throw ErrorContext.iaef("table column %s not found in schema", colName);
               }
               if (sc.getType() != dssType) {
                   throw ErrorContext.iaef("schema mismatch for column %s : %s should be %s", colName, sc.getType().name(), dssType.name());
               }
               n ++;
           }
       }
       // A schema column naming a table column whose type has no DSS mapping exists in the table,
       // so it passes the loop below and ends in the generic mismatch error.
       if (n != schema.getColumns().size()) {
           for (SchemaColumn sc : schema.getColumns()) {
               if (tableMeta.getColumn(forceQuote(sc.getName())) == null) {
                   throw ErrorContext.iaef("schema column %s not found in table", sc.getName());
               }
           }
           throw ErrorContext.iae("Unexpected table schema mismatch");
       }
   }

    /**
     * Converts a value read from Cassandra to its DSS representation according to the Cassandra data type
     */
    public static Object getCassandraValue(Object o, DataType.Name type) {
        // Converts one collection element already decoded by the driver; number and boolean
        // objects are returned unchanged so JSON output keeps them as numbers and booleans. Cases
        // that call toString or cast dereference o, so a null element there throws
        // NullPointerException.
        switch (type) {
            case ASCII: case TEXT: case VARCHAR:
            case TIMEUUID: case UUID:
                return o.toString();
            case INET:
                return ((InetAddress)o).getHostAddress();
            case DECIMAL: case VARINT:
            case BOOLEAN:
            case INT:
            case BIGINT: case COUNTER:
            case FLOAT:
            case DOUBLE:
                return o;
            case TIMESTAMP:
                // Timestamps become ISO strings through the same formatter used for top-level
                // timestamp columns.
                return DKUtils.isoFormatReadableByDateFormat(((Date) o).getTime());
            case DATE:
                return ((LocalDate) o).toString();
            // A collection nested inside a collection therefore comes out as null.
            case LIST: case SET: case MAP:
                // handled by getCassandraValue(Row, i) for now
            default:
                return null;
        }
    }

    /**
     * Reads the value in column i, according to the Cassandra data type, and represents it as a String
     */
    public static String getCassandraValue(Row dbRow, int i) {
        // Dispatches on the column's declared type. Int, bigint, float, double and boolean use the
        // driver's primitive getters, which give 0 or false for a null cell, so such a cell reads
        // as "0" or "false"; timestamp and date check for null explicitly.
        switch (dbRow.getColumnDefinitions().getType(i).getName()) {
            case ASCII: case TEXT: case VARCHAR:
                return dbRow.getString(i);
            case TIMEUUID: case UUID:
                return dbRow.getUUID(i).toString();
            case INET:
                return dbRow.getInet(i).getHostAddress();
            case DECIMAL:
                return dbRow.getDecimal(i).toString();
            case VARINT:
                return dbRow.getVarint(i).toString();
            case BOOLEAN:
                return Boolean.toString(dbRow.getBool(i));
            case INT:
                return Integer.toString(dbRow.getInt(i));
            case BIGINT: case COUNTER:
                return Long.toString(dbRow.getLong(i));
            case FLOAT:
                return Float.toString(dbRow.getFloat(i));
            case DOUBLE:
                return Double.toString(dbRow.getDouble(i));
            case TIMESTAMP:
                Date d = dbRow.getTimestamp(i);
                return d == null ? null : DKUtils.isoFormatReadableByDateFormat(d.getTime());
            case DATE:
                LocalDate ld = dbRow.getDate(i);
                return ld == null ? null : ld.toString();
            case LIST:
                // The element type's Java class from the default codec registry lets getList
                // decode elements; each element then goes through the single-value converter
                // before the list is serialized to JSON.
                DataType type = dbRow.getColumnDefinitions().getType(i).getTypeArguments().get(0);
                TypeToken<?> javaType = CodecRegistry.DEFAULT_INSTANCE.codecFor(type).getJavaType();
                List<Object> result = new ArrayList<>();
                for (Object o : dbRow.getList(i, javaType))
                    result.add(getCassandraValue(o, type.getName()));
                return JSON.json(result);
            case SET:
                type = dbRow.getColumnDefinitions().getType(i).getTypeArguments().get(0);
                javaType = CodecRegistry.DEFAULT_INSTANCE.codecFor(type).getJavaType();
                // Elements are collected into a HashSet, so the JSON array order need not match
                // the order Cassandra returned.
                Set<Object> resultSet = new HashSet<>();
                for (Object o : dbRow.getSet(i, javaType))
                    resultSet.add(getCassandraValue(o, type.getName()));
                return JSON.json(resultSet);
            case MAP:
                DataType keyType = dbRow.getColumnDefinitions().getType(i).getTypeArguments().get(0);
                DataType valueType = dbRow.getColumnDefinitions().getType(i).getTypeArguments().get(1);
                TypeToken<?> keyJavaType = CodecRegistry.DEFAULT_INSTANCE.codecFor(keyType).getJavaType();
                TypeToken<?> valueJavaType = CodecRegistry.DEFAULT_INSTANCE.codecFor(valueType).getJavaType();
                // Keys are stringified because JSON object keys are strings; e.g. map<int,text>
                // {1:'a'} becomes {"1":"a"}. An entry whose key converts to null, such as a
                // collection key, is dropped.
                Map<String, Object> mapResult = new HashMap<>();
                for (Map.Entry<?, ?> entry : dbRow.getMap(i, keyJavaType, valueJavaType).entrySet()) {
                    Object key = getCassandraValue(entry.getKey(), keyType.getName());
                    if (key != null) {
                        Object value = getCassandraValue(entry.getValue(), valueType.getName());
                        mapResult.put(key.toString(), value);
                    }
                }
                return JSON.json(mapResult);
            default:
                return null;
        }
    }

    /**
     * Converts a String DSS value to the corresponding object value according to the Cassandra data type 
     */
    public static Object toCassandraValue(String val, DataType.Name type) {
        // Parses one string into the Java object the driver expects for the given type; parse
        // exceptions such as NumberFormatException propagate. Boolean.parseBoolean yields false
        // for any string other than "true" in any case.
        switch (type) {
            case ASCII: case TEXT: case VARCHAR:
                return val;
            case TIMEUUID: case UUID:
                return UUID.fromString(val);
            case INET:
                return InetAddresses.forString(val);
            case DECIMAL:
                return new BigDecimal(val);
            case VARINT:
                return new BigInteger(val);
            case BOOLEAN:
                return Boolean.parseBoolean(val);
            case INT:
                return Integer.parseInt(val);
            case BIGINT: case COUNTER:
                return Long.parseLong(val);
            case FLOAT:
                return Float.parseFloat(val);
            case DOUBLE:
                return Double.parseDouble(val);
            case TIMESTAMP:
                // A Long.MAX_VALUE result marks a string the temporal parser rejected.
                long timestamp = temporalMeaning.msSinceEpoch(val);
                if (timestamp == Long.MAX_VALUE)
                    throw new IllegalArgumentException("invalid temporal value: " + val);
                return new Date(timestamp);
            case DATE:
                timestamp = dateOnlyMeaning.msSinceEpoch(val);
                if (timestamp == Long.MAX_VALUE)
                    throw new IllegalArgumentException("invalid timestamp value: " + val);
                // The date is derived from the parsed milliseconds through the driver's LocalDate
                // factory.
                return LocalDate.fromMillisSinceEpoch(timestamp);
            case LIST: case SET: case MAP:
                throw new NotImplementedException("nested collection type not supported: " + val);
            // Unlisted types return null, which the MAP branch of setCassandraValue treats as an
            // unsupported key type.
            default:
                return null;
        }
    }

    /**
     * Sets a DSS value in column i, according to the Cassandra data type 
     */
    public static void setCassandraValue(BoundStatement st, int i, String val) {
        // Dispatches on the type of bound variable i in the prepared statement, so i must be a
        // valid variable index and val must parse as that type.
        switch (st.preparedStatement().getVariables().getType(i).getName()) {
            case ASCII: case TEXT: case VARCHAR:
                st.setString(i, val);
                break;
            case TIMEUUID: case UUID:
                st.setUUID(i, UUID.fromString(val));
                break;
            case INET:
                st.setInet(i, InetAddresses.forString(val));
                break;
            case DECIMAL:
                st.setDecimal(i, new BigDecimal(val));
                break;
            case VARINT:
                st.setVarint(i, new BigInteger(val));
                break;
            case BOOLEAN:
                st.setBool(i, Boolean.parseBoolean(val));
                break;
            case INT:
                st.setInt(i, Integer.parseInt(val));
                break;
            case BIGINT: case COUNTER:
                st.setLong(i, Long.parseLong(val));
                break;
            case FLOAT:
                st.setFloat(i, Float.parseFloat(val));
                break;
            case DOUBLE:
                st.setDouble(i, Double.parseDouble(val));
                break;
            case TIMESTAMP:
                long timestamp = temporalMeaning.msSinceEpoch(val);
                if (timestamp == Long.MAX_VALUE)
                    throw new IllegalArgumentException("invalid temporal value: " + val);
                st.setTimestamp(i, new Date(timestamp));
                break;
            case DATE:
                timestamp = dateOnlyMeaning.msSinceEpoch(val);
                if (timestamp == Long.MAX_VALUE)
                    throw new IllegalArgumentException("invalid timestamp value: " + val);
                st.setDate(i, LocalDate.fromMillisSinceEpoch(timestamp));                
                break;
            case LIST:
                try {
                    DataType type = st.preparedStatement().getVariables().getType(i).getTypeArguments().get(0);
                    // The string must be a JSON array; e.g. "[1,2]" bound to list<int> yields
                    // elements "1" and "2", which become Integer 1 and 2.
                    JSONArray obj = new JSONArray(val);
                    List<Object> list = new ArrayList<>();
                    for (int j = 0; j < obj.length(); j ++) {
                        Object so = obj.get(j);
                        String objAsString = so == null ? null : so.toString();
                        list.add(toCassandraValue(objAsString, type.getName()));
                    }
                    st.setList(i, list);
                } catch (JSONException e) {
                    // Only JSON syntax errors are wrapped; element parse errors from
                    // toCassandraValue propagate unchanged.
                    throw new IllegalArgumentException("invalid JSON value", e);
                }
                break;
            case SET:
                try {
                    DataType type = st.preparedStatement().getVariables().getType(i).getTypeArguments().get(0);
                    JSONArray obj = new JSONArray(val);
                    // Duplicates collapse here, so "[1,1]" binds a one-element set.
                    Set<Object> set = new HashSet<>();
                    for (int j = 0; j < obj.length(); j ++) {
                        Object so = obj.get(j);
                        String objAsString = so == null ? null : so.toString();
                        set.add(toCassandraValue(objAsString, type.getName()));
                    }
                    st.setSet(i, set);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("invalid JSON value", e);
                }
                break;
            case MAP:
                try {
                    DataType keyType = st.preparedStatement().getVariables().getType(i).getTypeArguments().get(0);
                    DataType valueType = st.preparedStatement().getVariables().getType(i).getTypeArguments().get(1);
                    // The string must be a JSON object; e.g. '{"1":"a"}' bound to map<int,text>
                    // yields the entry 1 to "a".
                    JSONObject obj = new JSONObject(val);
                    Map<Object, Object> map = new HashMap<>();
                    Iterator<?> it = obj.keys();
                    while (it.hasNext()) {
                        String k = (String) it.next();
                        Object ov = obj.get(k);
                        String v = ov == null ? null : ov.toString();
                        Object key = toCassandraValue(k, keyType.getName());
                        // A null key means toCassandraValue has no mapping for the key type, and a
                        // null map key cannot be bound.
                        if (key == null) {
                            throw new IllegalStateException("Unsupported type: " + keyType.getName());
                        }
                        map.put(key, toCassandraValue(v, valueType.getName()));
                    }
                    st.setMap(i, map);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("invalid JSON value", e);
                }
                break;
            // Types not listed leave variable i unbound.
            default:
        }
    }

    /**
     * Quotes an identifier (forcing quotation if the identifier is already lowercase, though in unquoted form it can be used without the quotes in
     * Cassandra)
     */
    public static String forceQuote(String id) {
        // Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
        StringBuilder sb = new StringBuilder();
        sb.append('"');
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c == '"')
                sb.append(c);
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Unquoted CQL identifiers are case-insensitive, so only names made of lowercase letters,
     * digits and underscores, starting with a letter, may go unquoted.
     */
    private static final Pattern lowercaseId = Pattern.compile("[a-z][a-z0-9_]*");

    /**
     * Columns whose names start with this prefix are skipped by the schema functions; both
     * ROWID_COLUMN and SPREAD_COLUMN carry it.
     */
    public static final String DSS_COLUMN_PREFIX = "_dss";
    public static final String ROWID_COLUMN = "_dssId";
    public static final String SPREAD_COLUMN = "_dssSpread";


    /**
     * Quotes an identifier if needed (i.e. the identifier is not a valid lowercase identifier)
     */
    public static String quote(String id) {
        // Example: "name" stays name, while "Name" and "_dssId" (which starts with an underscore)
        // are quoted.
        return lowercaseId.matcher(id).matches() ? id : forceQuote(id);
    }

    /**
     * Build the appropriate where condition to select one or a range of Cassandra partition.
     * When partitionSpread is not strictly positive, this selects exactly the partition for the given partitioningColumn.
     * Otherwise the partitions for the partitioning column with _dssSpread value ranging from 0 to partitionSpread - 1.
     * The value for the partitioningColumn is assumed to be added as a parameter for the prepared statement.
     */
    public static String partitionFilterTerm(String partitioningColumn, int partitionSpread) {
        // Example: ("day", 3) yields day = ? AND "_dssSpread" in (0,1,2), and ("day", 0) yields
        // only day = ?.
        StringBuilder sb = new StringBuilder(quote(partitioningColumn) + " = ?");
        if (partitionSpread > 0) {
            sb.append(" AND ").append(quote(SPREAD_COLUMN)).append(" in (0");
            for (int i = 1; i < partitionSpread; i++) {
                sb.append(',');
                sb.append(Integer.toString(i));
            }
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Logger for connection opening and closing messages.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.cassandra");

    /**
     * Private constructor so the class is only used through its static members.
     */
    private CassandraUtil() {}
}
