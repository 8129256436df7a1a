/*
 * Creates and copies recipes whose outputs are several managed datasets grouped by role. create_NT
 * checks the recipe and parses per-role dataset settings from the creation JSON. It then prepares
 * and creates each output dataset, has the subclass fill their schemas through setOutputSchemas_T,
 * and saves them. Next it assigns zones, fixes dependencies, checks output ownership and saves the
 * recipe, all inside one write transaction that is committed last. copy_NT takes the same
 * ownership and save path for a copied recipe. Both end with saveOutputDatasetsSchema, which
 * reloads the outputs and asks the subclass again, but only for datasets still without columns.
 */
package com.daltetra.dip.recipes.common;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Creator base class for recipes requiring the creation of multiple output datasets.
 */
public abstract class MultipleOutputDatasetsRecipeCreator extends GenericRecipeCreator {

  /**
   * Filled by JSON.parse from the whole creation data: the outer key is the output role, the inner
   * key the dataset name. For example, {"main": {"ds_a": {...}}} yields one dataset "ds_a" under
   * role "main".
   */
  public static class MultipleOutputRecipeCreationSettings {
    /** Map of output datasets creation settings by recipe outputs role. */
    public Map<String, Map<String, ManagedDatasetsCreationService.ManagedDatasetCreationSettings>> outputDatasetsCreationSettingsByRole = new HashMap<>();
  }

  private static final DKULogger logger = DKULogger.getLogger("dku.recipes.multiple.outputs.creator");

  /**
   * Only forwards to GenericRecipeCreator; the flag for pre-filled params is handled there.
   */
  public MultipleOutputDatasetsRecipeCreator(AuthCtx authCtx, RecipeMeta meta, boolean allowPreFilledParams) {
    super(authCtx, meta, allowPreFilledParams);
  }

