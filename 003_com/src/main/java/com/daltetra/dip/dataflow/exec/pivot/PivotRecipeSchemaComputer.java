/*
 * Computes a pivot recipe's output schema without running the recipe, using the modality lists
 * recorded in the output dataset's schema metadata. setPayload must run first, because it loads
 * the params that every later step reads. getSchemasForOutputRole_NT checks the recipe and refuses
 * to compute when the params are in ALWAYS mode or the stored modalities no longer match the
 * current pivots. Otherwise it passes the input schema, identifiers and stored modalities to
 * PivotSchemaGenerator, then writes the snapshot back onto the new schema. The static helpers read
 * that metadata, one matching pivots by key columns and the other strictly by position.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.PivotRecipeService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PivotRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
	
	@Autowired
	private PivotRecipeService service;
	@Autowired 
	private TransactionService transactionService;
	@Autowired
	private VisualSQLRecipesBaseService visualRecipesService;
	
	/**
	 * Only setPayload sets this, and the code below reads it without null checks, so setPayload
	 * must be called before getSchemasForOutputRole_NT.
	 */
	private PivotRecipePayloadParams params;
	
	public PivotRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity){
		super(authCtx, activity);
	}

	@Override
	public void setPayload(String payload) {
		this.params = service.loadParams(payload, recipe);
	}

	@Override
	public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
			
			// In this mode no schema is produced here; DontWantToCompute reports that the recipe
			// is set to recompute its output schema itself.
			if (params.schemaComputation == PivotRecipePayloadParams.SchemaComputation.ALWAYS) {
				throw new RecipeSchemaComputer.DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_WITH_RECIPE_CONFIG, "Pivot recipe is in 'always recompute output schema' mode");
			}
			
			final AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
			final AnyLoc outputLoc = recipe.getSingleOutput("main").getLoc(recipe.projectKey);
			final Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);
			final Dataset outputDataset = datasetAccessService.getMandatory(outputLoc);

			List<String> identifiers = params.buildIdentifierList(inputDataset.getSchema());
			// Modalities are never queried here; they come only from the output schema's metadata.
			// A missing, unreadable or mismatched snapshot yields null, and the computation is
			// then refused.
			PivotElementsModalitiesSnapshot pivotElementsModalitiesStrict = getPivotElementsModalitiesIfUptodate(params, outputDataset.getSchema());
			if (pivotElementsModalitiesStrict == null) {
				throw new RecipeSchemaComputer.DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_WITH_RECIPE_CONFIG, "Modality lists stored in output schema are not up-to-date");
			}

			final VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
			SQLDialect dialect = visualRecipesService.getDialect(authCtx, activity, selectedEngine);
			final boolean lowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
			// The dialect from the selected engine bounds the modality length passed to the
			// generator, and the engine also decides whether column names are lowercased.
			final Schema outputSchema = new PivotSchemaGenerator(params).generate(
					inputDataset.getSchema(),
					identifiers,
					pivotElementsModalitiesStrict.pivotElementsModalities,
					params.getModalityMaxLength(dialect),
					lowercaseColumns);
			// Storing the strict snapshot on the returned schema lets a later call find the same
			// modality lists in the output schema's metadata.
			outputSchema.metadata = JSON.toJsonObject(pivotElementsModalitiesStrict);
			return Lists.newArrayList(outputSchema);
		}
	}
	
	/**
	 * Lenient read that returns one entry per current pivot, in current order. Each entry takes
	 * the stored list whose pivot has the same key columns, or null when none matches; if several
	 * match, the loop keeps the last. Example: current [A, B] and stored [B', C], where B' shares
	 * B's keys, gives [(A, null), (B, B' modalities)].
	 */
	public static PivotElementsModalitiesSnapshot retrievePivotElementsModalities(PivotRecipePayloadParams params, Schema outputSchema) {
		JsonObject metadata = outputSchema.metadata;
		if (metadata == null) {
			logger.info("No metadata stored in schema");
			return null;
		}
		
		PivotElementsModalitiesSnapshot snapshot;
		try {
			snapshot = JSON.parse(metadata, PivotElementsModalitiesSnapshot.class);
		} catch (JsonSyntaxException e) {
			logger.error("Failed to read modalities from schema metadata", e);
			return null;
		}
				
		// Only engineType is carried over; pivot elements come from the current params, and the
		// stored ones serve only for matching.
		PivotElementsModalitiesSnapshot ret = new PivotElementsModalitiesSnapshot();
		ret.engineType = snapshot.engineType;
		
		// we retrieve the association with the valid pivot element only, using column names
		for (PivotElement pivot : params.pivots) {
			List<PivotedModality> found = null;
			for (PivotElementsModalitiesSnapshot.PivotElementsModalities stored : snapshot.pivotElementsModalities) {
				if (pivot.isSameKeyColumnsDefinition(stored.pivotElement)) {
					found = stored.pivotedModalities;
				}
			}
			ret.pivotElementsModalities.add(new PivotElementsModalitiesSnapshot.PivotElementsModalities(pivot, found));
		}
		return ret;
	}
	
	/**
	 * Strict read that needs exactly as many stored pivots as current ones, each with the same key
	 * definition at the same index. Example: 2 stored against 3 current returns null at the size
	 * check, and swapping two otherwise identical pivots fails the positional loop.
	 */
	public static PivotElementsModalitiesSnapshot getPivotElementsModalitiesIfUptodate(PivotRecipePayloadParams params, Schema outputSchema) {
		JsonObject metadata = outputSchema.metadata;
		if (metadata == null) {
			logger.info("No metadata stored in schema");
			return null;
		}
		
		PivotElementsModalitiesSnapshot snapshot;
		try {
			snapshot = JSON.parse(metadata, PivotElementsModalitiesSnapshot.class);
		} catch (JsonSyntaxException e) {
			logger.error("Failed to read modalities from schema metadata", e);
			return null;
		}
		
		if (snapshot.pivotElementsModalities.size() != params.pivots.size()) {
			logger.info("Metadata from schema has different pivots");
			return null;
		}
		
		for (int i = 0 ; i < params.pivots.size() ; i++) {
			PivotElement current = params.pivots.get(i);
			PivotElement stored = snapshot.pivotElementsModalities.get(i).pivotElement;
			if (!current.isSameKeyDefinition(stored)) {
				logger.info("Pivot referenced in metadata is different from current pivot : " + i);
				return null;
			}
		}
		
		
		PivotElementsModalitiesSnapshot ret = new PivotElementsModalitiesSnapshot();
		ret.engineType = snapshot.engineType;
		// Stored key values are kept, but each modality is rebuilt with the current pivot element
		// and slugification, so derived value columns follow current settings.
		final ModalitySlugifier modalitySlugifier = ModalitySlugifiers.getSlugifier(params.modalitySlugification);
		for (int i = 0 ; i < params.pivots.size() ; i++) {
			final List<PivotedModality> modalities = snapshot.pivotElementsModalities.get(i).pivotedModalities;
			final PivotElement pivotElement = params.pivots.get(i);
			ret.pivotElementsModalities.add(new PivotElementsModalitiesSnapshot.PivotElementsModalities(pivotElement, updateValueColumns(pivotElement, modalities, modalitySlugifier)));
		}
		return ret;
	}

	/**
	 * Rebuilds each modality from its keyValues alone and keeps the list order; everything else
	 * comes from fromModalities with the given pivot and slugifier.
	 */
	private static List<PivotedModality> updateValueColumns(PivotElement pivotElement, List<PivotedModality> modalities, ModalitySlugifier modalitySlugifier) {
		List<PivotedModality> ret = Lists.newArrayList();
		for (PivotedModality modality : modalities) {
			ret.add(PivotedModality.fromModalities(modality.keyValues, pivotElement, modalitySlugifier));
		}
		return ret;
		
	}
	
	
	private static Logger logger = Logger.getLogger("dip.recipe.pivot.schema.computer");
	
}
