/*
 * Subscribes to one table of a kdb+ tick service and turns each received update message into rows.
 * init must run first: it looks up the connection named in the params and builds the `c` instance
 * from its host and port, with credentials when a user is set. It then reads `.u.d` as the current
 * date and sends `.u.sub` with the table name and the symbols. Each next call takes one message
 * and converts every `c.Flip` in it into rows with extra day, computed_date and table name
 * columns; end-of-day messages move the date forward one day. close sets a flag, interrupts the
 * thread that ran init and closes the `c` instance, so that a SocketException seen in next
 * afterwards is ignored.
 */
package com.daltetra.dip.streaming.endpoints.kdbplustick;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.KDBPlusConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.SocketException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.kx.c;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class KDBPlusTickSimplePuller implements StreamingEndpointSimplePuller {
    /**
     * Filled by the autowire call in the constructor, not by normal construction, and needed by
     * init.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    
    private final KDBPlusTickStreamingEndpointParams params;
    private final AuthCtx authCtx;

    public KDBPlusTickSimplePuller(AuthCtx authCtx, KDBPlusTickStreamingEndpointParams params) {
        this.authCtx = authCtx;
        this.params = params;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * The next three fields are set by init; next reads all of them and advances currentDate.
     */
    private Thread runningThread = null;
    private c currentConn = null;
    private LocalDate currentDate = null;
    
    /**
     * Written by close and read in next after a SocketException, which may be on another thread,
     * so it must stay volatile.
     */
    private volatile boolean interrupted;

    @Override
    public void close() throws Exception {
        logger.info("Interrupt requested");
        interrupted = true;
        // runningThread is the thread that called init; it is still null if close runs before
        // init.
        if (runningThread != null) {
            logger.info("Interrupting the thread");
            runningThread.interrupt();
        }
        if (currentConn != null) {
            logger.info("Force-closing the connection");
            try {
                currentConn.close();
            } catch (IOException e) {
                logger.warn("Failed to close");
            }
        }
    }

    private ColumnFactory cf;
    private RowFactory rf;
    
    @Override
    public void init(ColumnFactory cf, RowFactory rf, Schema readSchema, JsonElement previousState) throws Exception {
        this.cf = cf;
        this.rf = rf;
        // Recorded so that close can interrupt the thread that owns this puller.
        runningThread = Thread.currentThread();
        KDBPlusConnection conn = (KDBPlusConnection) connectionsDAO.getConnection(authCtx, params.connection);
        
        // Credentials are passed as one string, user then colon then password: user "u" with
        // password "p" gives "u:p".
        if (StringUtils.isNotBlank(conn.params.user)) {
            currentConn = new c(conn.params.host, conn.params.port, conn.params.user + ":" + conn.params.password);
        } else {
            currentConn = new c(conn.params.host, conn.params.port);
        }
        Object symbols = null;
        logger.info("Symbols param: " + params.symbols);
        // A JSON list such as ["A","B"] becomes a String[] of two symbols; text that fails to
        // parse, such as A, is passed as the plain string; a blank value sends the empty string.
        if (StringUtils.isNotBlank(params.symbols)) {
            try {
                JSON.StringList sl = JSON.parse(params.symbols, JSON.StringList.class);
                symbols = sl.toArray(new String[]{});
            } catch (Exception e) {
                symbols = params.symbols;
            }
        } else {
            symbols = "";
        }
        
        logger.info("Subscribing to symbols: " + symbols + " on table " + params.tableName);

        Date ret;
        // The reply is cast to java.sql.Date, so any other reply type fails init with a
        // ClassCastException; this date labels the rows and anchors Timespan times.
        ret = (Date) currentConn.k(".u.d");
        currentDate = new LocalDate(ret);
        logger.info("currentDate is " + currentDate);
        currentConn.ks(".u.sub", params.tableName, symbols);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.endpoints.kdbplustick.puller");

    private static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").withZone(DateTimeZone.getDefault());

    @Override
    public RowsPulled next() throws Exception {
        // Local copy of the field, which close may use at the same time.
        c kdbConnection = currentConn;
        Object[] data = null;
        RowsPulled pulled = new RowsPulled();
        pulled.rows = Lists.newArrayList();
        try {
            // Element 0 of the reply is taken as the message type; it is logged below and returned
            // as state.
            data = (Object[]) kdbConnection.k();
        } catch (SocketException e) {
            // When close caused the failure, an empty result with a null state is returned; any
            // other socket failure is rethrown.
            if (interrupted) {
                logger.warn("socket exception but thread is interrupted, ignoring", e);
                return pulled;
            } else {
                throw e;
            }
        }

        logger.info("Received data, message type: " + data[0]);
        if ("upd".equals(data[0])) {
            // Two args, first is table name, second is flip
            String tableName = null;
            Column tableNameCD = null;
            // For "upd", element 1 is the table name, written to every row in a kdb_table_name
            // column.
            if (data.length >= 2 && data[1] != null) {
                tableName = data[1].toString();
                tableNameCD = cf.column("kdb_table_name");
            }

            // Every element is checked, so each Flip in the message adds its rows to the same
            // result.
            for (int dataIdx = 0; dataIdx < data.length; dataIdx++) {
                if (data[dataIdx] instanceof c.Flip) {
                    logger.info("Received a flip");
                    c.Flip flip = (c.Flip) data[dataIdx];

                    int timeColumnIndex = -1;
                    
                    List<Column> columns = new ArrayList<Column>();
                    // Columns are built once per Flip in the order of flip.x, so index i matches
                    // flip.y[i]; if several columns are named "time", the last one is used.
                    for (int i = 0; i < flip.x.length; i++) {
                        columns.add(cf.column(flip.x[i]));
                        if ("time".equals(flip.x[i])) {
                            timeColumnIndex = i;
                        }
                    }

                    // The row count is taken from the first column of the Flip.
                    for (int rowIdx = 0; rowIdx < (int) c.n(flip.y[0]); rowIdx++) {
                        Row row = rf.row();
                        if (tableName != null) {
                            row.put(tableNameCD, tableName);
                        }
                        // Month and day are zero-padded to two digits, giving year-month-day text.
                        row.put(cf.column("day"), String.format("%02d-%02d-%02d", currentDate.getYear(), currentDate.getMonthOfYear(), currentDate.getDayOfMonth()));
                        
                        if (timeColumnIndex >= 0) {
                            Object t = c.at(flip.y[timeColumnIndex], rowIdx);
                            try {
                                // A Timestamp is printed from its epoch milliseconds; a Timespan
                                // counts from midnight of currentDate in the default zone; any
                                // other type leaves computed_date unset.
                                if (t instanceof Timestamp) {
                                    Timestamp ts = (Timestamp) t;
                                    row.put(cf.column("computed_date"), dtf.print(ts.getTime()));
                                } else if (t instanceof c.Timespan) {
                                    c.Timespan span = (c.Timespan) t;
                                    DateTime lt = currentDate.toDateTimeAtStartOfDay();
                                    // span.j is divided by 1,000,000 to give milliseconds:
                                    // 34,200,000,000,000 becomes 34,200,000 ms, which is
                                    // 09:30:00.000.
                                    lt = lt.millisOfDay().setCopy((int) (span.j / (long) 1000000));
                                    row.put(cf.column("computed_date"), dtf.print(lt));
                                }
                            } catch (Exception e) {
                                logger.warn("Could not process time", e);
                            }
                        } else {
                            logger.warn("no time column");
                        }

                        for (int colIdx = 0; colIdx < flip.x.length; colIdx++) {
                            Object val = c.at(flip.y[colIdx], rowIdx);
                            // Null values are left out of the row; all others are stored as their
                            // toString text.
                            if (val != null) {
                                row.put(columns.get(colIdx), val.toString());
                            }
                        }
                        pulled.rows.add(row);
                    }
                }
            }
        } else if ("endofday".equals(data[0]) || ".u.end".equals(data[0])) {
            logger.info("Received EOD");
            currentDate = currentDate.plusDays(1);
        }
        // The state is the message type as JSON, for example "upd"; ack stays null, so the caller
        // has nothing to run.
        pulled.state = JSON.toJsonElement(data[0]);
        pulled.ack = null;
        return pulled;
    }

    @Override
    public void setLimit(JsonElement limit) {
    }

}
