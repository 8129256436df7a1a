/*
 * Runs a Hive query inside a session and pages its results. executeQuery first runs the init
 * queries, then the user query, each through a command processor chosen by its first token. For
 * queries handled by the Driver it records the result schema together with either a fetch task
 * (from the plan or, when there is no plan, read reflectively from the driver) or a fully drained
 * explain plan. Results are then served by a pool of at most five fetchers, matched by their
 * current row position. runUserQuery and kill share the driverDestroyed flag under this object's
 * lock, so the driver is destroyed at most once. initialize must precede executeQuery, which must
 * precede fetching or counting.
 */
package com.daltetra.hproxy.sandbox.hive.executor;

import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.ExecutionQuery;
import com.daltetra.hproxy.model.hive.ExecutionResults;
import com.daltetra.hproxy.model.hive.ResultCount;
import com.daltetra.hproxy.sandbox.hive.common.HiveColumnsUnprefixer;
import com.daltetra.hproxy.sandbox.hive.common.HiveSession;
import com.daltetra.hproxy.sandbox.hive.common.HiveSessionImpl;
import com.daltetra.hproxy.sandbox.hive.common.ReflectedHiveCallCache;
import com.daltetra.hproxy.server.hive.executor.IHiveExecutorImpl;
import com.daltetra.hproxy.server.hive.executor.IHiveSession;
import com.daltetra.hproxy.server.hive.executor.WrappedHiveException;
import com.daltetra.hproxy.utils.HiveUtils;
import com.daltetra.hproxy.utils.Reflector;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Schema;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.exec.ExplainTask;
import org.apache.hadoop.hive.ql.exec.FetchTask;
import org.apache.hadoop.hive.ql.processors.CommandProcessor;
import org.apache.hadoop.hive.ql.processors.CommandProcessorFactory;
import org.apache.hadoop.hive.ql.processors.CommandProcessorResponse;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.log4j.Logger;

public class HiveExecutorImpl implements IHiveExecutorImpl {
    private static Logger logger = Logger.getLogger(HiveExecutorImpl.class);

    private Driver driver;
    /**
     * Set only when the driver has no plan; getFetchTask returns it in preference to the plan's
     * fetch task.
     */
    FetchTask fetchTaskFromDriver;


    private ExecutionQuery query;

    /**
     * Pool cap: once adding a new fetcher takes the pool above this size, findAppropriateFetcher
     * evicts one fetcher.
     */
    private static final int fetcherLimit = 5;
    /**
     * Ordered by recency: reused fetchers are moved to the end, so index 0 holds the least
     * recently used or created fetcher.
     */
    private List<IResultFetcher> fetchers = new ArrayList<IResultFetcher>();

    /**
     * Stays null when the user query yields nothing fetchable, in which case getSchema returns
     * null.
     */
    private Schema schema;

    private LazySimpleSerDe serde;

    private HiveSession session;

    /**
     * Read and flipped only inside synchronized(this) blocks, in runUserQuery's finally and in
     * kill, so driver.destroy() runs at most once even when kill arrives from another thread.
     */
    private volatile boolean driverDestroyed = false;

    /**
     * When non-null, every new fetcher serves these lines instead of being a ResultFetcher bound
     * to the driver.
     */
    private ArrayList<String> explainPlan;

    private ReflectedHiveCallCache reflect;

    public HiveExecutorImpl() {
    }

    @Override
    public void initialize(IHiveSession session, ExecutionQuery query) {
        reflect = new ReflectedHiveCallCache(this.getClass().getClassLoader());

        logger.info("Initialization:");
        for (String q : query.initQueries) {
            logger.info("Init query = " + q);
        }
        logger.info("User query = " + query.userQuery);
        this.query = query;
        // Precondition: the session must be a HiveSessionImpl, or this cast throws
        // ClassCastException.
        this.session = ((HiveSessionImpl) session).getSession();
    }

