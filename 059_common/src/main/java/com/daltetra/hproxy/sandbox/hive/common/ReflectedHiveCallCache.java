/*
 * Builds Hive objects (query plans, driver contexts, semantic analyzers, variable substitutors),
 * runs tasks and reads parser token constants through a Reflector bound to a supplied class
 * loader, so one code base can work against several Hive API signatures. Each operation has an
 * ordered array of strategies, one per known signature. On the first call the strategies are tried
 * in order and the first that succeeds is stored in a field. Later calls use only that stored
 * strategy, and a failure there is wrapped in a RuntimeException without trying the others. Token
 * values are cached by name in a map.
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
import org.apache.hadoop.hive.ql.parse.ParseUtils;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.log4j.Logger;

/**
 * Class to build hive classes, tokens depending on version hive
 */
public class ReflectedHiveCallCache {

	/**
	 * Strategy for building a semantic analyzer for one signature; getHiveVersion only supplies
	 * the label written in failure logs, as in the other strategy interfaces.
	 */
	private interface SemanticAnalyzerCreate {
		BaseSemanticAnalyzer create(HiveConf conf, ASTNode node) throws Exception;

		String getHiveVersion();
	}

	/**
	 * Strategy for building a variable substitutor; the result is hidden behind
	 * VariableSubstitutionWrapper so callers never touch the reflected class.
	 */
	private interface VariableSubstitutionCreate {
		VariableSubstitutionWrapper create() throws Exception;

		String getHiveVersion();
	}

	/**
	 * Strategy for one QueryPlan constructor signature; the session is only read by the variants
	 * that need state from it.
	 */
	private interface QueryPlanCreate {
		QueryPlan create(String query, BaseSemanticAnalyzer semanticAnalyzer, HiveSession session) throws Exception;

		String getHiveVersion();
	}

	/**
	 * Strategy for one DriverContext constructor signature; some variants ignore the task queue.
	 */
	private interface DriverContextCreate {
		DriverContext create(final Queue<Task<? extends Serializable>> runnable, Context ctx) throws Exception;

		String getHiveVersion();
	}

	/**
	 * Runs a task under one signature and returns the task's own return code; the declared
	 * reflection exceptions let implementations propagate lookup failures to the selection loop.
	 */
	public interface HiveTaskExecutor {
		int execute(BaseSemanticAnalyzer semanticAnalyzer, HiveSession sessionStatic, Task<? extends Serializable> task,
				HiveConf conf, Context context, DriverContext driverContext, QueryPlan queryPlan)
				throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
				IllegalArgumentException, InvocationTargetException;

		String getHiveVersion();
	}

	/**
	 * Substitutes Hive variables in a command string using the reflected substitutor chosen at
	 * creation.
	 */
	public interface VariableSubstitutionWrapper {
		String substitute(HiveConf conf, String command);
	}

	/**
	 * Every reflective class lookup, constructor call and method call in this class goes through
	 * this instance, so classes resolve against the loader given to the constructor.
	 */
	private final Reflector reflect;

	public ReflectedHiveCallCache(ClassLoader loader) {
		reflect = new Reflector(loader);
	}

