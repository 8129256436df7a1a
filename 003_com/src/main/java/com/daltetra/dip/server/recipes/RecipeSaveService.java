/*
 * Persists recipe definitions and their payloads inside the current write transaction. It creates,
 * saves, renames, changes the type of and deletes recipes, and picks unique recipe names. Most
 * mutating methods first run license and permission checks (failIfNotAllowed, and except in
 * saveNoVersionNorNotifications, failIfCodeEnvNotUsable). They then adjust version tags or custom
 * fields and queue a change event that PubSub publishes only after the transaction. The write
 * itself goes through saveInternal or changeTypeInternal, which run the pre-save policy hook
 * before touching the DAO. Because the transaction comes from TransactionContext.retrieveWrite,
 * callers of the public mutators other than rename must already hold an open write transaction.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeTester;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecipeSaveService {

    /**
     * Result holder with a problem flag and a list of datasets to act on; the list starts empty
     * rather than null.
     */
    public static class RecipeSchemaUpdatedWarnings {
        public boolean hasAnyProblem;
        public List<DatasetLocUtils.DatasetLoc> datasetsNeedingAction = new ArrayList<>();
    }

    @Autowired private RecipesDAO recipesDAO;
    @Autowired private PubSubService pubSub;
    @Autowired private ITaggingService taggingService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private TaggableObjectDiffService colaborativeMetadataDiffService;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private JupyterService jupyterService;
    @Autowired private CodeEnvPermissionsService codeEnvPermissionsService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private ContinuousActivitiesManager continuousActivitiesManager;
    @Autowired private FlowZonesService flowZonesService;

    /**
     * Reads the recipe's zone before detaching it so the renamed recipe can be put back into that
     * same zone. Detaching must use the old name, so it happens before the DAO rename. The queued
     * RECIPE_RENAME event carries the old name as the object id and the new name as an extra
     * argument.
     */
    public void rename(RWTransaction t, String projectKey, String oldName, String newName) throws Exception {
        SmartObjectRef oldRecipeRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.RECIPE, oldName);
        String currentZone = flowZonesService.retrieveZone(projectKey, oldRecipeRef);
        flowZonesService.detachObjectFromZone(projectKey, oldRecipeRef);

        recipesDAO.rename(projectKey, oldName, newName);
        jupyterService.updateNotebookForRecipeRenaming(projectKey, oldName, newName);

        JsonObject details = new JsonObject();
        // Details are filled only for a real rename; a blank old name or an unchanged name leaves
        // the details object empty.
        if (StringUtils.isNotBlank(oldName) && !oldName.equals(newName)) {
            details.addProperty("oldName", oldName);
            details.addProperty("newName", newName);
        }

        flowZonesService.attachObjectToZone(currentZone, projectKey, SmartObjectRef.fromSmartName(ITaggingService.TaggableType.RECIPE, newName), true);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, oldName, t.getUser(),
                TaggableObjectChangedEvent.ActionType.RECIPE_RENAME, newName).withDetails(details));
    }

    /** Generate a new recipe name by:
     * * Using the output name when it makes sense, hence "compute_" + output dataset name
     * * Transmogrifying it for uniqueness
     */
    public String smartRename(String projectKey, String name, Map<String, String> datasetNames) throws IOException {
        // Example: name "compute_sales" with datasetNames {"sales" -> "sales_v2"} gives base
        // "compute_sales_v2", which is then made unique. Names without the prefix, or whose suffix
        // is not a key in the map, are passed on unchanged.
        String newBaseName = name;
        if (name.startsWith("compute_")) {
            // The prefix is 8 characters, so for "compute_sales" (13 characters) this keeps the
            // rightmost 5, which is "sales".
            String datasetName = StringUtils.right(name, name.length() - "compute_".length());
            if (datasetNames.containsKey(datasetName)) {
                newBaseName = "compute_" + datasetNames.get(datasetName);
            }
        }
        return transmogrifyName(projectKey, newBaseName);
    }

    /** Returns an unique recipe name from the input, keeping it as close as possible to the input */
    public String transmogrifyName(String projectKey, String name) throws IOException {
        // Every recipe name already in the project is registered first, so the transmogrified
        // result cannot collide with any of them.
        StringTransmogrifier st = new StringTransmogrifier(true);
        for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
            st.addAlreadyTransmogrified(sr.name);
        }
        return st.transmogrify(name);
    }

    /**
     * Works on a deep copy, so the caller's object is not touched by the version-tag and
     * custom-field enrichment; the enriched copy is what gets stored and returned. Permission and
     * code-env checks run before the duplicate-name check, with no previous params given to the
     * code-env check.
     */
    public SerializedRecipe create(String projectKey, SerializedRecipe sr, String payload) throws IOException, SQLException, DKUSecurityException, UnauthorizedException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        sr = (SerializedRecipe)JSON.deepCopy(sr);
        failIfNotAllowed(sr, payload);
        failIfCodeEnvNotUsable(sr, null, t.getUser());

        // An existing recipe with the same name aborts creation; create never overwrites.
        if (recipesDAO.getOrNullUnsafe(projectKey, sr.name) != null) {
            throw ErrorContext.iaef("Recipe %s already exists", sr.name);
        }
        taggableObjectsService.handleCreationVersionTagOnObjectCreation(sr);
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(sr);

        // The event is only queued here, so a failure in saveInternal later in the transaction
        // means it is never published.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, sr.name, t.getUser(),
                TaggableObjectChangedEvent.ActionType.RECIPE_CREATE));

        saveInternal(projectKey, sr, payload);
        return sr;
    }

    /** Save a recipe without sending the PubSub events or updating the version tag */
    public SerializedRecipe saveNoVersionNorNotifications(String projectKey, SerializedRecipe sr, String payload)
            throws IOException, SQLException, DKUSecurityException, UnauthorizedException, CodedException {
        // Unlike save, there is no deep copy and no code-env check, so the given object is stored
        // as is. The assert fires only when JVM assertions are enabled; otherwise a missing recipe
        // is simply written.
        failIfNotAllowed(sr, payload);
        SerializedRecipe preExisting = recipesDAO.getOrNullUnsafe(projectKey, sr.name);
        assert (preExisting != null);
        saveInternal(projectKey, sr, payload);
        return sr;
    }

    public SerializedRecipe save(String projectKey, SerializedRecipe sr, String payload) throws IOException, DKUSecurityException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Deep copy for the same reason as in create: version-tag handling mutates the recipe that
        // gets saved and returned.
        sr = (SerializedRecipe)JSON.deepCopy(sr);
        failIfNotAllowed(sr, payload);

        // save works as an upsert, because a null pre-existing recipe is accepted by every later
        // step.
        SerializedRecipe preExisting = recipesDAO.getOrNullUnsafe(projectKey, sr.name);
        if (preExisting != null)
            logger.debug("Saving recipe (with pre-existing)");
        else
            logger.debug("Saving recipe (with no pre-existing)");

        // The pre-existing recipe, if any, is passed so the code-env permission check can compare
        // the old and new params.
        failIfCodeEnvNotUsable(sr, preExisting, t.getUser());

        taggableObjectsService.handleCreationVersionTagOnObjectUpdateNullAllowed(sr, preExisting);

        TaggableObjectDiffService.TaggableObjectsDiff
                diff = colaborativeMetadataDiffService.diff(preExisting, sr, t.getUser().getIdentifier());
        // Exactly one event is queued: the metadata diff event when tracked metadata changed,
        // otherwise a generic RECIPE_EDIT event.
        if (diff.metadataChanged())
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        else {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, sr.name, t.getUser(),
                    TaggableObjectChangedEvent.ActionType.RECIPE_EDIT));
        }

        saveInternal(projectKey, sr, payload);
        return sr;
    }

    public SerializedRecipe changeType(String projectKey, String name, String newType) throws IOException, DKUSecurityException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // The stored recipe is copied and its type replaced before the checks run, so licensing
        // and permissions are judged against the new type.
        SerializedRecipe sr = recipesDAO.getOrNullUnsafe(projectKey, name);
        String payload = recipesDAO.getPayloadOrNull(projectKey, name);
        sr = (SerializedRecipe)JSON.deepCopy(sr);
        sr.type = newType;
        failIfNotAllowed(sr, payload);
        // The same copy is passed as both new and previous recipe, so the previous params seen by
        // the code-env check are the already modified ones.
        failIfCodeEnvNotUsable(sr, sr, t.getUser());

        VersionTag existingTag = sr.versionTag;
        // The version tag is bumped here explicitly, because changeTypeInternal does not go
        // through the tag handling that save uses.
        sr.versionTag = VersionTag.increment(existingTag, t.getUser().getIdentifier());

        TaggableObjectDiffService.TaggableObjectsDiff diff = colaborativeMetadataDiffService.diff(sr, sr, t.getUser().getIdentifier());

        if (diff.metadataChanged())
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        else {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, sr.name, t.getUser(),
                    TaggableObjectChangedEvent.ActionType.RECIPE_EDIT));
        }

        // Only the type is rewritten through the DAO; the loaded payload is used solely for the
        // permission checks.
        changeTypeInternal(projectKey, sr, newType);
        return sr;
    }

    public void delete(String projectKey, String name) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        JsonObject details = new JsonObject();

        // Get for details
        try {
            // Looking up the recipe is best effort and only serves the policy hook, zone cleanup
            // and event details. A CodedException, such as a refusal from the pre-delete hook,
            // aborts the deletion. Any other failure is swallowed and deletion continues with
            // empty details.
            SerializedRecipe sr = recipesDAO.getOrNull(projectKey, name);
            if (sr != null) {
                customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), sr);
                flowZonesService.cleanupObjectFromZones(projectKey, sr);
                details.addProperty("recipeType", sr.type);
            }
        } catch (CodedException ce) {
            // Custom policy hook failure will lead to a custom removal denied => Report it
            throw ce;
        } catch (Exception e) {
            // ignore, deletion is more important than details
        }
        // Cleanup order: notebooks linked to the recipe and continuous activities are handled
        // before the DAO removes the recipe; the event is queued last.
        jupyterService.updateNotebookForRecipeDeletion(projectKey, name);
        continuousActivitiesManager.deleteIfNeeded_T(projectKey, name);
        recipesDAO.delete(projectKey, name);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, name, t.getUser(),
                TaggableObjectChangedEvent.ActionType.RECIPE_DELETE).withDetails(details));
    }

    private void failIfCodeEnvNotUsable(SerializedRecipe sr, SerializedRecipe preExisting, AuthCtx authCtx) throws DKUSecurityException {
        // Only recipes whose params support a selectable code env are checked. The previous params
        // are cast to that interface, assuming the old recipe had params of the same kind.
        if (sr.params instanceof ParamsWithSelectableCodeEnv) {
            codeEnvPermissionsService.failIfCodeEnvNotUsable(sr.getProjectKey(), RecipeRegistry.getMeta(sr.getType()), sr.params, preExisting == null ? null : (ParamsWithSelectableCodeEnv) (preExisting.params), authCtx);
        }
    }

    private void failIfNotAllowed(SerializedRecipe sr, String payload) throws SecurityException, IOException, DKUSecurityException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // SecurityException here is the unchecked java.lang one, so callers will not see it in the
        // throws clause.
        if (sr.type.equals("pyspark") || sr.type.equals("sparkr") || sr.type.equals("spark_scala") || sr.type.equals("spark_sql_query")) {
            if (!licenseEnforcementService.getFeaturesStatus().sparkAllowed) {
                throw new SecurityException("Spark usage is not authorized by your license");
            }

        }
        if (sr.type.equals("python") || sr.type.equals("pyspark")) {
            licenseEnforcementService.checkPythonAllowed(t.getUser());
        }
        if (sr.type.equals("r") || sr.type.equals("sparkr")) {
                licenseEnforcementService.checkRAllowed(t.getUser());
        }
        if (sr.type.equals("sql_query") || sr.type.equals("sql_script")) {
            licenseEnforcementService.checkSQLAllowed(t.getUser());
        }

        // Recipe types that run user code require the safe-code permission; pyspark, for example,
        // goes through the Spark license check, the Python check and this one.
        if (sr.type.equals("python") || sr.type.equals("r") || sr.type.equals("shell")
                || sr.type.equals("pyspark") || sr.type.equals("sparkr") || sr.type.equals("spark_scala")) {
            t.getUser().failIfNoSafeCode("save a code recipe");
        }
        // A payload that fails to parse is only logged, and the script-code permission check is
        // then skipped.
        if (sr.type.equals("shaker")) {
            SerializedShakerScript ss = null;
            try {
                ss = (SerializedShakerScript) JSON.parse(payload, SerializedShakerScript.class);
            } catch (Exception e) {
                logger.warn("Bad shaker script", e);
            }
            if (ss != null)
                ShakerUtils.checkScriptCodePermission(t.getUser(), ss);
        }

        // For SQL scripts every connection the recipe refers to must be usable by the user.
        if (sr.type.equals("sql_script")) {
            Collection<String> allConnections = SQLQueryRecipeUtils.getAllConnections(sr);
            SQLQueryRecipeUtils.checkConnectionUsability(allConnections, t.getUser());
        }

        // For SQL queries the input connections and the main connection are checked separately,
        // the latter wrapped as a one-element collection.
        if (sr.type.equals("sql_query")) {
            SQLQueryRecipeTester tester = new SQLQueryRecipeTester();
            Collection<String> inputConnections = tester.getInputConnections(t.getUser(), sr);
            SQLQueryRecipeUtils.checkConnectionUsability(inputConnections,t.getUser());

            String mainConnection = SQLQueryRecipeUtils.getMainConnection(sr, t.getUser());
            SQLQueryRecipeUtils.checkConnectionUsability(Collections.singleton(mainConnection), t.getUser());
        }

        // Any input dependency using a custom_python function needs a real user behind the auth
        // context and the unsafe-code permission, whatever the recipe type.
        for (SerializedRecipe.InputRole irole : sr.getInputsUnsafe().values()) {
            for (SerializedRecipe.RecipeInput ri : irole.items) {
                for (SerializedRecipe.SDep sdep : ri.deps) {
                    if (sdep.func.equals("custom_python")) {
                        if (t.getUser().getAssociatedDSSUser() == null) {
                            throw new UnauthorizedException("No user associated to this authentication context, cannot create a recipe with code", "not-a-user-authctx");
                        }
                        t.getUser().failIfNoUnsafeCode("save a custom dependency");
                    }
                }
            }
        }
    }

    /**
     * Logs payload size as 0 when the payload is null.
     */
    private void saveInternal(String projectKey, SerializedRecipe sr, String payload) throws IOException, CodedException {
        logger.infoV("Save recipe internal name=%s type=%s payload_size=%s", sr.name, sr.type,  payload != null ? payload.length() : 0);
        try {
            RecipeMeta meta = RecipeRegistry.getMeta(sr.type);
            // Only types with a JSON payload are re-serialized in pretty form. A parse failure, a
            // null payload or an unknown type is logged, and the payload is then saved exactly as
            // received.
            if (meta.hasJsonPayload()) {
                payload  = JSON.pretty(new JSONParser().parse(payload));
            }
        } catch (Exception e) {
            logger.error("Failed to prettify payload", e);
        }
        // The policy hook receives the stored version, which is null for a new recipe, and the new
        // one before the DAO write, so a hook exception prevents the save.
        customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), recipesDAO.getOrNull(sr.projectKey, sr.getId()), sr);
        recipesDAO.save(projectKey, sr.name, sr, payload);
        taggingService.onObjectSaved(projectKey, sr.tags);
    }

    private void changeTypeInternal(String projectKey, SerializedRecipe sr, String newType) throws IOException, CodedException {
        // When called from changeType, sr.type already equals newType, so both logged values
        // match.
        logger.infoV("Change recipe type internal name=%s type=%s newType=%s", sr.name, sr.type,  newType);
        // The hook is given the stored recipe, which still has the old type, together with the
        // modified copy.
        customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), recipesDAO.getOrNull(sr.projectKey, sr.getId()), sr);
        recipesDAO.changeType(projectKey, sr.name, newType);
        taggingService.onObjectSaved(projectKey, sr.tags);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.saveservice");

}
