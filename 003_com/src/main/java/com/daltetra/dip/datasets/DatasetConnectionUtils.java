/*
 * Finds which connections a project object uses and rewrites those references from a name-to-name
 * map. The objects covered include datasets, notebooks, recipes, scenarios, models, folders,
 * endpoints and LLM-related objects. Every lookup ends in recordConnection, which turns a name
 * into a UsedConnection and can resolve its type through ConnectionsDAO; an unknown name is either
 * marked missing or raises an error, depending on the constructor flag. Unsuffixed getters expect
 * the caller to hold a transaction already, while _NT getters require none attached and open one
 * read transaction per name. Most replaceConnections overloads edit the passed object in place;
 * the recipe overload returns the result computed by the recipe's meta.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.projects.importexport.AgentReviewConnectionsUtils;
import com.daltetra.dip.projects.importexport.AgentToolsConnectionUtils;
import com.daltetra.dip.projects.importexport.PromptStudioConnectionsUtils;
import com.daltetra.dip.projects.importexport.RetrievableKnowledgeConnectionsUtils;
import com.daltetra.dip.recipes.ParamsWithSelectableConnection;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.SelectableConnectionContainer;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class DatasetConnectionUtils {
    /**
     * One connection reference. type is null when the type was not requested or the connection
     * could not be found, and isMissing is true only in the second case.
     */
    public static class UsedConnection {
        public final String name;
        public final String type;
        public final boolean isMissing;
        
        public UsedConnection(String name, String type) {
            this(name, type, false);
        }
        
        public UsedConnection(String name, String type, boolean isMissing) {
            this.name = name;
            this.type = type;
            this.isMissing = isMissing;
        }
    }
    
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private TransactionService transactionService;
    /**
     * When true, a name with no matching connection yields a UsedConnection flagged missing
     * instead of an error; the no-argument constructor sets it false.
     */
    private final boolean allowMissingConnections;
    
    public DatasetConnectionUtils() {
        this(false);
    }
    
    public DatasetConnectionUtils(boolean allowMissingConnections) {
        this.allowMissingConnections = allowMissingConnections;
        // Instances are built with new rather than by Spring, so the @Autowired DAO and service
        // fields are filled in here; lookups rely on them being set.
        SpringUtils.getInstance().autowire(this);
    }
    
    /**
     * Returns null for a null or empty name so callers can skip it. With withType false, no DAO
     * call is made and the type stays null. With withType true, an unknown name "pg" gives ("pg",
     * null, missing) or an error, depending on allowMissingConnections.
     */
    private @Nullable UsedConnection recordConnection(AuthCtx authCtx, String connectionName, boolean withType) throws IOException, DKUSecurityException {
        if (StringUtils.isEmpty(connectionName)) return null;
        
        if (withType) {
            // IOException and DKUSecurityException from this lookup are not caught and propagate
            // to the caller.
            DSSConnection conn = connectionsDAO.getConnection(authCtx, connectionName);
            if (conn == null) {
                if (allowMissingConnections) {
                    return new UsedConnection(connectionName, null, true);
                } else {
                    throw ErrorContext.iaef("Connection '%s' does not exist", connectionName);
                }
            } else {
                return new UsedConnection(connectionName, conn.getType());
            }
        } else {
            return new UsedConnection(connectionName, null);
        }
    }
    
    /**
     * A dataset has at most one connection, taken from its params, so the list holds zero or one
     * entry; null params give an empty list.
     */
    public List<UsedConnection> getUsedConnections(AuthCtx authCtx, SerializedDataset sd, boolean withType) throws IOException, DKUSecurityException {
        // This check only runs when JVM assertions are enabled; the unsuffixed getters do not open
        // a transaction themselves.
        assert TransactionContext.hasAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        DatasetHandler.DatasetParams params = sd.getParams();
        if (params != null) {
            UsedConnection used = recordConnection(authCtx, params.getConnection(), withType);
            if (used != null) {
                ret.add(used);
            }
        }
        return ret;
    }
    
    /**
     * Always resolves the type. The isNotBlank check also drops whitespace-only names, which
     * recordConnection's isEmpty test would let through.
     */
    public Optional<UsedConnection> getUsedConnection(AuthCtx authCtx, SQLNotebook notebook) throws IOException, DKUSecurityException {
        assert TransactionContext.hasAttachedTransaction();
        
        if (StringUtils.isNotBlank(notebook.connection)) {
            UsedConnection used = recordConnection(authCtx, notebook.connection, true);
            if (used != null) {
                return Optional.of(used);
            }
        }
        return Optional.empty();
    }
    
    /**
     * No assertion here, but recordConnectionIfNeeded_NT asserts that no transaction is attached.
     */
    public List<UsedConnection> getUsedConnections_NT(AuthCtx authCtx, RetrievableKnowledge rk) throws IOException, DKUSecurityException {
        List<UsedConnection> ret = new ArrayList<>();
        recordConnectionIfNeeded_NT(authCtx, ret, true, RetrievableKnowledgeConnectionsUtils.listConnectionNames(rk));
        return ret;
    }
    
    public List<UsedConnection> getUsedConnections_NT(AuthCtx authCtx, PromptStudio ps) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        recordConnectionIfNeeded_NT(authCtx, ret, true, PromptStudioConnectionsUtils.listConnectionNames(ps));
        return ret;
    }
    
    public List<UsedConnection> getUsedConnections_NT(AuthCtx authCtx, AgentReview agentReview) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        recordConnectionIfNeeded_NT(authCtx, ret, true, AgentReviewConnectionsUtils.listConnectionNames(agentReview));
        return ret;
    }
    
    public List<UsedConnection> getUsedConnections_NT(AuthCtx authCtx, AgentTool at) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        recordConnectionIfNeeded_NT(authCtx, ret, true, AgentToolsConnectionUtils.listConnectionNames(at));
        return ret;
    }
    
    /**
     * As with retrievable knowledge, the no-transaction check happens only inside the helper.
     */
    public List<UsedConnection> getUsedConnections_NT(AuthCtx authCtx, MLTask mlTask) throws IOException, DKUSecurityException {
        List<UsedConnection> ret = new ArrayList<>();
        recordConnectionIfNeeded_NT(authCtx, ret, true, mlTask.getUsedConnections());
        return ret;
    }
    
    /**
     * Failures do not reach the caller: parse and IO errors are logged by message only, and
     * anything else, including a failed lookup, is logged with its stack trace. Names already
     * added before the failure stay in the returned list.
     */
    public List<UsedConnection> getUsedConnections_NT(AuthCtx authCtx, FullModelId fmi) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        try {
            recordConnectionIfNeeded_NT(authCtx, ret, true, fmi.getUsedConnections());
        } catch (IOException | JsonParseException e) {
            logger.warnV("Could not get used connections for FMI %s: %s", fmi, ExceptionUtils.getMessageWithCauses(e));
        } catch (Exception e) {
            logger.warnV(e, "Unexpected error while getting used connections for FMI %s", fmi);
        }
        return ret;
    }

    public List<UsedConnection> getUsedConnections_NT(AuthCtx authCtx, FullModelEvaluationId fme) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        recordConnectionIfNeeded_NT(authCtx, ret, true, fme.getUsedConnections());
        return ret;
    }
    /**
     * Reads the endpoint's single connection from its params, so the result has at most one entry.
     */
    public List<UsedConnection> getUsedConnections(AuthCtx authCtx, StreamingEndpoint se, boolean withType) throws IOException, DKUSecurityException {
        assert TransactionContext.hasAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        UsedConnection used = recordConnection(authCtx, se.getParams().getConnection(), withType);
        if (used != null) {
            ret.add(used);
        }
        return ret;
    }
    
    /**
     * Collects the proxy-model connection first, then the connections of each model version. The
     * helper dedupes by name, so a version using the same connection as the proxy config adds
     * nothing.
     */
    public List<UsedConnection> getUsedConnections_NT(AuthCtx authCtx, SavedModel sm, boolean withType) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        
        // Looked up from the Spring context on each call; this field is not autowired with the
        // others.
        CodeEnvUsagesService codeEnvUsagesService = SpringUtils.getBean(CodeEnvUsagesService.class);
        List<UsedConnection> ret = new ArrayList<>();
        
        // The proxy configuration's connection counts only for external MLflow saved models that
        // have a non-empty connection name.
        if (sm.savedModelType.savedModelHandlingType == SavedModel.SavedModelHandlingType.EXTERNAL_MLFLOW
                && sm.proxyModelConfiguration != null
                && StringUtils.isNotEmpty(sm.proxyModelConfiguration.connection)) {
            UsedConnection used = recordConnection(authCtx, sm.proxyModelConfiguration.connection, withType);
            if (used != null) {
                ret.add(used);
            }
        }
        
        // A failure on one model version is logged and the loop moves on, so one unreadable
        // version does not hide the connections of the others.
        for (FullModelId fmi : codeEnvUsagesService.listFmisInSavedModel(sm)) {
            try {
                recordConnectionIfNeeded_NT(authCtx, ret, withType, fmi.getUsedConnections());
            } catch (IOException | JsonParseException e) {
                logger.warnV("Could not get used connections for FMI %s: %s", fmi, ExceptionUtils.getMessageWithCauses(e));
            } catch (Exception e) {
                logger.warnV(e, "Unexpected error while getting used connections for FMI %s", fmi);
            }
        }
        return ret;
    }
    
    /**
     * Appends to connections in place. Blank names and names already in the list are skipped.
     * Example: the list holds "pg" and the set is {"pg", "s3"}; only "s3" is looked up and added.
     */
    private void recordConnectionIfNeeded_NT(AuthCtx authCtx, List<UsedConnection> connections, boolean withType, Set<String> connectionNames) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        for (String connectionName : connectionNames) {
            // The duplicate check scans the whole list for each name, comparing by name only, so
            // an entry added earlier with another type flag still blocks a later one.
            if (StringUtils.isBlank(connectionName) || connections.stream().anyMatch(c -> c.name.equals(connectionName))) {
                continue;
            }
            
            // No transaction is attached at this point, as asserted above, so each name gets its
            // own read transaction. It is closed by try-with-resources before the next name is
            // handled.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                UsedConnection used = recordConnection(authCtx, connectionName, withType);
                if (used != null) {
                    connections.add(used);
                }
            }
        }
    }
    
    /**
     * Like the streaming endpoint overload: the folder's single params connection, giving zero or
     * one entry.
     */
    public List<UsedConnection> getUsedConnections(AuthCtx authCtx, ManagedFolder mf, boolean withType) throws IOException, DKUSecurityException {
        assert TransactionContext.hasAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        UsedConnection used = recordConnection(authCtx, mf.getParams().getConnection(), withType);
        if (used != null) {
            ret.add(used);
        }
        return ret;
    }
    
    /**
     * The recipe type's meta decides which names count, using the recipe and its stored payload
     * (which may be null). Each name is resolved with its type. Duplicates returned by the meta
     * are not merged here.
     */
    public List<UsedConnection> getUsedConnections(AuthCtx authCtx, SerializedRecipe sr) throws IOException, DKUSecurityException {
        assert TransactionContext.hasAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        RecipeMeta meta = RecipeRegistry.getMeta(sr);
        String payloadOrNull = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
        
        for (String connectionName : meta.underlyingConnectionNames(sr, payloadOrNull)) {
            UsedConnection used = recordConnection(authCtx, connectionName, true);
            if (used != null) {
                ret.add(used);
            }
        }
        return ret;
    }

    public List<UsedConnection> getUsedConnections(AuthCtx authCtx, Scenario scenario) throws IOException, DKUSecurityException {
        return getUsedConnections(authCtx, scenario, /* taggable */ scenario);
    }
    
    public List<UsedConnection> getUsedConnections(AuthCtx authCtx, LambdaService lambdaService) throws IOException, DKUSecurityException {
        return getUsedConnections(authCtx, lambdaService, /* taggable */ lambdaService);
    }
    
    /**
     * Shared by scenarios and lambda services: each connection user reports its usage in the
     * context of the taggable object.
     */
    private List<UsedConnection> getUsedConnections(AuthCtx authCtx, SelectableConnectionContainer connectionContainer, TaggableObjectsService.TaggableObject taggable)
            throws IOException, DKUSecurityException {
        assert TransactionContext.hasAttachedTransaction();
        
        List<UsedConnection> ret = new ArrayList<>();
        
        for (ParamsWithSelectableConnection connectionUser : connectionContainer.collectConnectionUsers()) {
            UsedConnection usage = connectionUser.collectConnectionUsage(taggable);
            // A null usage means this user currently references no connection.
            if (usage == null) continue;
            
            String connectionName = usage.name;
            // A non-null parse result marks a virtual connection name; these are left out of the
            // result.
            if (ConnectionsDAO.parseVirtualConnection(connectionName) != null) {
                continue;
            }
            
            // if we don't know the connection type, ask for it
            if (StringUtils.isBlank(usage.type)) {
                UsedConnection used = recordConnection(authCtx, connectionName, true);
                if (used != null) {
                    ret.add(used);
                }
            } else {
                // A usage that already carries a type is kept as reported, with no DAO lookup.
                ret.add(usage);
            }
        }

        return ret;
    }
    
    /**
     * Requires exactly one resolved connection. A dataset with null params yields zero entries and
     * fails with the first error rather than returning null.
     */
    public UsedConnection getSingleUsedConnection(AuthCtx authCtx, SerializedDataset sd) throws IOException, DKUSecurityException {
        List<UsedConnection> ret = getUsedConnections(authCtx, sd, true);
        if (ret.size() == 0) {
            throw ErrorContext.iaef("Dataset %s does not use any connection", sd.name);
        } else if (ret.size() > 1) {
            throw ErrorContext.iaef("Dataset %s uses multiple connections (%d)", sd.name, ret.size());
        }
        return ret.get(0);
    }
    
    /**
     * Accepts at most one replacement, since a dataset holds one connection. An empty map leaves
     * the dataset untouched.
     */
    public void replaceConnections(SerializedDataset sd, Map<String, String> replacements) {
        if (replacements.size() > 1) {
            throw ErrorContext.iaef("Unexpected multiple connections to replace for dataset %s", sd.name);
        }
        
        if (replacements.size() == 1) {
            DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(sd.type);
            // Serialising the params to JSON lets the "connection" field be edited the same way
            // for every dataset type, whatever its concrete params class.
            JsonObject paramsObj = (JsonObject)JSON.parse(JSON.json(sd.getParams()), JsonObject.class);
            JsonPrimitive connection = paramsObj.getAsJsonPrimitive("connection");
            if (connection != null) {
                String target = replacements.get(connection.getAsString());
                // A one-entry map whose key differs from the dataset's current connection raises
                // an error rather than leaving the old name. Example: the connection is "a" and
                // the map is {"b": "c"}.
                if (target == null) {
                    throw ErrorContext.iaef("Did not find connection to remap in dataset %s: %s", sd.name, connection.getAsString());
                }
                paramsObj.addProperty("connection", target);
            }
            // Rebuilt through the type's params class from DatasetHandlerFactory. This runs even
            // when the params had no "connection" field, replacing the params object with a
            // reparsed copy.
            sd.setParams((DatasetHandler.DatasetParams)JSON.parse(JSON.json(paramsObj), meta.paramsClass()));
        }
    }
    
    public void replaceConnections(ManagedFolder mf, Map<String, String> replacements) {
        if (replacements.size() > 1) {
            throw ErrorContext.iaef("Unexpected multiple connections to replace for managed folder %s", mf.name);
        }
        // The new name is the map value keyed by the folder's current connection name.
        if (replacements.size() == 1) {
            String connection = mf.params.connection;
            mf.params.connection = replacements.get(connection);
        }
    }
    
    public void replaceConnections(StreamingEndpoint se, Map<String, String> replacements) {
        if (replacements.size() > 1) {
            throw ErrorContext.iaef("Unexpected multiple connections to replace for streaming endpoint %s", se.id);
        }
        // Same rule as the managed folder: the value mapped from the current connection name
        // becomes the endpoint's connection.
        if (replacements.size() == 1) {
            String connection = se.getParams().getConnection();
            se.getParams().setConnection(replacements.get(connection));
        }
    }
    
    public void replaceConnections(SavedModel sm, Map<String, String> replacements) {
        if (replacements.size() > 1) {
            throw ErrorContext.iaef("Unexpected multiple connections to replace for saved model", sm.id);
        } else if (replacements.size() == 1) {
            // With a non-empty map, a saved model must have a proxy configuration; otherwise an
            // error is raised.
            if (sm.proxyModelConfiguration == null) {
                throw ErrorContext.iaef("Missing configuration for saved model", sm.id);
            }
            sm.proxyModelConfiguration.connection = replacements.get(sm.proxyModelConfiguration.connection);
        }
    }

    /**
     * fmi is used only as an argument to the error built for a map with more than one entry.
     */
    public void replaceConnections(@NonNull ProxyModelConfiguration pmc, Map<String, String> replacements, String fmi) {
        if (replacements.size() > 1) {
            throw ErrorContext.iaef("Unexpected multiple connections to replace for proxy model configuration", fmi);
        } else if (replacements.size() == 1) {
            pmc.connection = replacements.get(pmc.connection);
        }
    }
    
    /**
     * Unlike the other overloads, the remapped result is returned rather than written into sr;
     * what remapConnections changes is up to the recipe type's meta.
     */
    public RecipePayloadParams replaceConnections(SerializedRecipe sr, String payloadOrNull, Map<String, String> replacements) {
        RecipeMeta meta = RecipeRegistry.getMeta(sr);
        return meta.remapConnections(sr, payloadOrNull, replacements);
    }

    public void replaceConnections(Scenario scenario, Map<String, String> replacements) {
        replaceConnections(scenario, /* taggable */ scenario, replacements);
    }
    
    public void replaceConnections(LambdaService lambdaService, Map<String, String> replacements) {
        replaceConnections(lambdaService, /* taggable */ lambdaService, replacements);
    }
    
    /**
     * An empty map is a no-op. Otherwise every non-virtual connection in use must have an entry in
     * the map, or an error is raised.
     */
    public void replaceConnections(SelectableConnectionContainer container, TaggableObjectsService.TaggableObject taggable, Map<String, String> replacements) {
        if (replacements.size() > 0) {

            for (ParamsWithSelectableConnection connectionUser : container.collectConnectionUsers()) {
                UsedConnection usage = connectionUser.collectConnectionUsage(taggable);
                if (usage == null) continue;
                String connectionName = usage.name;
                if (ConnectionsDAO.parseVirtualConnection(connectionName) != null) {
                    continue;
                }

                String target = replacements.get(connectionName);
                // Users handled earlier in the loop have already been switched when this error is
                // raised, so a failure can leave the container partly remapped.
                if (target == null) {
                    throw ErrorContext.iaef("Did not find connection to remap in %s %s: %s",
                            taggable.getTaggableType().toHumanReadableString(), taggable.getId(), connectionName);
                }
                connectionUser.setConnection(target);
            }
        }
    }
    
    /**
     * Used only by the model getters, to report connections that could not be listed.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.utils");
}
