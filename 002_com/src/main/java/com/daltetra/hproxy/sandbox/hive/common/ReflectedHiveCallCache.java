/*
 * Drives Hive's parse, analysis, planning and task execution through reflection, so that a single
 * build can work with Hive releases whose constructors and method signatures differ. Each
 * operation has an array of candidate strategies, ordered and labelled by Hive version. On the
 * first call the candidates are tried in array order, and the first one that returns without
 * throwing is stored in a field. Later calls go straight to that stored strategy and never fall
 * back to the others. All class names are resolved through the Reflector built on the class loader
 * given to the constructor, and each instance keeps its own per-operation caches.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.hproxy.utils.Reflector;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Queue;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.Schema;
import org.apache.hadoop.hive.ql.Context;
import org.apache.hadoop.hive.ql.DriverContext;
import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseUtils;
import org.apache.hadoop.hive.ql.processors.CommandProcessor;
import org.apache.hadoop.hive.ql.processors.CommandProcessorResponse;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.log4j.Logger;

/**
 * Holds one cached strategy per operation. The cache fields are set on the first success and are
 * never reset, so a given instance stays bound to the Hive signatures it first found.
 */
@SuppressWarnings("unchecked")
public class ReflectedHiveCallCache {
    /**
     * Every reflective lookup goes through this Reflector, so the Hive classes named by string are
     * resolved in the constructor's class loader rather than the one that loaded this class.
     */
    private final Reflector reflect;

    /**
     * Only creates the Reflector; no strategy is probed until its operation is first called.
     */
    public ReflectedHiveCallCache(ClassLoader cl) {
        this.reflect = new Reflector(cl);
    }

    /**
     * The reflected static call reaches the method whether Hive declares it public or private. A
     * failure is logged and rethrown.
     */
    public ASTNode reflectedParseUtilsFindRootNonNullToken(ASTNode tree) {
        try {
            return (ASTNode) reflect.callStatic("org.apache.hadoop.hive.ql.parse.ParseUtils", "findRootNonNullToken",
                    tree);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            logger.warn("Failed to call findRootNonNullToken by reflection", e);
            // The failure is wrapped as unchecked so that callers need not handle the five
            // reflective exception types; the original stays attached as the cause.
            throw new IllegalStateException("Cannot call ParseUtils.findRootNonNullToken", e);
        }
    }

    /**
     * Calls the two-argument form taking the Context first, then the tree-only form. Neither
     * failure is thrown, so the method returns normally even if both forms fail. Nothing is cached
     * here, so every call starts again with the two-argument form.
     */
    public void reflectedParseUtilsHandleSetColRefs(ASTNode tree, Context ctx) {
        try {
            reflect.callStatic("org.apache.hadoop.hive.ql.parse.ParseUtils", "handleSetColRefs", tree, ctx);
            return;
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            logger.warn("Failed to call handleSetColRefs with context param by reflection", e);
        }
        // Reached only when the two-argument call threw; a success there returns before this
        // point.
        try {
            reflect.callStatic("org.apache.hadoop.hive.ql.parse.ParseUtils", "handleSetColRefs", tree);
            return;
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            logger.warn("Failed to call handleSetColRefs by reflection", e);
        }
    }

    /**
     * Set by createQueryPlan to the first candidate that built a plan; it stays null until then.
     */
    private QueryPlanCreate queryPlanCreator = null;

    /**
     * Builds a QueryPlan from the command text and the analyzer, through whichever constructor
     * form this Hive accepts. For example, if only the six-argument form that takes an operation
     * and a Schema matches, the first four candidates throw and are logged, the fifth succeeds,
     * and from then on only the fifth is used.
     */
    public QueryPlan createQueryPlan(String command, BaseSemanticAnalyzer sem, HiveSession session) {
        // Once a creator is cached, any failure is wrapped and thrown directly, with no retry of
        // the other candidates.
        if (queryPlanCreator != null) {
            try {
                return queryPlanCreator.create(command, sem, session);
            } catch (Throwable e) {
                throw new RuntimeException("Unable to instantiate an instance of a QueryPlan", e);
            }
        }
        // Keeps the last failure, so that the final exception carries the cause from the last
        // candidate tried.
        Throwable ex = null;
        for (QueryPlanCreate creator : getQueryPlanCreators()) {
            try {
                QueryPlan ret = creator.create(command, sem, session);
                // The creator is cached only after create returns, so a candidate that throws is
                // never cached.
                this.queryPlanCreator = creator;
                return ret;
            } catch (Throwable e) {
                logger.error("Failed tentative to create a QueryPlan (" + creator.getHiveVersion() + ")", e);
                ex = e;
            }
        }
        // Reached only if every candidate threw; ex is non-null here because the array is not
        // empty.
        throw new RuntimeException("Unable to instantiate QueryPlans", ex);
    }

