/*
 * Reads the rows of a Hive query that has already run, in batches, and either discards them (skip)
 * or decodes them into string rows (fetch), counting every row consumed. The constructor builds a
 * separate FetchTask from the executor's fetch work. skip and fetch drive that task pass by pass:
 * before each pass they cap it with setMaxRows and zero the counter of every LimitOperator in its
 * operator tree. fetch parses each raw row with the executor's serde and renders every field as a
 * string. All public methods are synchronized on the instance, so passes and the row counter never
 * interleave, and close releases the task's fetch state.
 */
package com.daltetra.hproxy.sandbox.hive.executor;

import com.daltetra.hproxy.model.hive.ExecutionResults;
import com.daltetra.hproxy.sandbox.hive.SerdeAccessUtils;
import com.daltetra.hproxy.server.hive.executor.WrappedHiveException;
import com.daltetra.hproxy.server.utils.FakeArrayList;
import com.daltetra.hproxy.utils.ExceptionThrower;
import com.daltetra.hproxy.utils.Reflector;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.exec.FetchOperator;
import org.apache.hadoop.hive.ql.exec.FetchTask;
import org.apache.hadoop.hive.ql.exec.LimitOperator;
import org.apache.hadoop.hive.ql.exec.Operator;
import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.exec.TaskFactory;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.plan.FetchWork;
import org.apache.hadoop.hive.ql.plan.OperatorDesc;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.BytesWritable;
import org.apache.log4j.Logger;

public class ResultFetcher implements IResultFetcher {
    /**
     * These are the row caps for one pass: fetch asks for at most 5000 rows and skip for at most
     * 30000. A larger request is split into full passes plus one remainder pass.
     */
    private final static long fetchPackSize = 5000;
    private final static long skipPackSize = 30000;

    /**
     * This task is built in the constructor, and every pass of skip and fetch reads from it, going
     * on from where the previous pass stopped.
     */
    private FetchTask fetchTask;
    private Object serde;
    private SerdeAccessUtils serdeAccessUtils;
    private Driver driver;
    /**
     * Counts the rows consumed so far by skip and fetch together, which makes it the zero-based
     * index of the next row; fetch reports it as firstRowOffset before advancing it.
     */
    private int lastReturnedRowIndex = 0;
    private HiveConf hiveConf;
    private HiveExecutorImpl executor;

    private static Logger logger = Logger.getLogger(ResultFetcher.class);

    /*
     * Builds a fresh FetchTask from the executor's fetch work and initializes it against the driver's plan.
     */
    public ResultFetcher(HiveExecutorImpl executor) {
        logger.info("Create a new fetcher");
        this.executor = executor;
        this.serde = executor.getSerde();
        this.driver = executor.getDriver();
        this.hiveConf = executor.getConf();
        FetchWork work = (FetchWork) executor.getFetchTask().getWork();
        // The new task gets no parent tasks, and it must be initialized against the driver's plan
        // before its first fetch.
        this.fetchTask = (FetchTask) TaskFactory.get(work, hiveConf, new Task[0]);
        this.fetchTask.initialize(hiveConf, driver.getPlan(), null);
    }

    @Override
    public synchronized int getCurrentRowIndex() {
        return lastReturnedRowIndex;
    }

    /**
     * Reaches the operator tree through the private fetch field of the FetchTask and the private
     * operator field of its FetchOperator. A reflection failure is only logged, and the pass then
     * runs with the counters as they stand.
     */
    private void resetLimit() {
        try {
        	Reflector reflector = new Reflector(getClass().getClassLoader());
            FetchOperator fetchOperator = (FetchOperator) reflector.getAttribute(fetchTask, "fetch");
            Operator<? extends OperatorDesc> operator = (Operator<? extends OperatorDesc>) reflector.getAttribute(fetchOperator, "operator");
            resetLimit(operator, 1);
        } catch (Exception e) {
            logger.error("Error while trying to find LimitOperator");
        }
    }

    /**
     * Walks the operator tree depth first and sets currCount of every LimitOperator to 0, so rows
     * counted in earlier passes do not count against the limit in the next pass.
     */
    private void resetLimit(Operator<? extends OperatorDesc> op, int indent) {
        if (op instanceof LimitOperator) {
            try {
                Field f = op.getClass().getDeclaredField("currCount");
                f.setAccessible(true);
                int beforeValue = (Integer) f.get(op);
                f.set(op, 0);
                int newValue = (Integer) f.get(op);
                if (beforeValue != newValue) {
                    logger.debug("Reset internal LimitOperator (" + beforeValue + " => " + newValue + ")");
                }
            } catch (Exception e) {
                logger.error("Unable to reset LimitOperator", e);
            }
       }
       List<Operator<? extends OperatorDesc>> children = (List<Operator<? extends OperatorDesc>>)op.getChildOperators();
       // A null child list ends the recursion at that operator.
       if (children != null) {
           for (Operator<? extends OperatorDesc> child: children) {
               resetLimit(child, indent + 1);
           }
       }
    }