    private void runInitQueries() throws WrappedHiveException {
        injectLogMessage("======= Initialization =======\n");

        logger.info("Run initialization queries... ");
        // Init queries run in order; the first failure throws and the remaining ones are not run.
        for (String cmd : query.initQueries) {
            // Reset state
            session.getSessionState().setCommandType(null);

            cmd = HiveUtils.removeTrailingSemicolons(cmd);
            cmd = reflect.createVariableSubstitution().substitute(session.getConf(), cmd);
            logger.info("Exec init query : " + cmd);
            String cmd_trimmed = cmd.trim();
            String[] tokens = cmd_trimmed.split("\\s+");
            // For "set x=1", tokens[0] is "set" and cmd1 is "x=1". The first token picks the
            // processor, which then gets only the remainder, while a Driver receives the whole
            // command.
            String cmd1 = cmd_trimmed.substring(tokens[0].length()).trim();

            CommandProcessor p;
            int res = -1;
            try {
                p = CommandProcessorFactory.get(tokens[0]);
            } catch (SQLException t) {
                logger.warn("Caught hive error (exception) : ", t);
                throw new WrappedHiveException(t.getMessage(), t);
            }

            try {
                // The Driver is closed and destroyed in finally even when run throws, so it does
                // not outlive this one command.
                if (p instanceof Driver) {
                    Driver d = (Driver) p;
                    try {
                        res = p.run(cmd).getResponseCode();
                    } finally {
                        d.close();
                        d.destroy();
                    }
                } else {
                    res = p.run(cmd1).getResponseCode();
                }
            } catch (Exception t) {
                logger.warn("Caught hive error (exception) : ", t);
                throw new WrappedHiveException(t.getMessage(), t);
            }

            // A nonzero code carries no message of its own, so the error text is read from the
            // session's error stream.
            if (res != 0) {
                String err = session.getErrorStreamAsString();
                logger.info("Caught hive error (output) : " + err);
                throw new WrappedHiveException(err, null);
            }
        }
    }

