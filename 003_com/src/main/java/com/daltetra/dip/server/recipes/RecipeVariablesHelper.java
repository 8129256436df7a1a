/*
 * Collects the variables a recipe can substitute into its code and, for queries, performs that
 * substitution. Flow variables (partitioning, WHERE-clause and SQL table names) come from the
 * recipe's runnable subgraph, and user variables come from the project's VariablesContext. Both
 * are merged into one map, with user values added last so they replace flow values of the same
 * name. The map is then stored key-sorted in a RecipeSubstitutionVariablesResult. When an enabled
 * variables-expansion loop yields an item, that item is pushed on DynamicLevelsStack before
 * variables are resolved and popped afterwards, so each push must be paired with exactly one pop.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Helper service that computes variables available for recipe substitution
 */
@Service
public class RecipeVariablesHelper {

	@Autowired
	private DatasetsDAO datasetsDAO;

	@Autowired
	private VariablesService variablesService;

	@Autowired
	private TransactionService transactionService;

	public RecipeVariablesHelper() {
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * FLOW marks values computed from the recipe's flow graph, and USER marks values taken from
	 * the project variables context.
	 */
	public enum VariableType {
		FLOW, USER
	}

	public static class AvailableVariable {
		public String value;
		public VariableType type;

		public AvailableVariable() {
		}

		public AvailableVariable(String value, VariableType type) {
			this.value = value;
			this.type = type;
		}
	}

	public static class RecipeSubstitutionVariablesResult {
		public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
		public String substituted;
		public Pair<String[], Integer[]> substitutedAndSplit;
		public LinkedHashMap<String, AvailableVariable> substitutionVariables;
		public boolean substitutionOK;
		public Exception substitutionError;

		/**
		 * Replaces any previous map with a LinkedHashMap filled in natural key order, so iteration
		 * is alphabetical; for example, input keys {b, a} come out as a, b.
		 */
		public void setVariables(Map<String, AvailableVariable> variables) {
			substitutionVariables = new LinkedHashMap<>();
			for (Map.Entry<String, AvailableVariable> entry : Ordering.natural().onResultOf(new Function<Map.Entry<String, AvailableVariable>, String>() {
				@Override
				public String apply(Map.@Nullable Entry<String, AvailableVariable> arg0) {
					return arg0.getKey();
				}
			}).sortedCopy(variables.entrySet())) {
				substitutionVariables.put(entry.getKey(), entry.getValue());
			}
		}

		/**
		 * substitutionOK is only set by getRecipeVariablesAndSubstitute, so results built by
		 * getRecipeVariables or getRecipeVariablesNoPartition always reach this throw.
		 */
		public void throwIfSubstitutionError() throws Exception {
			if (!substitutionOK) {
				if (substitutionError != null) {
					throw substitutionError;
				}
				throw new Exception("Variable substitution failed");
			}
		}

		/**
		 * Records the failure as a fatal message instead of throwing it, and returns
		 * substitutionOK so the caller can decide whether to continue.
		 */
		public boolean checkSubstitutionError(InfoMessage.InfoMessages messages) throws Exception {
			if (!substitutionOK) {
				if (substitutionError != null) {
					messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Variable substitution error: %s",
							ExceptionUtils.getMessageWithCauses(substitutionError));
				} else {
					messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Variable substitution error");
				}
			}
			return substitutionOK;
		}
	}

	/**
	 * Only the first ${DKU_ token is reported, and the closing brace is cut off; for example, "a
	 * ${DKU_X} ${DKU_Y}" warns about "${DKU_X". Without a closing brace, the token runs to the end
	 * of the string.
	 */
	private static void checkVariableSubstitutions(InfoMessage.InfoMessages messages, String substitutedCode) {
		if (substitutedCode.contains("${DKU_")) {
			int from = substitutedCode.indexOf("${DKU_");
			int to = substitutedCode.indexOf("}", from);
			if (to == -1) to = substitutedCode.length();
			String offendingVariable = substitutedCode.substring(from, to);
			messages.withWarningV(RecipeCodes.WARN_RECIPE_UNKNOWN_VARIABLE_SUBSTITUTION, "Unrecognized substitution variable: %s", offendingVariable);
		}
	}