    /*
     * Rows are fetched into a FakeArrayList without being kept, and the LimitOperator counters are reset
     * before each pass.
     */
    @Override
    public synchronized void skip(long n) {
        // Skipping zero rows touches neither the task nor the row index.
        if (n == 0) {
            return;
        }
        logger.info("Try to skip up to " + n + " rows starting at " + this.lastReturnedRowIndex);
        try {
	        FakeArrayList<String> data = new FakeArrayList<String>();
	        int skipped = 0;
	        // Splits n into full passes and a remainder; for n = 65000 that gives two passes of
	        // 30000 and one pass of 5000.
	        long fastPasses = n / skipPackSize;
	        fetchTask.setMaxRows((int) skipPackSize);
	        for (int i = 0; i < fastPasses; i++) {
	            resetLimit();
	            reflectedFetch(fetchTask, data);
	            // An empty pass means the results are exhausted, so the remaining full passes are
	            // not tried; the remainder pass still runs and adds whatever it returns.
	            if (data.size() == 0) {
	                break;
	            }
	            skipped += data.size();
	            data.clear();
	        }
	        long remainder = n - fastPasses * skipPackSize;
	        if (remainder > 0) {
	            fetchTask.setMaxRows((int) remainder);
	            resetLimit();
				reflectedFetch(fetchTask, data);
	            skipped += data.size();
	            data.clear();
	        }
	        // The index moves by the rows actually read, which can be fewer than n near the end of
	        // the results.
	        this.lastReturnedRowIndex += skipped;
	        logger.info("Skipped " + skipped + " rows");
        } catch(Throwable t) {
        	throw new WrappedHiveException(t.getMessage(), t);
        }
    }

    /**
     * Calls FetchTask.fetch reflectively, and fetch adds the rows it reads to the caller's list.
     * If the method cannot be found or accessed, an error is logged and the list is left as it
     * was, which both callers treat as an empty pass. An exception thrown inside fetch is rethrown
     * as its original cause without a checked wrapper.
     */
    private void reflectedFetch(FetchTask fetchTask, List<String> lst) {
    	Reflector reflector = new Reflector(fetchTask.getClass().getClassLoader());
    	try {
    		reflector.call(fetchTask, "fetch", lst);
    	} catch(NoSuchMethodException | IllegalAccessException e) {
    		logger.error("Cannot call FetchTask.fetch() using reflection. Incompatible Hive version?");
    	} catch(InvocationTargetException e) {
    		ExceptionThrower.uncheckedThrow(e.getCause());
    	}
    }

    @Override
    public synchronized ExecutionResults fetch(long n) {
    	logger.info("Try to fetch up to " + n + " rows starting from row " + this.lastReturnedRowIndex);
    	try {
            ExecutionResults res = new ExecutionResults();
            res.columns = executor.getSchema();
            res.firstRowOffset = this.lastReturnedRowIndex;
            // Splits the request the same way with 5000-row passes: n = 12345 gives two passes of
            // 5000 and a remainder of 2345, and n = 0 returns the columns with no rows.
            long fastPasses = n / fetchPackSize;
            fetchTask.setMaxRows((int) fetchPackSize);
            ArrayList<String> rawRows = new ArrayList<String>();
            for (int i = 0; i < fastPasses; i++) {
                int before = rawRows.size();
                resetLimit();
				reflectedFetch(fetchTask, rawRows);
                int after = rawRows.size();
                // If a pass adds no rows, the results are exhausted.
                if (after == before) {
                    break;
                }
            }
            long remainder = n - fastPasses * fetchPackSize;
            if (remainder > 0) {
                fetchTask.setMaxRows((int) remainder);
                resetLimit();
				reflectedFetch(fetchTask, rawRows);
            }
            // The index advances by the raw row count before decoding, so after a successful call
            // firstRowOffset plus rows.size() equals the new index.
            this.lastReturnedRowIndex += rawRows.size();
            logger.info("Fetched " + rawRows.size() + " rows");
            // The serde's inspector describes a struct, and each raw row yields one string per
            // struct field, in field order.
            StructObjectInspector soi = (StructObjectInspector)serdeAccessUtils.getObjectInspector(serde);
            List<? extends StructField> fieldRefs = soi.getAllStructFieldRefs();
            for (String rawRow: rawRows) {
                String[] row = new String[fieldRefs.size()];
                // Each raw row is turned back into UTF-8 bytes and then parsed by the query's
                // serde.
                Object rowObj = serdeAccessUtils.deserialize(serde, new BytesWritable(rawRow.getBytes(StandardCharsets.UTF_8)));
                for (int i = 0; i < fieldRefs.size(); i++) {
                    StructField fieldRef = fieldRefs.get(i);
                    ObjectInspector fieldOI = fieldRef.getFieldObjectInspector();
                    row[i] = convertLazyToJava(soi.getStructFieldData(rowObj, fieldRef), fieldOI);
                }
                res.rows.add(row);
            }
            return res;
        } catch(Throwable t) {
        	throw new WrappedHiveException(t.getMessage(), t);
        }
    }

    /*
     * Copies the value to a standard Java object before converting it to a string.
     */
    synchronized private static String convertLazyToJava(Object value, ObjectInspector inspector) {
        // A null value stays null. Binary columns are decoded as UTF-8 text, and nested categories
        // (struct, list, map, union) are rendered as JSON from the original value and inspector.
        // Any other primitive uses toString of the copied Java object.
        Object obj = ObjectInspectorUtils.copyToStandardObject(value, inspector, ObjectInspectorUtils.ObjectInspectorCopyOption.JAVA);
        if (obj == null) {
            return null;
        } if (inspector.getTypeName().equals("binary")) {
            return new String((byte[])obj, StandardCharsets.UTF_8);
        } else if (inspector.getCategory() != ObjectInspector.Category.PRIMITIVE) {
            return SerDeUtils.getJSONString(value, inspector);
        } else {
            return obj.toString();
        }
    }

    /**
     * A HiveException from clearFetch is wrapped in the same way as the errors from skip and
     * fetch.
     */
    @Override
    public synchronized void close() {
        try {
            fetchTask.clearFetch();
        } catch (HiveException e) {
        	throw new WrappedHiveException(e.getMessage(), e);
        }
    }

}