    private boolean runUserQuery() throws WrappedHiveException {
        injectLogMessage("======= Query execution =======\n");

        logger.info("Run user query");

        // Reset QueryState
        session.getSessionState().setCommandType(null);

        // A new driver is created for each run and kept in a field; getDriver, getFetchTask and
        // kill all use it. Resetting schema keeps a result from an earlier run from leaking into
        // this one.
        driver = session.newDriver();
        schema = null;

        boolean canBeFetched = false;
        CommandProcessorResponse response;
        try {
            String cmd = query.userQuery;
            cmd = HiveUtils.removeTrailingSemicolons(cmd);
            cmd = reflect.createVariableSubstitution().substitute(session.getConf(), cmd);

            String cmd_trimmed = cmd.trim();

            String[] tokens = cmd_trimmed.split("\\s+");
            String cmd1 = cmd_trimmed.substring(tokens[0].length()).trim();

            // The factory result only decides the route: Driver-type commands run on the session
            // driver created above, not on p.
            CommandProcessor p = CommandProcessorFactory.get(tokens[0]);

            if (p instanceof Driver) {
                response = driver.run(cmd);
                QueryPlan plan = driver.getPlan();
                // Plan path: a fetch task means a regular result set read through the serde, while
                // a single ExplainTask root means the explain output is drained into explainPlan.
                if (plan != null) {
                    FetchTask ft = plan.getFetchTask();
                    if (ft != null) {
                        canBeFetched = true;
                        schema = driver.getSchema();
                        getSerde();
                    } else if (plan.getRootTasks().size() == 1 && plan.getRootTasks().get(0) instanceof ExplainTask) {
                        explainPlan = new ArrayList<>();
                        while (reflectedGetResultsFromDriver(explainPlan));
                        // Fetchable only if at least one line was collected; an empty explain
                        // output leaves schema null.
                        if (explainPlan.size() > 0) {
                            canBeFetched = true;
                            schema = driver.getSchema();
                        }
                    }
                } else {
                    // Without a plan, the fallbacks are tried in order: the driver's fetchTask
                    // field, then a displayed explain plan containing TOK_EXPLAIN, then the
                    // Context's getExplain flag.
                    logger.info("No query plan in driver after run, Hive probably (partially) >=2.0");
                    try {
                        fetchTaskFromDriver = (FetchTask) new Reflector().getAttribute(driver, "fetchTask");
                        if (fetchTaskFromDriver != null) {
                            canBeFetched = true;
                            schema = driver.getSchema();
                            getSerde();
                        }
                    } catch (Exception ex) {
                        logger.info("No query plan and no fetch task");
                    }
                    if (fetchTaskFromDriver == null) {
                        Reflector reflect = new Reflector();
                        try {
                            Object queryDisplay = reflect.call(driver, "getQueryDisplay");
                            if (queryDisplay != null) {
                                String explainPlanStr = (String) reflect.call(queryDisplay, "getExplainPlan");
                                if (StringUtils.isNotBlank(explainPlanStr)) {
                                    logger.info("Found an explain plan : " + explainPlanStr);
                                    boolean hasTokExplain = false;
                                    // A line equal to TOK_EXPLAIN in the displayed plan marks the
                                    // user query itself as an EXPLAIN statement.
                                    for (String line : explainPlanStr.split("\n")) {
                                        if (line.trim().equals("TOK_EXPLAIN")) {
                                            hasTokExplain = true;
                                        }
                                    }

                                    if (hasTokExplain) {
                                        logger.info("Query itself is an explain plan");
                                        explainPlan = Lists.newArrayList();
                                        while (reflectedGetResultsFromDriver(explainPlan));
                                        canBeFetched = true;
                                        schema = driver.getSchema();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            logger.info("No query plan, no fetch task and no explain plan");
                        }
                        // A schema that is still null means neither the fetch-task nor the
                        // displayed-plan fallback succeeded.
                        if (schema == null) {
                            try {
                                Object ctx = reflect.getAttribute(driver, "ctx");
                                if (ctx != null) {
                                    if ((boolean) reflect.call(ctx, "getExplain")) {
                                        explainPlan = Lists.newArrayList();
                                        while (driver.getResults(explainPlan));
                                        canBeFetched = true;
                                        schema = driver.getSchema();
                                    }
                                }
                            } catch (Exception ex) {
                                logger.info("No query plan, no fetch task, no explain plan, even in the Context");
                            }
                        }
                    }
                }
            } else {
                // Non-Driver commands get only the text after the first token and leave
                // canBeFetched false.
                response = p.run(cmd1);
            }
        } catch (Exception e) {
            // Any exception is wrapped, with the session's error output appended to the message
            // after " / ".
            String outputErr = session.getErrorStreamAsString();
            logger.info("Caught Hive error (exception caught). Stderr says : " + outputErr, e);
            throw new WrappedHiveException(e.getMessage() + " / " + outputErr, e);
        } finally {
            // If the job was killed, the driver has already been destroyed when
            // we get here and driver.destroy() raises an exception
            synchronized (this) {
                if (!driverDestroyed) {
                    logger.info("Destroy Hive driver (should close ZooKeeper connection)");
                    driverDestroyed = true;
                    driver.destroy();
                }
            }
        }

        // Checked only after the finally block has destroyed the driver, so a failed response
        // still releases it.
        if (response.getResponseCode() != 0) {
            logger.info("Caught Hive error (bad response code). Error message : " + response.getErrorMessage(), null);
            throw new WrappedHiveException(response.getErrorMessage(), null);
        }

        return canBeFetched;
    }

    /**
     * Invokes driver.getResults(res) reflectively using this class's loader and returns its
     * boolean. Reflection errors are logged and turned into false rather than thrown, so callers'
     * drain loops always terminate.
     */
    private boolean reflectedGetResultsFromDriver(ArrayList<String> res) {
        Reflector r = new Reflector(this.getClass().getClassLoader());
        try {
            return (Boolean) r.call(driver, "getResults", res);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            logger.error("Could not getResults() from the driver, incompatible Hive version? " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the LazySimpleSerDe lazily, only once, from comma-joined column names and types. For
     * example, columns (id int, name string) give columns="id,name" and
     * columns.types="int,string". An empty or null field list leaves both properties unset, and
     * any failure is wrapped in WrappedHiveException.
     */
    Object getSerde() {
        if (serde == null) {
            try {
                List<FieldSchema> fieldSchemas = schema.getFieldSchemas();
                List<String> columnNames = new ArrayList<String>();
                List<String> columnTypes = new ArrayList<String>();
                StringBuilder namesSb = new StringBuilder();
                StringBuilder typesSb = new StringBuilder();

                if (fieldSchemas != null && !fieldSchemas.isEmpty()) {
                    for (int pos = 0; pos < fieldSchemas.size(); pos++) {
                        if (pos != 0) {
                            namesSb.append(",");
                            typesSb.append(",");
                        }
                        columnNames.add(fieldSchemas.get(pos).getName());
                        columnTypes.add(fieldSchemas.get(pos).getType());
                        namesSb.append(fieldSchemas.get(pos).getName());
                        typesSb.append(fieldSchemas.get(pos).getType());
                    }
                }

                String names = namesSb.toString();
                String types = typesSb.toString();

                serde = new LazySimpleSerDe();
                Properties props = new Properties();
                if (names.length() > 0) {
                    props.setProperty("columns", names);
                }
                if (types.length() > 0) {
                    props.setProperty("columns.types", types);
                }
                serde.initialize(new HiveConf(), props);
            } catch (Exception e) {
                throw new WrappedHiveException(e.getMessage(), e);
            }
        }
        return serde;
    }

    @Override
    public boolean executeQuery() {
        runInitQueries();

        return runUserQuery();
    }

    @Override
    public String getLogOutput() {
        // Do not return any log output, totally disabled
        return null;
    }

    @Override
    public void kill() {
        logger.info("Close fetchers");
        for (IResultFetcher fetcher : fetchers) {
            fetcher.close();
        }
        fetchers.clear();

        logger.info("Kill running jobs");
        if (session != null) {
            // Kill MR jobs
            session.killMRJobs();
            session.triggerInterruptions();
        }

        logger.info("Close Hive driver");
        if (driver != null) {
            driver.close();
            synchronized (this) {
                if (!driverDestroyed) {
                    driverDestroyed = true;
                    logger.info("Destroy Hive driver (should close ZooKeeper connection)");
                    driver.destroy();
                }
            }
        }
    }

    @Override
    public void release() {
    }

    /**
     * Eviction picks the first pair of fetchers at the same row position and closes the earlier
     * one, since either can serve that offset. For example, positions [0,100,100,200,300,400]
     * evict the fetcher at list index 1. Because the newest fetcher sits last it can only be the
     * later of a pair, so it is never the one evicted.
     */
    private void killOneFetcher() {
        if (fetchers.size() == 0) {
            return;
        }
        for (int i = 0; i < fetchers.size(); i++) {
            for (int j = 0; j < fetchers.size(); j++) {
                if (i < j) {
                    IResultFetcher f1 = fetchers.get(i);
                    IResultFetcher f2 = fetchers.get(j);
                    if (f1.getCurrentRowIndex() == f2.getCurrentRowIndex()) {
                        f1.close();
                        fetchers.remove(f1);
                        return;
                    }
                }
            }
        }
        // With no duplicate positions, the head of the list, the least recently used fetcher, is
        // evicted.
        fetchers.remove(0).close();
    }

    /**
     * Matching is exact on the current row index: a fetcher that served rows 0-99 and sits at 100
     * is reused for offset 100. Offset 50 instead creates a new fetcher and skips it ahead 50
     * rows.
     */
    private IResultFetcher findAppropriateFetcher(long offset) {
        logger.info("Find a fetcher at offset=" + offset);
        IResultFetcher out = null;
        for (IResultFetcher rf : fetchers) {
            if (rf.getCurrentRowIndex() == offset) {
                out = rf;
                break;
            }
        }

        if (out == null) {
            logger.info("No appropriate fetcher found, create a new one");
            if (explainPlan != null) {
                out = new ExplainPlanResultFetcher(explainPlan);
            } else {
                out = new ResultFetcher(this);
            }
            out.skip(offset);
            fetchers.add(out);

            // The new fetcher is added before the cap check, so the pool briefly holds six
            // fetchers, and one older fetcher is removed to bring it back to five.
            if (fetchers.size() > fetcherLimit) {
                logger.info("Removed one fetcher from pool");
                killOneFetcher();
            }
        } else {
            // Moving the reused fetcher to the end marks it most recently used, which protects it
            // from fallback eviction at index 0.
            fetchers.remove(out);
            fetchers.add(out);
        }

        logger.info("Fetcher pool size = " + fetchers.size());

        return out;
    }

    @Override
    public ExecutionResults fetchResults(long offset, long limit) {
        IResultFetcher fetcher;
        fetcher = findAppropriateFetcher(offset);
        return fetcher.fetch(limit);
    }

    @Override
    public ResultCount countResults(long limit) {
        IResultFetcher mostAdvancedFetcher = getMostAdvancedFetcher();

        long mostAdvancedPosition = mostAdvancedFetcher.getCurrentRowIndex();
        if (mostAdvancedPosition > limit) {
            return new ResultCount(limit, true);
        } else { // 1st case : mostAdvancedPosition = limit, going through the
            // condition will be more or less instantaneous
            // 2nd case : mostAdvancedPosition < limit, we must skip rows
            long remaining = limit - mostAdvancedPosition;
            mostAdvancedFetcher.skip(remaining + 1);

            mostAdvancedPosition = mostAdvancedFetcher.getCurrentRowIndex();
            if (mostAdvancedPosition > limit) {
                return new ResultCount(limit, true);
            } else {
                return new ResultCount(mostAdvancedPosition);
            }
        }
    }

    /**
     * Creates a fetcher only when the pool is empty. The starting value of -1 guarantees a fetcher
     * is chosen, and on ties the earliest in the list wins.
     */
    private IResultFetcher getMostAdvancedFetcher() {
        if (fetchers.size() == 0) {
            logger.info("No appropriate fetcher found, create a new one");
            IResultFetcher fetcher;
            if (explainPlan != null) {
                fetcher = new ExplainPlanResultFetcher(explainPlan);
            } else {
                fetcher = new ResultFetcher(this);
            }
            fetchers.add(fetcher);
            logger.info("Fetcher pool size = " + fetchers.size());
        }

        long mostAdvancedPosition = -1;
        IResultFetcher mostAdvancedFetcher = null;
        for (IResultFetcher fetcher : fetchers) {
            long pos = fetcher.getCurrentRowIndex();
            if (pos > mostAdvancedPosition) {
                mostAdvancedPosition = pos;
                mostAdvancedFetcher = fetcher;
            }
        }

        return mostAdvancedFetcher;
    }

    @Override
    public long getMostAdvancedFetcherPosition() {
        return getMostAdvancedFetcher().getCurrentRowIndex();
    }

    @Override
    public List<ColumnSchema> getSchema() {
        if (schema != null) {
            List<ColumnSchema> outSchema = new ArrayList<ColumnSchema>();
            for (FieldSchema col : schema.getFieldSchemas()) {
                ColumnSchema cs = new ColumnSchema();
                cs.name = col.getName();
                cs.type = col.getType();
                cs.comment = col.getComment();
                outSchema.add(cs);
            }
            // Column names are copied from the Hive schema before unprefixing, so the stored
            // schema itself is left unchanged.
            HiveColumnsUnprefixer.unprefix(outSchema);
            return outSchema;
        }
        return null;
    }

    Driver getDriver() {
        return driver;
    }

    /**
     * Package-level accessors used by fetcher code in this package. Without a reflected fetch
     * task, this relies on the driver having a plan.
     */
    FetchTask getFetchTask() {
        if (fetchTaskFromDriver != null) {
            return fetchTaskFromDriver;
        }
        return driver.getPlan().getFetchTask();
    }

    HiveConf getConf() {
        return session.getConf();
    }

    @Override
    public String getLogTail() {
        // Returns an empty string rather than null before initialize has set the session.
        if (session != null) {
            return session.getLogTail();
        }
        return "";
    }

    @Override
    public void injectLogMessage(String msg) {
        // Failing to write to the log stream is only logged and never interrupts query execution.
        try {
            session.injectLogMessage(msg);
        } catch (IOException e) {
            logger.error("Unable to inject message into Hive log stream", e);
        }
    }
}