	public VariablesContext getVariablesContext(AuthCtx authCtx) {
		return getVariablesContext(authCtx, null, null);
	}

	public VariablesContext getVariablesContext(AuthCtx authCtx, String recipeProjectKey) {
		return getVariablesContext(authCtx, recipeProjectKey, null);
	}

	/**
	 * A null project key resolves global variables instead of project ones. Any dynamic level
	 * pushed for the loop config is popped in finally, even if resolution throws.
	 */
	public VariablesContext getVariablesContext(AuthCtx authCtx, String recipeProjectKey, VariablesExpansionLoopConfig veLoopConfig) {
		boolean pushedADynamicLevel = pushDynamicLevelIfAny(authCtx, recipeProjectKey, veLoopConfig);
		try {
			if (recipeProjectKey != null) {
				return variablesService.getForProject(recipeProjectKey);
			} else {
				return variablesService.getForGlobal();
			}
		} finally {
			if (pushedADynamicLevel) popDynamicLevel();
		}
	}

	/**
	 * Rejects a null or blank key up front. The result holds only USER variables, with no
	 * partitioning, WHERE-clause or table variables.
	 */
	public RecipeSubstitutionVariablesResult getRecipeVariablesNoPartition(AuthCtx authCtx, String recipeProjectKey, VariablesExpansionLoopConfig veLoopConfig) {

		if (StringUtils.isBlank(recipeProjectKey))
			throw new IllegalArgumentException("recipeProjectKey is empty");

		VariablesContext vc = getVariablesContext(authCtx, recipeProjectKey, veLoopConfig);

		Map<String, AvailableVariable> map = new HashMap<>();

		for (Map.Entry<String, String> e : vc.getAllVariables().entrySet()) {
			map.put(e.getKey(), new AvailableVariable(e.getValue(), VariableType.USER));
		}

		RecipeSubstitutionVariablesResult ret = new RecipeSubstitutionVariablesResult();
		ret.setVariables(map);
		return ret;
	}

	/**
	 * No substitution is done here, and a null dialect skips the WHERE-clause variables. Unlike
	 * getRecipeVariablesAndSubstitute, this method opens no transaction itself.
	 */
	public RecipeSubstitutionVariablesResult getRecipeVariables(AuthCtx authCtx, String recipeProjectKey, RecipeRunnableSubgraph testSubgraph, SQLDialect dialect) throws IOException, CodedException, DKUSecurityException {

		Map<String, String> substitutions = new HashMap<>();
		FlowVariables.addPartitioningVariables(authCtx, substitutions, testSubgraph, datasetsDAO);

		if (dialect != null) {
			FlowVariables.addWhereClauseVariables(substitutions, testSubgraph, datasetsDAO, dialect);
		}

		substitutions.putAll(FlowVariables.getSQLTableVariables(authCtx, testSubgraph.getRecipe().getModel()));

		Map<String, String> userVariables = variablesService.getForProject(recipeProjectKey).getAllVariables();

		Map<String, AvailableVariable> map = new HashMap<>();

		for (Map.Entry<String, String> e : substitutions.entrySet()) {
			map.put(e.getKey(), new AvailableVariable(e.getValue(), VariableType.FLOW));
		}

		// User variables are added after flow ones, so a user variable with the same name as a
		// flow variable replaces it in the result.
		for (Map.Entry<String, String> e : userVariables.entrySet()) {
			map.put(e.getKey(), new AvailableVariable(e.getValue(), VariableType.USER));
		}

		RecipeSubstitutionVariablesResult ret = new RecipeSubstitutionVariablesResult();
		ret.setVariables(map);
		return ret;
	}

