/*
 * Runs Hive queries for a proxy and keeps track of them by generated identifier. The constructor
 * builds a Hive class loader, a loader pool and a background sweep that reaps idle queries.
 * newQuery registers a handler in a shared map, and all later calls look it up by that id; most
 * lookups go through getUpdatedHandler, which calls update() first. Access to the map is guarded
 * by the Manager's own monitor. Slow work (raw CSV export, row counting, removing expired queries)
 * runs on a shared ten-thread pool, and the lock is released between steps.
 */
package com.daltetra.hproxy.server.hive.executor;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.output.BasicCSVOutputFormatter;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.WithParams;
import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.ExecutionQuery;
import com.daltetra.hproxy.model.hive.ExecutionQueryParams;
import com.daltetra.hproxy.model.hive.ExecutionResults;
import com.daltetra.hproxy.model.hive.QueryStatus;
import com.daltetra.hproxy.model.hive.QueryStatus.HiveQueryState;
import com.daltetra.hproxy.model.hive.ResultCount;
import com.daltetra.hproxy.server.Context;
import com.daltetra.hproxy.server.utils.IdGenerator;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class Manager {
    private SeparateClassLoaderExecutor classLoaderExecutor;
    private HiveLoaderPool hiveLoaderPool;
    
    /**
     * This single scheduled thread only runs gcIdleQueries.
     */
    private ScheduledExecutorService bkgThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("HiveExecMgrBkg-%d").build());
    /**
     * These workers are shared by fetchRaw, countResults and expired-query removal, so at most ten
     * such jobs run at once; the rest wait in the queue.
     */
    private ExecutorService threads = Executors.newFixedThreadPool(10, new ThreadFactoryBuilder().setNameFormat("HiveExecMgr-%d").build());
    /**
     * This is a plain HashMap, so every read and write happens under synchronized(this). Entries
     * leave it only through removeQuery; killing a handler does not remove its entry.
     */
    private HashMap<String, IQueryHandler> queries = new HashMap<String, IQueryHandler>();
    
    private static Logger logger = Logger.getLogger(Manager.class);
    
    private Context ctx;
    public Manager(Context ctx) {
        this.ctx = ctx;

        try {
            logger.info("Create new Hive ClassLoader");
            // The same loader is handed to both the executor and the loader pool below.
            URLClassLoader hiveClassLoader = this.ctx.getClassLoaderPool().requireNew("hive", "sandbox", "hive-additional");
            classLoaderExecutor = new SeparateClassLoaderExecutor(hiveClassLoader, "HiveExecLoaderCreation");
            
            logger.info("Create new pool of hiveloaders and populate with common variants");
            hiveLoaderPool = new HiveLoaderPool(hiveClassLoader, ctx, classLoaderExecutor);
            
            // The returned loader is discarded; the calls are made only so the pool is populated
            // for both forceMR settings before the first query arrives.
            for(boolean forceMR : new boolean[]{true, false}) {
                hiveLoaderPool.getHiveLoader(new ExecutionQueryParams(forceMR));
            }
        } catch (Exception e) {
            // Any failure here aborts construction, so a Manager never exists without its pool and
            // executor.
            throw new RuntimeException("Unable to initalize Hive", e);
        }
        
        // The first sweep runs after 500 ms and then repeats every 1000 ms.
        bkgThread.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    gcIdleQueries();
                }
            }, 500, 1000, TimeUnit.MILLISECONDS);
        logger.info("Started manager");
    }
    
    /**
     * A query expires only when it is not ready, executing or fetching, and its max idle time is
     * not -1. Example: with a max idle time of 60000 ms and last use 61000 ms ago, 61000 > 60000,
     * so it expires. Ids are collected first so the map is not changed while it is being iterated.
     * Removal is queued on the pool because removeQuery kills outside the lock; a later sweep may
     * queue the same id again, and that second removeQuery returns false.
     */
    private synchronized void gcIdleQueries() {
        List<String> toBeKilled = new ArrayList<String>();
        
        long now = System.currentTimeMillis();
        for (Entry<String, IQueryHandler> q : queries.entrySet()) {
            IQueryHandler qh = q.getValue();
            // Do not kill idle handlers :)
            if (qh.getState() == HiveQueryState.READY_TO_EXECUTE) continue;
            // Or still executing queries
            if (qh.getState() == HiveQueryState.EXECUTING_QUERY) continue;
            // Or fetching results
            if (qh.isFetching()) continue;
            long maxIdleTime = qh.getMaxIdleTime();
            if (maxIdleTime == -1) continue;
            long lastUsedTime = qh.getLastUsedTime();
            
            long inactivityPeriod = now - lastUsedTime;
            if (inactivityPeriod > maxIdleTime) {
                logger.info("Query [" + q.getKey() + "] expired (" + inactivityPeriod + " ms > " + maxIdleTime + " ms)");
                toBeKilled.add(q.getKey());
            }
        }
        
        for(final String id: toBeKilled) {
            threads.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    removeQuery(id);
                    return null;
                }});
        }
    } 
    
    /**
     * Throws RuntimeException for an unknown id.
     */
    public synchronized void setMaxIdleTime(String id, long time) {
        IQueryHandler qh = getUpdatedHandler(id);
        qh.setMaxIdleTime(time);
    }
    
    /**
     * Unlike most accessors, this returns false instead of throwing for an unknown id, and it
     * skips update().
     */
    public synchronized boolean keepAlive(String id) {
        IQueryHandler qh = queries.get(id);
        if (qh != null) {
            qh.updateLastUsedTime();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The handler is put into the map before startExecution, so a failing start still leaves it
     * registered and lets the exception propagate.
     */
    public synchronized String newQuery(ExecutionQuery query) throws Exception {
        String identifier = IdGenerator.generate();
        
        logger.info("Start a query with " + query.params.toString());
        logger.info("User query is : " + query.userQuery);
        IQueryHandler handle;
        
        // The prefix check ignores case and leading whitespace.
        if (query.userQuery.trim().toUpperCase().startsWith("__DKU_SESSION_MGMT__")) { 
            logger.info("Found a hproxy management query");
            handle = handleDebugQuery(query, identifier);
        } else {
            SessionHandlerPool sessionHandlers = hiveLoaderPool.getSessionHandlers(query.params);
            // A session is taken from the pool that matches the query's params, with the query's
            // init queries passed along.
            handle = new QueryHandler(sessionHandlers.take(query.initQueries), query, identifier);
        }
        
        queries.put(identifier, handle);
        
        handle.startExecution();
        
        return identifier;
    }
    
    /**
     * The whole query is uppercased and split on whitespace: token 1 is the command and token 2
     * its argument. Example: "__dku_session_mgmt__ list_queries" gives tokens
     * [__DKU_SESSION_MGMT__, LIST_QUERIES] and lists all queries.
     */
    private IQueryHandler handleDebugQuery(ExecutionQuery query, String identifier) throws Exception {
        String[] tokens = query.userQuery.trim().toUpperCase().split("\\s+");
                
        IQueryHandler handle;
        
        if(tokens.length >=2 && "LIST_QUERIES".equalsIgnoreCase(tokens[1])) {
            handle = new DebugQueryHandler(identifier, query, getQueriesList());
        } else if (tokens.length >=2 && "LIST_SESSIONS".equalsIgnoreCase(tokens[1])) {
            handle = new DebugQueryHandler(identifier, query, hiveLoaderPool.getSessionHandlers(query.params).listHandlers());
        } else if (tokens.length >=3 && "KILL_QUERY".equalsIgnoreCase(tokens[1])) {
            // getHandler throws for an unknown id, so the exception leaves newQuery before
            // anything is registered.
            IQueryHandler queryToKill = getHandler(tokens[2]);
            queryToKill.kill();
            handle = new DebugQueryHandler(identifier, query, "query killed");
        } else if (tokens.length >=3 && "DESTROY_SESSION".equalsIgnoreCase(tokens[1])) {
            SessionHandlerPool sessionHandlers = hiveLoaderPool.getSessionHandlers(query.params);
            SessionHandler sessionToKill = sessionHandlers.getHandler(tokens[2]);
            if (sessionToKill != null) {
                sessionToKill.destroy();
                handle = new DebugQueryHandler(identifier, query, "session killed");
            } else {
                handle = new DebugQueryHandler(identifier, query, "session not found");
            }
        } else {
            // Missing arguments or unknown commands fall through to this usage reply instead of
            // failing.
            handle = new DebugQueryHandler(identifier, query, "command not understood. Use any of:", "LIST_QUERIES", "LIST_SESSIONS", "KILL_QUERY queryId", "DESTROY_SESSION sessionId");
        }  
        
        return handle;
    }
    
    /**
     * This builds one row per registered query (id, state name, formatted start time). It is only
     * called from newQuery, which already holds the lock.
     */
    private ExecutionResults getQueriesList() {
        ExecutionResults ret = new ExecutionResults();
        ret.columns.add(new ColumnSchema().withName("identifier").withType("string"));
        ret.columns.add(new ColumnSchema().withName("state").withType("string"));
        ret.columns.add(new ColumnSchema().withName("start").withType("date"));
        
        for (Entry<String, IQueryHandler> query : queries.entrySet()) {
            String start = DKUtils.isoFormatReadableByDateFormat(query.getValue().getStartTime());
            List<String> row = Lists.newArrayList();
            row.add(query.getKey());
            row.add(query.getValue().getState().name());
            row.add(start);
            ret.rows.add(row.toArray(new String[0]));
        }
        return ret;
    }
    
    /**
     * shutdown() lets tasks already running finish. The handlers are killed but stay in the map.
     */
    public synchronized void stopManager() {
        bkgThread.shutdown();
        threads.shutdown();
        classLoaderExecutor.shutdown();
        for (Entry<String, IQueryHandler> q : queries.entrySet()) {
            q.getValue().kill();
        }
        logger.info("Stopped manager");
    }
    
    /**
     * Every public accessor except keepAlive, isAlive, removeQuery and releaseQuery goes through
     * here, so those calls both validate the id and refresh the handler.
     */
    private synchronized IQueryHandler getUpdatedHandler(String id) {
        IQueryHandler handler = getHandler(id);
        handler.update();
        return handler;
    }
    
    private synchronized IQueryHandler getHandler(String id) {
        IQueryHandler handler = queries.get(id);
        if (handler == null) {
            throw new RuntimeException("Query identifier \"" + id + "\" doesn't exist");
        }
        return handler;
    }
    
    public synchronized String getLogTail(String id) {
        IQueryHandler handler = getUpdatedHandler(id);
        return handler.getLogTail();
    }
       
    public synchronized Future<ExecutionResults> fetchResult(String identifier, long offset, long limit) {
        return getUpdatedHandler(identifier).fetchResult(offset, limit);
    }

    public synchronized boolean isAlive(String id) {
        return queries.get(id) != null;
    }
        
    /**
     * This method is not synchronized, so other callers can proceed while it waits; each step
     * takes the lock again only through getUpdatedHandler. DEAD, COMPLETE and READY_TO_FETCH end
     * the loop. The remaining time is checked only between waits, so the call can overrun the
     * timeout by up to one wait.
     */
    public QueryStatus waitForCompletion(String id, long timeout) throws InterruptedException {
        long start = System.currentTimeMillis();
        IQueryHandler qh = getUpdatedHandler(id);
        HiveQueryState hqs = qh.waitForNextState(100);
        boolean timeoutElapsed = false;
        while (true) {
            if (hqs != HiveQueryState.DEAD && hqs != HiveQueryState.COMPLETE && hqs != HiveQueryState.READY_TO_FETCH) {
                long now = System.currentTimeMillis();
                long elapsed = now - start;
                long remaining = timeout - elapsed;
                // A non-positive timeout means wait without limit
                if (timeout <= 0 || remaining > 0) {                
                    qh = getUpdatedHandler(id);
                    // The handler is looked up again on each pass, so a query removed during the
                    // wait makes this throw.
                    hqs = qh.waitForNextState(1000);
                } else {
                    timeoutElapsed = true;
                    break;
                }
            } else {
                break;
            }
        }
        
        QueryStatus desc;
        synchronized(this) {
            desc = new QueryStatus();
            desc.id = id;
            desc.query = qh.getQuery();
            desc.state = qh.getState();
            desc.errorMessage = qh.getDeathReason();
            // A death reason takes precedence over the timeout message.
            if (desc.errorMessage == null && timeoutElapsed) {
                desc.errorMessage = "Timeout elapsed";
            }
            desc.idleTimeout = qh.getMaxIdleTime();
        }
        return desc;
    }
    
    public synchronized QueryStatus getStatus(String id) {
        IQueryHandler qh = getUpdatedHandler(id);
        
        QueryStatus desc = new QueryStatus();
        desc.id = id;
        desc.query = qh.getQuery();
        desc.state = qh.getState();
        desc.errorMessage = qh.getDeathReason();
        
        desc.idleTimeout = qh.getMaxIdleTime();
        
        return desc;
    }
    
    /**
     * getStatus re-enters the lock already held here and calls update() on each handler.
     */
    public synchronized List<QueryStatus> listQueries() {
        List<QueryStatus> list = new ArrayList<QueryStatus>();
        for (String id : queries.keySet()) {
            list.add(getStatus(id));
        }
        return list;
    }
    
    /**
     * The kill happens outside the lock, so a slow kill does not block other callers. Returns
     * false when the id is absent.
     */
    public boolean removeQuery(String id) {
        IQueryHandler handler = null;
        synchronized(this) {
            if (queries.get(id) != null) {
                handler = getHandler(id);
                queries.remove(id);
            }
        }
        if (handler != null) {
            handler.kill();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The handler is released but stays registered, unlike removeQuery.
     */
    public boolean releaseQuery(String id) {
        IQueryHandler handler = null;
        synchronized(this) {
            if (queries.get(id) != null) {
                handler = getHandler(id);
            }
        }
        if (handler != null) {
            handler.release();
            return true;
        } else {
            return false;
        }

    }
    
    public synchronized boolean isFetchable(String id) {
        IQueryHandler qh = getUpdatedHandler(id);
        return qh.getState() == HiveQueryState.READY_TO_FETCH;
    }
    
    /**
     * The lock is held only while the task is submitted; inside the task each lookup takes it
     * again. The task fails unless the query is READY_TO_FETCH. Pages of 5000 rows are read from
     * offset 0 until an empty page comes back. The Future yields the total number of rows written.
     * The stream is flushed but not closed.
     */
    public synchronized Future<Long> fetchRaw(final String id, final OutputStream stream) {
       return threads.submit(new Callable<Long>() {
           public Long call() throws Exception {
               IQueryHandler handler = getHandler(id);
               if(handler.getState() != HiveQueryState.READY_TO_FETCH) {
                   throw new RuntimeException("Results cannot be fetched");
               }
               
               // CSV formatting
               List<Column> cols = new ArrayList<Column>();
               StreamColumnFactory factory = new StreamColumnFactory();
               Map<String, String> params = new HashMap<String,String>();
               params.put("separator", ",");
               params.put("parseHeaderRow", "false");
               
               BasicCSVOutputFormatter csv = new BasicCSVOutputFormatter(new WithParams(params, ""));
                   
               long currentPosition = 0;
               long chunkSize = 5000;
               BufferedOutputStream buffered = new BufferedOutputStream(stream);
               // The writer has no explicit charset, so it uses the platform default.
               OutputStreamWriter writer = new OutputStreamWriter(buffered);
               boolean initialized = false;
               while(true) {
                   // The handler is looked up on every page, so removing the query mid-export
                   // makes the task fail.
                   handler = getUpdatedHandler(id);
                   ExecutionResults res = handler.fetchResult(currentPosition, chunkSize).get();
                   if (res.rows.size() == 0) {
                       break;
                   }
                   
                   // Columns c0..cN are made from the first non-empty page, and the header is
                   // written once. An empty result writes nothing and returns 0.
                   if (!initialized) {
                       for(int i=0; i<res.columns.size(); i++) {
                           cols.add(factory.column("c" + i));
                       }
                       csv.header(factory, writer);
                       initialized = true;
                   }
                   
                   for(String[] row : res.rows) {
                       StreamRow srow = new StreamRow();
                       for(int i=0; i<row.length; i++) {
                           // A row shorter than the column list leaves its trailing columns unset.
                           srow.put(cols.get(i), row[i]);
                       }
                       csv.format(srow, factory, writer);
                   }
                   
                   // The offset advances by the number of rows returned rather than by chunkSize,
                   // so short pages are read correctly.
                   currentPosition += res.rows.size();
                   
                   // Allow kills
                   Thread.yield();
               }
               
               
               writer.flush();
               
               return currentPosition;
               
           }
       });
    }

    /**
     * The requested limit is clamped to maxAllowed, and any request at or above it is logged as
     * counting all rows. Counting starts at the handler's lower bound and grows the probe by
     * 100000 per pass, capped at limit+1 so that exceeding the limit can be detected. Example:
     * limit 250000 and lower bound 0 give probes 0, 100000, 200000, 250001. maxAllowed is 200001
     * below Long.MAX_VALUE, so limit+1 plus one chunk cannot overflow.
     */
    public synchronized Future<ResultCount> countResults(final String id, final long requestedLimit) {
        
        final long chunckSize = 100000;
        final long maxAllowed = 9223372036854575806L;
        final long limit = Math.min(maxAllowed, requestedLimit);
            
       return threads.submit(new Callable<ResultCount>() {
           public ResultCount call() throws Exception {
               IQueryHandler qh = getHandler(id);
               if (maxAllowed <=requestedLimit) {
                   qh.injectLogMessage("Counting all rows..." + "\n");
               } else {
                   qh.injectLogMessage("Counting rows (max " + limit + ")..." + "\n");   
               }
               // The lower bound is awaited on the worker thread, not while holding the Manager
               // lock.
               long currentLimit = qh.getLowerBoundOnCount().get();
               logger.info("[" + qh.getIdentifier() + "] Lower bound on result count : " + currentLimit);
               while(true) {
                   qh = getHandler(id);
                   ResultCount rc = qh.countResults(currentLimit).get();
                   // When more rows than the limit exist, the result is capped at the limit and
                   // marked as having more.
                   if (rc.count > limit) {
                       qh.injectLogMessage("Found more than " + limit + " rows " + "\n");
                       return new ResultCount(limit, true);
                   } else if (rc.hasMore == false) {
                       qh.injectLogMessage("Found " + rc.count + " rows " + "\n");
                       return rc;
                   } else {
                       currentLimit = Math.min(currentLimit + chunckSize, limit+1);
                   }
                   // Allow kills
                   Thread.yield();
               }

           }
       });
    }

}