    /**
     * A single way of building a QueryPlan, plus a label used only in failure logs.
     */
    private interface QueryPlanCreate {
        public QueryPlan create(String command, BaseSemanticAnalyzer sem, HiveSession session) throws Exception;

        public String getHiveVersion();
    }

    /**
     * A new array is built on each call, but it is only read on the uncached path. Order matters,
     * because the first candidate that succeeds wins.
     */
    private QueryPlanCreate[] getQueryPlanCreators() {
        return new QueryPlanCreate[] {
            // Hive up to 1.0
            new QueryPlanCreate() {
                @Override
                public QueryPlan create(String command, BaseSemanticAnalyzer sem, HiveSession session) throws Exception {
                    // The plan's start time is taken from the wall clock at the moment of
                    // creation, in milliseconds.
                    return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", command, sem,
                            System.currentTimeMillis());
                }

                @Override
                public String getHiveVersion() {
                    return "Hive up to 1.0";
                }
            },
            // Hive 0.14 and 1.0, CDH Hive 0.12-CDH5.1
            new QueryPlanCreate() {
                @Override
                public QueryPlan create(String command, BaseSemanticAnalyzer sem, HiveSession session) throws Exception {
                    // Same as the previous candidate plus an empty string argument, which matches
                    // a four-argument constructor.
                    return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", command, sem,
                            System.currentTimeMillis(), "");
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 0.14 and 1.0, CDH Hive 0.12-CDH5.1";
                }
            },
            // Hive 1.1
            new QueryPlanCreate() {
                @Override
                public QueryPlan create(String command, BaseSemanticAnalyzer sem, HiveSession session) throws Exception {
                    // Adds a fixed string literal as a fifth argument.
                    return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", command, sem,
                            System.currentTimeMillis(), "", "dku-validate");
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 1.1";
                }
            },
            // Hive 1.1, CDH Hive 1.1.0-CDH5.5
            new QueryPlanCreate() {
                @Override
                public QueryPlan create(String command, BaseSemanticAnalyzer sem, HiveSession session) throws Exception {
                    // Adds an empty Schema as a seventh argument; the string arguments are the
                    // same as in the previous candidate.
                    return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", command, sem,
                            System.currentTimeMillis(), "", "dku-validate", new Schema());
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 1.1, CDH Hive 1.1.0-CDH5.5";
                }
            },
            // Hive 1.2.1
            new QueryPlanCreate() {
                @Override
                public QueryPlan create(String command, BaseSemanticAnalyzer sem, HiveSession session) throws Exception {
                    // The operation is read from the session's SessionState by reflection. A null
                    // result is still passed on to the constructor, and the log shows **none** in
                    // that case.
                    Object opOrNull = reflect.call(session.getSessionState(), "getHiveOperation");
                    logger.info("Found hive operation: " + (opOrNull != null ? opOrNull.toString() : "**none**"));
                    return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", command, sem,
                            System.currentTimeMillis(), "", opOrNull, new Schema());
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 1.2.1";
                }
            },
            // Hive 1.2.1, HDP builds
            new QueryPlanCreate() {
                @Override
                public QueryPlan create(String command, BaseSemanticAnalyzer sem, HiveSession session) throws Exception {
                    // The command type is converted to its string form, or to an empty string when
                    // it is null, because this constructor takes it as text together with the
                    // session id and the current thread name.
                    Object ret = reflect.call(session.getSessionState(), "getCommandType");
                    ret = ret != null ? ret.toString() : "";
                    logger.info("Found hive operation: " + ret);
                    return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", command, sem,
                            System.currentTimeMillis(), "", ret, session.getSessionState().getSessionId(),
                            Thread.currentThread().getName(), "");
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 1.2.1, HDP 2.3.4";
                }
            },
            new QueryPlanCreate() {
                @Override
                public QueryPlan create(String command, BaseSemanticAnalyzer sem, HiveSession session) throws Exception {
                    // Here the operation comes from the analyzer's own query state instead of from
                    // the session.
                    Object queryState = reflect.call(sem, "getQueryState");
                    Object op = reflect.call(queryState, "getHiveOperation");
                    logger.info("Found hive operation: " + (op != null ? op.toString() : "**none**"));
                    return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", command, sem,
                            System.currentTimeMillis(), "", op, new Schema());
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 2.1";
                }
            }, };
    }

    /**
     * Set by createDriverContext to the first candidate that succeeded.
     */
    private DriverContextCreate driverContextCreator = null;

    /**
     * Builds a DriverContext using the same probe-then-cache scheme as createQueryPlan. The
     * difference is that when every candidate fails, it logs the failure and returns null instead
     * of throwing, so callers must be ready for null.
     */
    @SuppressWarnings("rawtypes")
    public DriverContext createDriverContext(Queue<Task<? extends Serializable>> runnable, Context ctx,
            BaseSemanticAnalyzer sem) {
        if (driverContextCreator != null) {
            try {
                return driverContextCreator.create(runnable, ctx, sem);
            } catch (Throwable e) {
                throw new RuntimeException("Unable to instantiate an instance of a DriverContext", e);
            }
        }
        // Each candidate uses only the arguments that its constructor form needs; the runnable
        // queue and the analyzer are ignored by some of them.
        for (DriverContextCreate creator : getDriverContextCreators()) {
            try {
                DriverContext ret = creator.create(runnable, ctx, sem);
                this.driverContextCreator = creator;
                return ret;
            } catch (Throwable e) {
                logger.error("Failed tentative to create a DriverContext (" + creator.getHiveVersion() + ")", e);
            }
        }
        // No exception is kept here, so the failure causes appear only in the individual error
        // logs above.
        logger.error("Unable to instanciate DriverContext");
        return null;
    }

    private interface DriverContextCreate {
        public DriverContext create(Queue<Task<? extends Serializable>> runnable, Context ctx, BaseSemanticAnalyzer sem)
                throws Exception;

        public String getHiveVersion();
    }

    private DriverContextCreate[] getDriverContextCreators() {
        return new DriverContextCreate[] {
            // Hive <= 0.12
            new DriverContextCreate() {
                @Override
                public DriverContext create(Queue<Task<? extends Serializable>> runnable, Context ctx,
                        BaseSemanticAnalyzer sem) throws Exception {
                    // Two-argument form: the runnable task queue and the Context.
                    return (DriverContext) reflect.newInstance("org.apache.hadoop.hive.ql.DriverContext", runnable, ctx);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive <=0.12";
                }
            },
            // Hive 0.13
            new DriverContextCreate() {
                @Override
                public DriverContext create(Queue<Task<? extends Serializable>> runnable, Context ctx,
                        BaseSemanticAnalyzer sem) throws Exception {
                    // Context-only form; the runnable queue is not passed.
                    return (DriverContext) reflect.newInstance("org.apache.hadoop.hive.ql.DriverContext", ctx);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 0.13";
                }
            },
            // Hive 3.1
            new DriverContextCreate() {
                @Override
                public DriverContext create(Queue<Task<? extends Serializable>> runnable, Context ctx,
                        BaseSemanticAnalyzer sem) throws Exception {
                    Object state = reflect.call(sem, "getQueryState");
                    // The query state comes from the analyzer, and the four remaining constructor
                    // arguments are passed as null.
                    return (DriverContext) reflect.newInstance("org.apache.hadoop.hive.ql.DriverContext", state, null,
                            null, null, null);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 3.1";
                }
            }, };
    }

    /**
     * Set by executeTask to the first executor that ran a task without throwing.
     */
    private HiveTaskExecutor hiveTaskExecutor = null;

    /**
     * Initializes the task with this Hive's signature and runs it, returning the task's int
     * result. Because a candidate counts as successful only once executeTask returns, a candidate
     * that fails after initialize has already initialized the task before the next candidate tries
     * again.
     */
    @SuppressWarnings("rawtypes")
    public int executeTask(BaseSemanticAnalyzer semanticAnalyzer, HiveSession session,
            Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
            QueryPlan plan) {
        if (hiveTaskExecutor != null) {
            try {
                return hiveTaskExecutor.execute(semanticAnalyzer, session, task, conf, context, driverContext, plan);
            } catch (Throwable e) {
                throw new RuntimeException("Unable to instantiate an instance of a DriverContext", e);
            }
        }
        Throwable ex = null;
        // Probed in array order; the first executor whose initialize and execute calls both
        // succeed is cached.
        for (HiveTaskExecutor creator : getHiveTaskExecutors()) {
            try {
                int ret = creator.execute(semanticAnalyzer, session, task, conf, context, driverContext, plan);
                this.hiveTaskExecutor = creator;
                return ret;
            } catch (Throwable e) {
                logger.error("Failed tentative to create a HiveTaskExecutor (" + creator.getHiveVersion() + ")", e);
                ex = e;
            }
        }
        // Thrown only when every executor failed, with the last failure as its cause.
        throw new RuntimeException("Unable to instanciate HiveTaskExecutor", ex);
    }

    /**
     * Unlike the other strategy interfaces, this one is public and declares the reflective checked
     * exceptions explicitly rather than throwing Exception.
     */
    public interface HiveTaskExecutor {
        public int execute(BaseSemanticAnalyzer semanticAnalyzer, HiveSession session,
                Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
                QueryPlan plan) throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                IllegalAccessException, IllegalArgumentException, InvocationTargetException;

        public String getHiveVersion();
    }

    @SuppressWarnings("rawtypes")
    private HiveTaskExecutor[] getHiveTaskExecutors() {
        // Each executor differs in the initialize arguments it passes and in whether executeTask
        // is called directly or through reflection.
        return new HiveTaskExecutor[] {
            new HiveTaskExecutor() {
                @Override
                public int execute(BaseSemanticAnalyzer semanticAnalyzer, HiveSession session,
                        Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
                        QueryPlan plan) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
                    // Initialize takes the HiveConf, the plan and the DriverContext; executeTask
                    // is then called directly as a compiled method with no arguments.
                    reflect.call(task, "initialize", conf, plan, driverContext);
                    return task.executeTask();
                }

                @Override
                public String getHiveVersion() {
                    return "Hive <= 2.1";
                }
            },
            new HiveTaskExecutor() {
                @Override
                public int execute(BaseSemanticAnalyzer semanticAnalyzer, HiveSession session,
                        Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
                        QueryPlan plan) throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                        IllegalAccessException, IllegalArgumentException, InvocationTargetException {
                    // The query state is taken from the analyzer and the compilation operator
                    // context from the Context, and both are needed by the four-argument
                    // initialize.
                    Object queryState = reflect.call(semanticAnalyzer, "getQueryState");
                    Object compilationOpContext = reflect.call(context, "getOpContext");
                    reflect.call(task, "initialize", queryState, plan, driverContext, compilationOpContext);
                    return task.executeTask();
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 2.1";
                }
            },
            new HiveTaskExecutor() {
                @Override
                public int execute(BaseSemanticAnalyzer semanticAnalyzer, HiveSession session,
                        Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
                        QueryPlan plan) throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                        IllegalAccessException, IllegalArgumentException, InvocationTargetException {
                    Object queryState = reflect.call(semanticAnalyzer, "getQueryState");
                    Object compilationOpContext = reflect.call(context, "getOpContext");
                    reflect.call(task, "initialize", queryState, plan, driverContext, compilationOpContext);
                    // executeTask is called by reflection with one null argument. The (Object)
                    // cast makes the varargs call pass a single null element instead of a null
                    // array.
                    return (Integer) reflect.call(task, "executeTask", (Object) null);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 3";
                }
            },
            new HiveTaskExecutor() {
                @Override
                public int execute(BaseSemanticAnalyzer semanticAnalyzer, HiveSession session,
                        Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
                        QueryPlan plan) throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                        IllegalAccessException, IllegalArgumentException, InvocationTargetException {
                    // In this form the query state is read from the DriverContext rather than from
                    // the analyzer.
                    Object queryState = reflect.call(driverContext, "getQueryState");
                    // A TaskQueue is built around the Context, and the task is registered as
                    // runnable before initialize. That order is kept so that the task is already
                    // in the queue it receives.
                    Object taskQueue = reflect.newInstance("org.apache.hadoop.hive.ql.TaskQueue", context);
                    reflect.call(taskQueue, "addToRunnable", task);
                    // This initialize takes the new TaskQueue and the Context in place of the
                    // DriverContext and the operator context.
                    reflect.call(task, "initialize", queryState, plan, taskQueue, context);
                    return (Integer) reflect.call(task, "executeTask", (Object) null);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 3.1";
                }
            },
        };
    }

    /**
     * Caches HiveParser token values by constant name, so that each name is read by reflection
     * only once per instance.
     */
    private Map<String, Integer> hiveTokens = Maps.newHashMap();

    /**
     * Returns the int value of the HiveParser static field with the given name. A name that fails
     * to resolve is not stored, so it is looked up again on the next call and throws again.
     */
    public int hiveToken(String tok) {
        // A key mapped to null is treated as an unknown token, while a key with a value returns
        // the cached int.
        if (hiveTokens.containsKey(tok)) {
            if (hiveTokens.get(tok) == null)
                throw new RuntimeException("Unable to find token \"" + tok + "\"");
            return hiveTokens.get(tok);
        }
        try {
            // The static value is unboxed to int, so a field that is missing or not an Integer
            // ends in the catch block and becomes a RuntimeException that names the token.
            int val = (int) reflect.getStaticAttribute("org.apache.hadoop.hive.ql.parse.HiveParser", tok);
            hiveTokens.put(tok, val);
            return val;
        } catch (Throwable e) {
            throw new RuntimeException("Unable to find token \"" + tok + "\"", e);
        }
    }

    /**
     * Set by createVariableSubstitution to the first creator that built a wrapper.
     */
    private VariableSubstitutionCreate variableSubstitutionCreator = null;

    /**
     * Returns a wrapper around whichever VariableSubstitution class this Hive has. A new wrapper,
     * and so a new underlying substitutor, is built on every call; only the choice of creator is
     * cached.
     */
    public VariableSubstitutionWrapper createVariableSubstitution() {
        if (variableSubstitutionCreator != null) {
            try {
                return variableSubstitutionCreator.create();
            } catch (Throwable e) {
                throw new RuntimeException("Unable to instantiate an instance of a VariableSubstitution", e);
            }
        }
        Throwable ex = null;
        for (VariableSubstitutionCreate creator : getVariableSubstitutionCreators()) {
            try {
                VariableSubstitutionWrapper ret = creator.create();
                this.variableSubstitutionCreator = creator;
                return ret;
            } catch (Throwable e) {
                logger.error("Failed tentative to create a VariableSubstitution (" + creator.getHiveVersion() + ")", e);
                ex = e;
            }
        }
        throw new RuntimeException("Unable to instantiate VariableSubstitutions", ex);
    }

    /**
     * Builds a VariableSubstitutionWrapper for one Hive layout; the label is used only in failure
     * logs.
     */
    private interface VariableSubstitutionCreate {
        public VariableSubstitutionWrapper create() throws Exception;

        public String getHiveVersion();
    }

    /**
     * Hides the reflective substitutor behind a plain call, so callers never deal with the Hive
     * class directly.
     */
    public interface VariableSubstitutionWrapper {
        public String substitute(HiveConf conf, String expr);
    }

    private VariableSubstitutionCreate[] getVariableSubstitutionCreators() {
        return new VariableSubstitutionCreate[] {
            new VariableSubstitutionCreate() {
                @Override
                public VariableSubstitutionWrapper create() throws Exception {
                    // No-argument VariableSubstitution from the parse package. Its substitute
                    // method is looked up on each wrapper call, not when the wrapper is built.
                    final Object substitutor =
                            reflect.newInstance("org.apache.hadoop.hive.ql.parse.VariableSubstitution");
                    return new VariableSubstitutionWrapper() {
                        @Override
                        public String substitute(HiveConf conf, String expr) {
                            try {
                                return (String) reflect.call(substitutor, "substitute", conf, expr);
                            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                                    | InvocationTargetException e) {
                                // A failed substitution is logged and returns null rather than
                                // throwing, so callers must handle null.
                                logger.warn("Failed to substitute variables in " + expr, e);
                                return null;
                            }
                        }
                    };
                }

                @Override
                public String getHiveVersion() {
                    return "Hive up to 2.0";
                }
            },
            // Hive 2.0, in CDH 5.7: VariableSubstitution is built from a
            // HiveVariableSource, here a proxy serving the session's variables
            new VariableSubstitutionCreate() {
                @Override
                public VariableSubstitutionWrapper create() throws Exception {
                    // Builds a dynamic proxy for HiveVariableSource. Any method whose name starts
                    // with getHiveVariable returns the variables of the current thread's
                    // SessionState at the moment of the call, and every other method returns null.
                    Object variableStore = reflect.getImplementationOf("org.apache.hadoop.hive.conf.HiveVariableSource",
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    if (method.getName().startsWith("getHiveVariable")) {
                                        return SessionState.get().getHiveVariables();
                                    }
                                    return null;
                                }
                            });
                    // This constructor is in the conf package and takes the variable source; if
                    // the class or constructor is missing, create throws and the candidate is
                    // skipped.
                    final Object substitutor = reflect.newInstance("org.apache.hadoop.hive.conf.VariableSubstitution",
                            variableStore);
                    return new VariableSubstitutionWrapper() {
                        @Override
                        public String substitute(HiveConf conf, String expr) {
                            try {
                                return (String) reflect.call(substitutor, "substitute", conf, expr);
                            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                                    | InvocationTargetException e) {
                                logger.warn("Failed to substitute variables in " + expr, e);
                                return null;
                            }
                        }
                    };
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 2.0, in CDH 5.7";
                }
            }, };
    }

    /**
     * Set by createSemanticAnalyzer to the first creator that returned an analyzer.
     */
    private SemanticAnalyzerCreate semanticAnalyzerCreator = null;

    /**
     * Returns the analyzer chosen by Hive's SemanticAnalyzerFactory for the tree. If every creator
     * fails, it logs and returns null instead of throwing.
     */
    public BaseSemanticAnalyzer createSemanticAnalyzer(HiveConf conf, ASTNode tree) {
        if (semanticAnalyzerCreator != null) {
            try {
                return semanticAnalyzerCreator.create(conf, tree);
            } catch (Throwable e) {
                throw new RuntimeException("Unable to instantiate an instance of a SemanticAnalyzer", e);
            }
        }
        // Tried in array order. Side effects of a failed creator, such as registering a query
        // state with the session, are not undone before the next creator runs.
        for (SemanticAnalyzerCreate creator : getSemanticAnalyzerCreators()) {
            try {
                BaseSemanticAnalyzer ret = creator.create(conf, tree);
                this.semanticAnalyzerCreator = creator;
                return ret;
            } catch (Throwable e) {
                logger.error("Failed tentative to create a SemanticAnalyzer (" + creator.getHiveVersion() + ")", e);
            }
        }
        // Only the individual error logs above hold the causes; nothing is rethrown.
        logger.error("Unable to instanciate SemanticAnalyzer");
        return null;
    }

    private interface SemanticAnalyzerCreate {
        public BaseSemanticAnalyzer create(HiveConf conf, ASTNode tree) throws Exception;

        public String getHiveVersion();
    }

    /**
     * The factory argument moves from a HiveConf to a QueryState wrapping that conf, and then to a
     * QueryState built through its builder.
     */
    private SemanticAnalyzerCreate[] getSemanticAnalyzerCreators() {
        return new SemanticAnalyzerCreate[] {
            // Hive <= 2.1
            new SemanticAnalyzerCreate() {
                @Override
                public BaseSemanticAnalyzer create(HiveConf conf, ASTNode tree) throws Exception {
                    // The factory is passed the HiveConf directly.
                    return (BaseSemanticAnalyzer) reflect.callStatic(
                            "org.apache.hadoop.hive.ql.parse.SemanticAnalyzerFactory", "get", conf, tree);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive <= 2.1";
                }
            },
            // Hive 2.1
            new SemanticAnalyzerCreate() {
                @Override
                public BaseSemanticAnalyzer create(HiveConf conf, ASTNode tree) throws Exception {
                    // The QueryState is built from the conf by its one-argument constructor before
                    // calling the factory.
                    Object state = reflect.newInstance("org.apache.hadoop.hive.ql.QueryState", conf);
                    return (BaseSemanticAnalyzer) reflect.callStatic(
                            "org.apache.hadoop.hive.ql.parse.SemanticAnalyzerFactory", "get", state, tree);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive 2.1";
                }
            },
            // Hive >= CDP 7.2.11
            new SemanticAnalyzerCreate() {
                @Override
                public BaseSemanticAnalyzer create(HiveConf conf, ASTNode tree) throws Exception {
                    // The builder is set up with the conf and with a request to generate a new
                    // query id, and build is called only after both setters.
                    Object builder = reflect.newInstance("org.apache.hadoop.hive.ql.QueryState$Builder");
                    reflect.call(builder, "withHiveConf", conf);
                    reflect.call(builder, "withGenerateNewQueryId", true);
                    Object state = reflect.call(builder, "build");

                    // register the query state with the current session, if any
                    SessionState sessionState = SessionState.get();
                    // Registration happens only when a SessionState is bound to this thread;
                    // without one, the analyzer is still created.
                    if (sessionState != null) {
                        Object queryId = reflect.call(state, "getQueryId");
                        try {
                            // A failure here is logged and ignored, so a Hive without
                            // addQueryState still yields an analyzer from this creator.
                            reflect.call(sessionState, "addQueryState", queryId, state);
                        } catch (Exception exc) {
                            logger.warn("Unable to add query state, Hive version may not support it.", exc);
                        }
                    }
                    return (BaseSemanticAnalyzer) reflect.callStatic(
                            "org.apache.hadoop.hive.ql.parse.SemanticAnalyzerFactory", "get", state, tree);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive >= CDP 7.2.11";
                }
            },

        };
    }

    /**
     * Set by parseDriverParse to the first parse strategy that returned a tree.
     */
    private ParseDriverParse parseDriverParse = null;

    /**
     * Parses the command into an ASTNode. The cached strategy is used once known; otherwise the
     * strategies are probed in order, and a syntax error in the command also makes a strategy fail
     * during that probe.
     */
    public ASTNode parseDriverParse(final ParseDriver parseDriver, String command, final Context ctx) {
        if (parseDriverParse != null) {
            try {
                return parseDriverParse.parse(parseDriver, command, ctx);
            } catch (Throwable e) {
                throw new RuntimeException("Unable to parse a command", e);
            }
        }
        Throwable ex = null;
        for (ParseDriverParse parse : getParseDriverParses()) {
            try {
                ASTNode tree = parse.parse(parseDriver, command, ctx);
                this.parseDriverParse = parse;
                return tree;
            } catch (Throwable e) {
                logger.error("Failed tentative to create a ParseDriverParse (" + parse.getHiveVersion() + ")", e);
                ex = e;
            }
        }
        throw new RuntimeException("Unable to instantiate parse driver parses", ex);
    }

    /**
     * One way of turning command text into an AST, plus a label used only in failure logs.
     */
    private interface ParseDriverParse {
        public ASTNode parse(ParseDriver parseDriver, String command, final Context ctx) throws Exception;

        public String getHiveVersion();
    }

    private ParseDriverParse[] getParseDriverParses() {
        return new ParseDriverParse[] {
            // Hive < CDP 7.2.11
            new ParseDriverParse() {
                @Override
                public ASTNode parse(ParseDriver parseDriver, String command, final Context ctx) throws Exception {
                    // A direct compiled call on the given ParseDriver, which fails at run time if
                    // this Hive's ParseDriver has no parse(String, Context).
                    return parseDriver.parse(command, ctx);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive < CDP 7.2.11";
                }
            },
            new ParseDriverParse() {
                @Override
                public ASTNode parse(ParseDriver parseDriver, String command, final Context ctx) throws Exception {
                    // Static ParseUtils.parse with the command and Context; the ParseDriver
                    // argument is not used here.
                    return (ASTNode) reflect.callStatic("org.apache.hadoop.hive.ql.parse.ParseUtils", "parse", command,
                            ctx);
                }

                @Override
                public String getHiveVersion() {
                    return "Hive >= CDP 7.2.11";
                }
            },
        };
    }

    /**
     * Set by commandProcessorRun to the first runner that returned without throwing.
     */
    private CommandProcessorRun commandProcessorRun = null;

    /**
     * Carries either a response or a failure. In the first runner, a non-zero response code gives
     * both fields a value; in the second, a CommandProcessorException leaves resp null and sets
     * only error.
     */
    public static class CommandProcessorResponseOrError {
        public CommandProcessorResponse resp;
        public Exception error;
    }

    /**
     * Runs the command through the processor and reports its outcome in a
     * CommandProcessorResponseOrError instead of only through exceptions.
     */
    public CommandProcessorResponseOrError commandProcessorRun(final CommandProcessor p, String cmd) {

        if (commandProcessorRun != null) {
            try {
                return commandProcessorRun.run(p, cmd);
            } catch (Throwable e) {
                throw new RuntimeException("Unable to run a command processor", e);
            }
        }

        Throwable ex = null;
        // Probed in order; the first runner that does not throw is cached for every later command.
        for (CommandProcessorRun parse : getCommandProcessorRuns()) {
            try {
                CommandProcessorResponseOrError tried = parse.run(p, cmd);
                this.commandProcessorRun = parse;
                return tried;
            } catch (Throwable e) {
                logger.error("Failed tentative to create a CommandProcessorRun (" + parse.getHiveVersion() + ")", e);
                ex = e;
            }
        }

        throw new RuntimeException("Unable to instantiate command processor runs", ex);
    }

    private interface CommandProcessorRun {
        public CommandProcessorResponseOrError run(CommandProcessor p, String cmd) throws Exception;

        public String getHiveVersion();
    }

    private CommandProcessorRun[] getCommandProcessorRuns() {
        return new CommandProcessorRun[] {
            // Hive < CDH 7.1.7 or 4.0.0
            new CommandProcessorRun() {
                @Override
                public CommandProcessorResponseOrError run(final CommandProcessor p, String cmd) throws Exception {
                    // Any exception from run propagates, making this runner fail so that the next
                    // one is tried.
                    CommandProcessorResponseOrError ret = new CommandProcessorResponseOrError();
                    CommandProcessorResponse resp;
                    resp = p.run(cmd);
                    ret.resp = resp;
                    // A response code of 0 counts as success; any other code also keeps the
                    // response, so the caller can still read it.
                    if (resp.getResponseCode() != 0) {
                        ret.error = new Exception(resp.getErrorMessage());
                    }

                    return ret;
                }

                @Override
                public String getHiveVersion() {
                    return "Hive < CDH 7.1.7 or 4.0.0";
                }
            },
            // Hive >= CDP 7.1.7 or 4.0.0
            new CommandProcessorRun() {
                @Override
                public CommandProcessorResponseOrError run(final CommandProcessor p, String cmd) throws Exception {
                    // For the matched exception type, resp is left null.
                    CommandProcessorResponseOrError ret = new CommandProcessorResponseOrError();
                    CommandProcessorResponse resp;
                    try {
                        resp = p.run(cmd);
                        ret.resp = resp;
                    } catch (Exception e) {
                        // The exception is logged whether or not it is converted, before the type
                        // check.
                        logger.error("Failed to run command", e);
                        // matched by name, the exception class does not exist in every Hive version
                        if ("CommandProcessorException".equals(e.getClass().getSimpleName())) {
                            ret.error = new Exception(e.toString());
                        } else {
                            // Any other exception is rethrown, so this runner counts as failed for
                            // that call.
                            throw e;
                        }
                    }

                    return ret;
                }

                @Override
                public String getHiveVersion() {
                    return "Hive >= CDP 7.1.7 or 4.0.0";
                }
            },
        };
    }

    /**
     * Static and shared by all instances; it is set when the class is initialized, before any
     * instance method can use it.
     */
    private static Logger logger = Logger.getLogger(ReflectedHiveCallCache.class);

}