  @Override
  public RecipeCreator.CreationResult create_NT(SerializedRecipe sr, JsonObject creationData) throws Exception {
    // These checks throw IllegalArgumentException before any transaction is opened, so invalid
    // input writes nothing.
    Preconditions.checkArgument(StringUtils.isNotBlank(sr.getProjectKey()), "The recipe project key must be set");
    Preconditions.checkArgument(
        meta.getType().equals(sr.getType()),
        String.format("The recipe type must be '%s', got '%s'", meta.getType(), sr.getType()));
    Preconditions.checkArgument(StringUtils.isNotBlank(sr.name), "The recipe name must be set");

    logger.info("Create recipe params and payload");
    // Params are built before the transaction starts and are attached to the recipe only after its
    // name is final.
    RecipeParams recipeParams = makeInitialParams(sr, creationData);

    RecipeCreator.CreationResult createResult = new RecipeCreator.CreationResult();
    // Everything below runs in this one write transaction. If an exception escapes before the
    // commit further down, the transaction is closed without being committed.
    try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      logger.infoV("Save %s recipe", sr.getType());

      // The name is replaced before anything else uses the recipe. The dataset creation context
      // and the saved recipe therefore both see the final name.
      sr.name = recipeSaveService.transmogrifyName(sr.getProjectKey(), sr.name);
      sr.params = recipeParams;

      MultipleOutputRecipeCreationSettings settings = JSON.parse(creationData, MultipleOutputRecipeCreationSettings.class);

      String payload = makeInitialPayload(sr, creationData);

      Map<String, List<Dataset>> outputSerializedDatasetsByRole = new HashMap<>();
      for (Map.Entry<String, Map<String, ManagedDatasetsCreationService.ManagedDatasetCreationSettings>> entry : settings.outputDatasetsCreationSettingsByRole.entrySet()) {
        String role = entry.getKey();
        // The list is created before the inner loop, so a role with no datasets still reaches
        // setOutputSchemas_T with an empty list.
        outputSerializedDatasetsByRole.put(role, new ArrayList<>());
        for (Map.Entry<String, ManagedDatasetsCreationService.ManagedDatasetCreationSettings> outputDatasetCreationSettingsEntry : entry.getValue().entrySet()) {
          String outputDatasetName = outputDatasetCreationSettingsEntry.getKey();
          ManagedDatasetsCreationService.ManagedDatasetCreationSettings outputDatasetCreationSettings = outputDatasetCreationSettingsEntry.getValue();
          // Each dataset is prepared from its settings, attached to its own zone, then created.
          // The list holds the Dataset rebuilt from what create returned, not the prepared object.
          Dataset outputDataset = mdcService.prepare(authCtx, sr.projectKey, outputDatasetName, outputDatasetCreationSettings);
          SerializedDataset sd = outputDataset.serialize();
          flowZonesService.attachObjectToZone(outputDatasetCreationSettings.zone, sd.getProjectKey(), sd);
          logger.info("Creating dataset " + JSON.prettyLog(sd));
          DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildFromRecipe(sr);
          WithMessages<SerializedDataset> createdDataset = datasetSaveService.create(sr.projectKey, sd, dsCtx, authCtx);
          // Messages from every dataset creation are collected into the result rather than failing
          // the call.
          createResult.messages.mergeFrom(createdDataset.messages);
          outputSerializedDatasetsByRole.get(role).add(Dataset.fromSerialized(createdDataset.value));
        }
      }

      // Save output datasets schema
      setOutputSchemas_T(sr, payload, outputSerializedDatasetsByRole);
      // Flattens all roles into one list, so a dataset is saved once per list entry. Schemas set
      // by the subclass are persisted here with saveWithoutEvents.
      for (Dataset outputDataset : outputSerializedDatasetsByRole.values().stream().flatMap(Collection::stream).toList()) {
        SerializedDataset sds = outputDataset.serialize();
        WithMessages<SerializedDataset> savedDataset = datasetSaveService.saveWithoutEvents(sr.projectKey, outputDataset.getName(), sds, authCtx);
        createResult.messages.mergeFrom(savedDataset.messages);
      }

      // Attach to zone
      if (creationData.has("zone")) {
        // The zone value must be a JSON primitive for getAsString. A missing key falls to the
        // input-zone path in assignZone.
        assignZone(sr, creationData.get("zone").getAsString());
      } else {
        assignZone(sr, null);
      }

      // Fixup deps
      new PDepsFixuper().fixupInPlace(sr);

      // check if allowed to modify the datasets
      checkOutputOwnership_T(sr);
      // The recipe is saved only after dependencies are fixed and output ownership is checked.
      SerializedRecipe savedSr = recipeSaveService.save(authCtx, sr.getProjectKey(), sr, payload);

      // Second schema pass, run against the outputs of the saved recipe. Datasets that got columns
      // in the first pass are skipped.
      InfoMessage.InfoMessages msg = saveOutputDatasetsSchema(savedSr, payload);
      createResult.messages.mergeFrom(msg);

      rwt.commit(String.format("Created %s recipe: %s", sr.getType(), sr.getFullId()));

      // The id is the saved recipe's name, which may differ from the name in the request.
      createResult.withId(savedSr.name);
    }
    return createResult;
  }

  @Override
  public void assignZone(SerializedRecipe sr, String recipeZone) throws IOException {
    // A blank or null zone means the recipe follows its input zone and may pull its outputs along
    // with it.
    if (StringUtils.isBlank(recipeZone)) {
      // Attach the recipe and its outputs to the input zone
      recipeZone = flowZonesService.retrieveInputZone(sr);
      flowZonesService.attachObjectToZone(recipeZone, sr.projectKey, sr);
      for (SerializedRecipe.RecipeOutput output: sr.getFlatOutputs()) {
        DatasetLocUtils.DatasetLoc dsLoc = DatasetLocUtils.resolveSmart(sr.getProjectKey(), output.ref);
        SerializedDataset outputSds = datasetAccessService.getMandatoryUnsafe(dsLoc).getModel();
        String outputZone = flowZonesService.retrieveZone(sr.getProjectKey(), outputSds);
        // Move this output only if it has no zone or sits in the default zone
        if (outputZone == null || (!Objects.equals(outputZone, recipeZone) && Objects.equals(outputZone, "default"))) {
          flowZonesService.attachObjectToZone(recipeZone, sr.getProjectKey(), outputSds);
        }
      }
    } else {
      // Attach only the recipe to the specified zone
      flowZonesService.attachObjectToZone(recipeZone, sr.projectKey, sr);
    }
  }

  @Override
  public RecipeCreator.CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
    // Fails before any transaction when the recipe description marks the type as not copiable.
    Preconditions.checkArgument(meta.getRecipeDesc().copiable, String.format("Recipe '%s' cannot be copied", meta.getType()));

    RecipeCreator.CreationResult createResult = new RecipeCreator.CreationResult();
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      SerializedRecipe.SerializedRecipeAndPayload copy = copyCore(projectKey, source.recipe, source.payload, copyData);
      SerializedRecipe sr = copy.recipe;

      // Fixup deps
      new PDepsFixuper().fixupInPlace(sr);

      checkOutputOwnership_T(sr);
      // Unlike create_NT, the copy goes through recipeSaveService.create, after dependency fixup
      // and the ownership check.
      SerializedRecipe savedSr = recipeSaveService.create(authCtx, projectKey, sr, copy.payload);

      InfoMessage.InfoMessages msg = saveOutputDatasetsSchema(savedSr, copy.payload);
      createResult.messages.mergeFrom(msg);

      t.commitV("Created %s recipe %s", savedSr.type, savedSr.name);
      createResult.withId(savedSr.name);
    }
    return createResult;
  }

  /**
   * Collects, per role, only the outputs whose schema has no columns, and hands them to
   * setOutputSchemas_T. Each of them is then saved with the regular save call. Example: role
   * "main" with ds_a (no columns) and ds_b (3 columns) gives {"main": [ds_a]}. A role whose
   * outputs all have schemas keeps an empty list.
   */
  private InfoMessage.InfoMessages saveOutputDatasetsSchema(SerializedRecipe recipe, String payload) throws Exception {
    InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    Map<String, List<Dataset>> outputDatasetsByRole = new HashMap<>();
    for (String role : recipe.getOutputsUnsafe().keySet()) {
      outputDatasetsByRole.put(role, new ArrayList<>());
      for (SerializedRecipe.RecipeOutput output: recipe.getOutputsForRole(role)) {
        DatasetLocUtils.DatasetLoc dsLoc = DatasetLocUtils.resolveSmart(recipe.getProjectKey(), output.ref);
        // getMandatory reads the stored dataset, so schemas saved earlier in create_NT are seen
        // here.
        Dataset outputDs = datasetAccessService.getMandatory(dsLoc);
        if (outputDs.getSchema().columns.isEmpty()) {
          logger.infoV("Setting schema for output dataset '%s' with role '%s'", outputDs.getName(), role);
          outputDatasetsByRole.get(role).add(outputDs);
        } else {
          logger.infoV("Output dataset '%s' with role '%s' already has a schema", outputDs.getName(), role);
        }
      }
    }
    setOutputSchemas_T(recipe, payload, outputDatasetsByRole);

    for (Dataset outputDataset : outputDatasetsByRole.values().stream().flatMap((Collection::stream)).toList()) {
      WithMessages<SerializedDataset> saveResult = datasetSaveService.save(
          outputDataset.getDatasetLoc(),
          outputDataset.serialize(),
          authCtx);
      messages.mergeFrom(saveResult.messages);
    }
    return messages;
  }

  /**
   * Updates the dataset schemas of this recipe.
   *
   * @param sr             the recipe which output dataset schemas need an update.
   * @param payload        the recipe payload.
   * @param outputDatasets the datasets for which the schema needs to be updated, by role
   * @throws Exception if an error occurs while updating the dataset schemas.
   */
  protected abstract void setOutputSchemas_T(
      SerializedRecipe sr,
      String payload,
      Map<String, List<Dataset>> outputDatasets
  )
      throws Exception;
}