	/* *** ParseUtils *** */
	public ASTNode reflectedParseUtilsFindRootNonNullToken(ASTNode tree) {
		// Reflective failures, including an exception thrown inside the Hive method and wrapped as
		// InvocationTargetException, fall back to calling the compile-time ParseUtils directly
		// with the same tree.
		try {
			return (ASTNode) reflect.callStatic("org.apache.hadoop.hive.ql.parse.ParseUtils", "findRootNonNullToken",
					new Object[] { tree });
		} catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			logger.warn("Failed to call findRootNonNullToken by reflection", e);
			// If reflection failed, try to fall back to compile time Hive classes
			return ParseUtils.findRootNonNullToken(tree);
		}
	}

	/* *** QueryPlan *** */
	private QueryPlanCreate queryPlanCreator = null;

	/**
	 * Once a creator has succeeded it is reused without fallback, so a later failure, even one
	 * caused by the command rather than the signature, surfaces as a RuntimeException.
	 */
	public QueryPlan createQueryPlan(String command, BaseSemanticAnalyzer semanticAnalyzer, HiveSession session) {
		if (queryPlanCreator != null) {
			try {
				return queryPlanCreator.create(command, semanticAnalyzer, session);
			} catch (Throwable e) {
				throw new RuntimeException("Unable to instantiate an instance of a QueryPlan", e);
			}
		}

		Throwable ex = null;
		// Creators are tried in array order; every failure is logged and the last one is kept as
		// the cause if none succeeds.
		for (QueryPlanCreate creator : getQueryPlanCreators()) {
			try {
				QueryPlan queryPlan = creator.create(command, semanticAnalyzer, session);
				// Remembering the creator means later calls skip the trial loop and the logged
				// failures.
				queryPlanCreator = creator;
				return queryPlan;
			} catch (Throwable e) {
				logger.error("Failed tentative to create a QueryPlan (" + creator.getHiveVersion() + ")", e);
				ex = e;
			}
		}
		throw new RuntimeException("Unable to instantiate QueryPlans", ex);
	}

	/**
	 * A new array of anonymous creators is built on each call, but only the first-call loop uses
	 * it. The variants differ in constructor arguments: three, four, five, six or eight values.
	 */
	private QueryPlanCreate[] getQueryPlanCreators() {
		return new QueryPlanCreate[] {
				/* Hive up to 1.0 */
				new QueryPlanCreate() {
					public QueryPlan create(String command, BaseSemanticAnalyzer semanticAnalyzer, HiveSession session)
							throws Exception {
						// Arguments are the command, the analyzer and the current time in
						// milliseconds.
						return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan",
								new Object[] { command, semanticAnalyzer, System.currentTimeMillis() });
					}

					public String getHiveVersion() {
						return "Hive up to 1.0";
					}
				},

				/* Hive 0.14 and 1.0, CDH Hive 0.12-CDH5.1 */
				new QueryPlanCreate() {
					public QueryPlan create(String command, BaseSemanticAnalyzer semanticAnalyzer, HiveSession session)
							throws Exception {
						return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan",
								new Object[] { command, semanticAnalyzer, System.currentTimeMillis(), "" });
					}

					public String getHiveVersion() {
						return "Hive 0.14 and 1.0, CDH Hive 0.12-CDH5.1";
					}
				},

				/* Hive 1.1 */
				new QueryPlanCreate() {
					public QueryPlan create(String command, BaseSemanticAnalyzer semanticAnalyzer, HiveSession session)
							throws Exception {
						// Adds an empty string and the fixed string "dku-validate" to the
						// four-argument form.
						return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan",
								new Object[] { command, semanticAnalyzer, System.currentTimeMillis(), "", "dku-validate" });
					}

					public String getHiveVersion() {
						return "Hive 1.1";
					}
				},

				/* Hive 1.1, CDH Hive 1.1.0-CDH5.5 */
				new QueryPlanCreate() {
					public QueryPlan create(String command, BaseSemanticAnalyzer semanticAnalyzer, HiveSession session)
							throws Exception {
						// Same as the previous variant plus an empty metastore Schema as the sixth
						// argument.
						return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan",
								new Object[] { command, semanticAnalyzer, System.currentTimeMillis(), "", "dku-validate",
										new Schema() });
					}

					public String getHiveVersion() {
						return "Hive 1.1, CDH Hive 1.1.0-CDH5.5";
					}
				},

				/* Hive 1.2.1 */
				new QueryPlanCreate() {
					public QueryPlan create(String command, BaseSemanticAnalyzer semanticAnalyzer, HiveSession session)
							throws Exception {
						// The operation is read reflectively from the session state and may be
						// null; the log then shows **none** and null is passed to the constructor.
						Object hiveOperation = reflect.call(session.getSessionState(), "getHiveOperation", new Object[] {});
						logger.info("Found hive operation: " + (hiveOperation != null ? hiveOperation.toString() : "**none**"));
						return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", new Object[] { command,
								semanticAnalyzer, System.currentTimeMillis(), "", hiveOperation, new Schema() });
					}

					public String getHiveVersion() {
						return "Hive 1.2.1";
					}
				},

				/* Hive 1.2.1, HDP 2.3.4 */
				new QueryPlanCreate() {
					public QueryPlan create(String command, BaseSemanticAnalyzer semanticAnalyzer, HiveSession session)
							throws Exception {
						// The command type is turned into its string form, or an empty string when
						// null, before it goes to the constructor.
						Object commandType = reflect.call(session.getSessionState(), "getCommandType", new Object[] {});
						commandType = commandType != null ? commandType.toString() : "";
						logger.info("Found hive operation: " + commandType);
						// Eight arguments: the first four as before, then the command type, the
						// session id, the current thread's name and an empty string.
						return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", new Object[] { command,
								semanticAnalyzer, System.currentTimeMillis(), "", commandType,
								session.getSessionState().getSessionId(), Thread.currentThread().getName(), "" });
					}

					public String getHiveVersion() {
						return "Hive 1.2.1, HDP 2.3.4";
					}
				},

				/* Hive 2.1 */
				new QueryPlanCreate() {
					public QueryPlan create(String command, BaseSemanticAnalyzer semanticAnalyzer, HiveSession session)
							throws Exception {
						// Here the operation comes from the analyzer's query state, not the
						// session state.
						Object queryState = reflect.call(semanticAnalyzer, "getQueryState", new Object[] {});
						Object hiveOperation = reflect.call(queryState, "getHiveOperation", new Object[] {});
						logger.info("Found hive operation: " + (hiveOperation != null ? hiveOperation.toString() : "**none**"));
						return (QueryPlan) reflect.newInstance("org.apache.hadoop.hive.ql.QueryPlan", new Object[] { command,
								semanticAnalyzer, System.currentTimeMillis(), "", hiveOperation, new Schema() });
					}

					public String getHiveVersion() {
						return "Hive 2.1";
					}
				} };
	}

	/* *** DriverContext *** */
	private DriverContextCreate driverContextCreator = null;

	/**
	 * Unlike createQueryPlan, this returns null when no creator succeeds, so callers must handle a
	 * null DriverContext.
	 */
	public DriverContext createDriverContext(Queue<Task<? extends Serializable>> runnable, Context ctx) {
		if (driverContextCreator != null) {
			try {
				return driverContextCreator.create(runnable, ctx);
			} catch (Throwable e) {
				throw new RuntimeException("Unable to instantiate an instance of a DriverContext", e);
			}
		}

		// Failures are logged per creator but not kept; only the final generic error is logged
		// before returning null.
		for (DriverContextCreate creator : getDriverContextCreators()) {
			try {
				DriverContext driverCtx = creator.create(runnable, ctx);
				driverContextCreator = creator;
				return driverCtx;
			} catch (Throwable e) {
				logger.error("Failed tentative to create a DriverContext (" + creator.getHiveVersion() + ")", e);
			}
		}
		logger.error("Unable to instanciate DriverContext");
		return null;
	}

	private DriverContextCreate[] getDriverContextCreators() {
		return new DriverContextCreate[] {
				/* Hive <= 0.12 */
				new DriverContextCreate() {
					public DriverContext create(final Queue<Task<? extends Serializable>> runnable, Context ctx)
							throws Exception {
						// Oldest signature takes both the runnable task queue and the context.
						return (DriverContext) reflect.newInstance("org.apache.hadoop.hive.ql.DriverContext", new Object[] {
								runnable, ctx });
					}

					public String getHiveVersion() {
						return "Hive <=0.12";
					}
				},

				/* Hive 0.13 */
				new DriverContextCreate() {
					public DriverContext create(final Queue<Task<? extends Serializable>> runnable, Context ctx)
							throws Exception {
						// This signature takes only the context; the runnable queue is not used.
						return (DriverContext) reflect.newInstance("org.apache.hadoop.hive.ql.DriverContext",
								new Object[] { ctx });
					}

					public String getHiveVersion() {
						return "Hive 0.13";
					}
				} };
	}

	/* *** Execute task *** */
	private HiveTaskExecutor hiveTaskExecutor = null;

	/**
	 * Same selection scheme as createQueryPlan: the cached executor is used alone, otherwise
	 * executors are tried in order and the first success is stored.
	 */
	public int executeTask(BaseSemanticAnalyzer semanticAnalyzer, HiveSession sessionStatic,
			Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
			QueryPlan queryPlan) {

		if (hiveTaskExecutor != null) {
			try {
				return hiveTaskExecutor.execute(semanticAnalyzer, sessionStatic, task, conf, context, driverContext, queryPlan);
			} catch (Throwable e) {
				throw new RuntimeException("Unable to instantiate an instance of a DriverContext", e);
			}
		}

		Throwable ex = null;
		for (HiveTaskExecutor executor : getHiveTaskExecutors()) {
			try {
				// The same task object goes to every executor in turn, so a later executor may
				// receive a task an earlier one already partly initialized before failing.
				int rc = executor.execute(semanticAnalyzer, sessionStatic, task, conf, context, driverContext, queryPlan);
				hiveTaskExecutor = executor;
				return rc;
			} catch (Throwable e) {
				logger.error("Failed tentative to create a HiveTaskExecutor (" + executor.getHiveVersion() + ")", e);
				ex = e;
			}
		}
		throw new RuntimeException("Unable to instanciate HiveTaskExecutor", ex);
	}

	private HiveTaskExecutor[] getHiveTaskExecutors() {
		return new HiveTaskExecutor[] { new HiveTaskExecutor() {
			@Override
			public int execute(BaseSemanticAnalyzer semanticAnalyzer, HiveSession sessionStatic,
					Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
					QueryPlan queryPlan) {
				// Calls the compile-time Task methods directly; any Throwable they raise,
				// including errors from a mismatched signature, makes the loop move to the next
				// executor.
				task.initialize(conf, queryPlan, driverContext);
				return task.executeTask();
			}

			@Override
			public String getHiveVersion() {
				return "Hive <= 2.1";
			}
		}, new HiveTaskExecutor() {
			@Override
			public int execute(BaseSemanticAnalyzer semanticAnalyzer, HiveSession sessionStatic,
					Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
					QueryPlan queryPlan) throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
					IllegalAccessException, IllegalArgumentException, InvocationTargetException {
				// Query state and operation context are fetched reflectively and passed with the
				// plan and driver context to the four-argument initialize.
				Object queryState = reflect.call(semanticAnalyzer, "getQueryState", new Object[] {});
				Object opContext = reflect.call(context, "getOpContext", new Object[] {});
				reflect.call(task, "initialize", new Object[] { queryState, queryPlan, driverContext, opContext });
				return task.executeTask();
			}

			@Override
			public String getHiveVersion() {
				return "Hive 2.1";
			}
		}, new HiveTaskExecutor() {
			@Override
			public int execute(BaseSemanticAnalyzer semanticAnalyzer, HiveSession sessionStatic,
					Task<? extends Serializable> task, HiveConf conf, Context context, DriverContext driverContext,
					QueryPlan queryPlan) throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
					IllegalAccessException, IllegalArgumentException, InvocationTargetException {
				Object queryState = reflect.call(semanticAnalyzer, "getQueryState", new Object[] {});
				Object opContext = reflect.call(context, "getOpContext", new Object[] {});
				reflect.call(task, "initialize", new Object[] { queryState, queryPlan, driverContext, opContext });
				// executeTask is called reflectively with one null argument, and the returned
				// Integer is unboxed as the return code.
				return (Integer) reflect.call(task, "executeTask", new Object[] { null });
			}

			@Override
			public String getHiveVersion() {
				return "Hive 3";
			}
		} };
	}

	/**
	 * Token name to HiveParser constant. Only successful lookups are stored, so a missing token is
	 * looked up again on every call and fails each time.
	 */
	private Map<String, Integer> hiveTokens = Maps.newHashMap();

	/**
	 * Example: hiveToken("TOK_QUERY") first reads the static field TOK_QUERY of HiveParser from
	 * the configured loader, stores it, and answers later calls from the map.
	 */
	public int hiveToken(String token) {
		if (hiveTokens.containsKey(token)) {
			if (hiveTokens.get(token) == null) {
				throw new RuntimeException("Unable to find token \"" + token + "\"");
			} else {
				return hiveTokens.get(token);
			}
		} else {
			try {
				// A missing field, a non-integer value or a null value (failing the unboxing) are
				// all caught below and rethrown as RuntimeException naming the token.
				int tokenInt = (Integer) reflect.getStaticAttribute("org.apache.hadoop.hive.ql.parse.HiveParser", token);
				hiveTokens.put(token, tokenInt);
				return tokenInt;
			} catch (Throwable e) {
				throw new RuntimeException("Unable to find token \"" + token + "\"", e);
			}
		}
	}

	/* *** VariableSubstitution */
	private VariableSubstitutionCreate variableSubstitutionCreator = null;

	/**
	 * Even on the cached path each call builds a new substitutor instance, because the stored
	 * creator's create runs again.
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
				VariableSubstitutionWrapper variableSubtitution = creator.create();
				variableSubstitutionCreator = creator;
				return variableSubtitution;
			} catch (Throwable e) {
				logger.error("Failed tentative to create a VariableSubstitution (" + creator.getHiveVersion() + ")", e);
				ex = e;
			}
		}
		throw new RuntimeException("Unable to instantiate VariableSubstitutions", ex);
	}

	private VariableSubstitutionCreate[] getVariableSubstitutionCreators() {
		return new VariableSubstitutionCreate[] {
				/* Hive up to 2.0 */
				new VariableSubstitutionCreate() {
					public VariableSubstitutionWrapper create() throws Exception {
						// Older layout: VariableSubstitution in the ql.parse package with a
						// no-argument constructor.
						final Object substitutor = reflect.newInstance("org.apache.hadoop.hive.ql.parse.VariableSubstitution",
								new Object[] {});
						return new VariableSubstitutionWrapper() {
							@Override
							public String substitute(HiveConf conf, String command) {
								try {
									// Reflective failures are logged and yield null, so callers of
									// substitute must handle a null command.
									return (String) reflect.call(substitutor, "substitute", new Object[] { conf, command });
								} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
										| InvocationTargetException e) {
									logger.warn("Failed to substitute variables in " + command, e);
									return null;
								}
							}
						};
					}

					public String getHiveVersion() {
						return "Hive up to 2.0";
					}
				}, 
				/* Hive 2.0, in CDH 5.7 */
				new VariableSubstitutionCreate() {
					public VariableSubstitutionWrapper create() throws Exception {
						// Newer layout needs a HiveVariableSource, supplied as a dynamic proxy.
						// Any method whose name starts with getHiveVariable returns the variables
						// of the current thread's SessionState, read at call time; every other
						// method returns null.
						Object variableSource = reflect.getImplementationOf("org.apache.hadoop.hive.conf.HiveVariableSource",
								new InvocationHandler() {
									@Override
									public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
										if (method.getName().startsWith("getHiveVariable")) {
											return SessionState.get().getHiveVariables();
										}
										return null;
									}
								});
						// The substitutor from the conf package is built around that proxy.
						final Object substitutor = reflect.newInstance("org.apache.hadoop.hive.conf.VariableSubstitution",
								new Object[] { variableSource });
						return new VariableSubstitutionWrapper() {
							@Override
							public String substitute(HiveConf conf, String command) {
								try {
									// Same failure handling as the older wrapper: log and return
									// null.
									return (String) reflect.call(substitutor, "substitute", new Object[] { conf, command });
								} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
										| InvocationTargetException e) {
									logger.warn("Failed to substitute variables in " + command, e);
									return null;
								}
							}
						};
					}

					public String getHiveVersion() {
						return "Hive 2.0, in CDH 5.7";
					}
				} };
	}

	/* SemanticAnalyze */
	private SemanticAnalyzerCreate semanticAnalyzerCreator = null;

	/**
	 * Like createDriverContext, returns null when every creator fails; the cached path instead
	 * throws.
	 */
	public BaseSemanticAnalyzer createSemanticAnalyzer(HiveConf conf, ASTNode tree) {
		if (semanticAnalyzerCreator != null) {
			try {
				return semanticAnalyzerCreator.create(conf, tree);
			} catch (Throwable e) {
				throw new RuntimeException("Unable to instantiate an instance of a SemanticAnalyzer", e);
			}
		}

		for (SemanticAnalyzerCreate creator : getSemanticAnalyzerCreators()) {
			try {
				BaseSemanticAnalyzer analyzer = creator.create(conf, tree);
				semanticAnalyzerCreator = creator;
				return analyzer;
			} catch (Throwable e) {
				logger.error("Failed tentative to create a SemanticAnalyzer (" + creator.getHiveVersion() + ")", e);
			}
		}
		logger.error("Unable to instanciate SemanticAnalyzer");
		return null;
	}

	private SemanticAnalyzerCreate[] getSemanticAnalyzerCreators() {
		return new SemanticAnalyzerCreate[] {
				/* Hive <= 2.1 */
				new SemanticAnalyzerCreate() {
					public BaseSemanticAnalyzer create(HiveConf conf, ASTNode tree) throws Exception {
						// Older factory signature takes the configuration and tree directly.
						return (BaseSemanticAnalyzer) reflect.callStatic("org.apache.hadoop.hive.ql.parse.SemanticAnalyzerFactory",
								"get", new Object[] { conf, tree });
					}

					public String getHiveVersion() {
						return "Hive <= 2.1";
					}
				}, 
				
				/* Hive 2.1 */
				new SemanticAnalyzerCreate() {
					public BaseSemanticAnalyzer create(HiveConf conf, ASTNode tree) throws Exception {

						// Newer factory signature needs a QueryState built from the configuration,
						// so the first variant fails first and this one is reached second.
						Object queryState = reflect.newInstance("org.apache.hadoop.hive.ql.QueryState", new Object[] { conf });
						return (BaseSemanticAnalyzer) reflect.callStatic("org.apache.hadoop.hive.ql.parse.SemanticAnalyzerFactory",
								"get", new Object[] { queryState, tree });
					}

					public String getHiveVersion() {
						return "Hive 2.1";
					}
				} };
	}

	/**
	 * Static, so it is initialized with the class and available to every instance method and
	 * anonymous strategy above despite being declared last.
	 */
	private static Logger logger = Logger.getLogger(ReflectedHiveCallCache.class);
}