	public RecipeSubstitutionVariablesResult getRecipeVariablesAndSubstitute(AuthCtx authCtx, String recipeProjectKey, RecipeRunnableSubgraph testSubgraph, PreprocessedQueryForSubstitution preprocessedQuery, VariablesExpansionLoopConfig veLoopConfig) throws IOException, CodedException, DKUSecurityException {

		Map<String, String> substitutions = new HashMap<>();
		// All flow variables are gathered within one read transaction.
		try (Transaction t = transactionService.retrieveOrBeginRead()) {
			FlowVariables.addPartitioningVariables(authCtx, substitutions, testSubgraph, datasetsDAO);
			if (preprocessedQuery.dialect != null) {
				FlowVariables.addWhereClauseVariables(substitutions, testSubgraph, datasetsDAO, preprocessedQuery.dialect);
			}

			substitutions.putAll(FlowVariables.getSQLTableVariables(authCtx, testSubgraph.getRecipe().getModel()));
		}

		RecipeSubstitutionVariablesResult ret = new RecipeSubstitutionVariablesResult();

		// Flow variables are substituted before user variables are expanded. Any ${DKU_ token
		// still present at this point therefore matches no known flow variable and triggers the
		// warning.
		String flowSubstituted = FlowVariables.substitute(substitutions, preprocessedQuery.query);
		checkVariableSubstitutions(ret.messages, flowSubstituted);

		Map<String, String> userVariables = variablesService.getForProject(recipeProjectKey).getAllVariables();
		Map<String, AvailableVariable> map = new HashMap<>();

		for (Map.Entry<String, String> e : substitutions.entrySet()) {
			map.put(e.getKey(), new AvailableVariable(e.getValue(), VariableType.FLOW));
		}

		for (Map.Entry<String, String> e : userVariables.entrySet()) {
			map.put(e.getKey(), new AvailableVariable(e.getValue(), VariableType.USER));
		}

		ret.setVariables(map);

		// The loop item is pushed only after the variable map is built. It therefore affects the
		// expand call and the per-statement substitution, but not the listed variables.
		boolean pushedADynamicLevel = pushDynamicLevelIfAny(authCtx, recipeProjectKey, veLoopConfig);
		try {
			// Now do the actual variable substitution
			try (Transaction t = transactionService.retrieveOrBeginRead()) {
				// substitutionOK becomes true as soon as expansion succeeds, before the
				// per-statement work below runs.
				ret.substituted = variablesService.getForProject(recipeProjectKey).expand(flowSubstituted);
				ret.substitutionOK = true;

				if (preprocessedQuery.dialect != null) {
					// The statement array from preprocessedQuery is overwritten in place and the
					// same Pair is returned. Each statement is substituted and stripped of
					// comments from its pre-split text, not from ret.substituted.
					Pair<String[], Integer[]> splitWithLineOffsets = preprocessedQuery.splitWithLineOffsets;
					for (int i = 0; i < splitWithLineOffsets.first.length; ++i) {
						splitWithLineOffsets.first[i] = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtx,
								recipeProjectKey, testSubgraph, splitWithLineOffsets.first[i],
								preprocessedQuery.dialect, false);
					}
					ret.substitutedAndSplit = splitWithLineOffsets;
				}
				return ret;
			} catch (Exception e) {
				logger.error("Failed to substitute variables in '" + flowSubstituted + "'", e);
				ret.substitutionError = e;
				return ret;
			}
		} finally {
			if (pushedADynamicLevel) popDynamicLevel();
		}
	}

	/**
	 * Returns true only when a dynamic level was actually pushed, which lets callers pop exactly
	 * once. Only the first loop item is used; an empty iteration pushes nothing.
	 */
	private boolean pushDynamicLevelIfAny(AuthCtx authCtx, String recipeProjectKey, VariablesExpansionLoopConfig veLoopConfig) {
		if (recipeProjectKey != null && veLoopConfig != null
				&& veLoopConfig.isEnabled()) {

			VariablesExpansionLoopItemsIterable iterable = new VariablesExpansionLoopItemsIterable(authCtx, recipeProjectKey, veLoopConfig);

			Iterator<JsonObject> it = iterable.iterator();
			if (it.hasNext()) {
				DynamicLevelsStack.pushLevel(it.next());
				return true;
			}
		}
		return false;
	}

	private void popDynamicLevel() {
		DynamicLevelsStack.popLevel();
	}

	/**
	 * Used to log substitution failures caught in getRecipeVariablesAndSubstitute.
	 */
	private final static Logger logger = Logger.getLogger("dku.recipe.variables");

}
