/*
 * Sets up a new upsert recipe: builds its first JSON payload from the creation request and derives
 * the output dataset's schema from the input dataset and that payload. The payload starts with the
 * single key column named in the request plus engine defaults. When input and output are SQL
 * datasets on the same connection and the dialect offers an upsert writer, it switches to direct
 * SQL upsert. A service object created here does the schema work and gets its dependencies
 * injected when the creator is built.
 */
package com.daltetra.dip.dataflow.exec.upsert;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.UpsertRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class UpsertRecipeCreator extends SISORecipeCreator {

    /** Creation settings specific to the upsert recipe */
    public static class UpsertRecipeCreationSettings extends SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings {
        /**
         * Name of the single key column set at creation.
         */
        public String upsertKey;
    }

    public UpsertRecipeCreator(AuthCtx authCtx, RecipeMeta recipeMeta) {
        super(authCtx, recipeMeta);
        // the service is created by hand, so its dependencies are injected here
        SpringUtils.getInstance().autowire(service);
    }

    /**
     * This initializer runs after super returns and before the rest of the constructor body, so
     * service already exists when it is autowired.
     */
    private UpsertRecipeService service = new UpsertRecipeService();

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        Dataset inputDataset = getInputDataset(recipe);
        UpsertRecipePayloadParams payloadParams = service.loadParams(payload, recipe);
        Schema outputSchema = service.getOutputSchemaAfterOverride(inputDataset, payloadParams, false, null);
        outputDataset.setSchema(outputSchema);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe,  Dataset inputDataset, Dataset outputDataset, JsonObject req) {
        UpsertRecipeCreationSettings postDatas = JSON.parse(req, UpsertRecipeCreationSettings.class);
        UpsertRecipePayloadParams payloadParams = new UpsertRecipePayloadParams();

        UpsertRecipePayloadParams.UpsertKey keycol = new UpsertRecipePayloadParams.UpsertKey();
        keycol.column = postDatas.upsertKey;
        payloadParams.keys.add(keycol);
        payloadParams.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, payloadParams.engineParams);
        RecipeCreationUtils.switchToHiveserverForHiveDataset(inputDataset, payloadParams.engineParams);

        // Direct mode is tried only when both datasets are SQL and share the same non-blank
        // connection name, e.g. both on conn-a; different or blank connections keep the default
        // modes.
        if (DatasetInspector.isSQL(inputDataset) && DatasetInspector.isSQL(outputDataset)) {
            String inputConnection = inputDataset.getParams().getConnection();
            String outputConnection = outputDataset.getParams().getConnection();

            if (StringUtils.isNotBlank(inputConnection) && StringUtils.equals(inputConnection, outputConnection)) {
                try {
                    // Any failure here, whether a lookup error or a connection that does not cast
                    // to an SQL one, lands in the catch and leaves the default modes.
                    AbstractSQLConnection connection = (AbstractSQLConnection) ConnectionsDAO.get().getMandatoryConnectionUnsafeUnexpanded(authCtx, inputConnection);
                    SQLDialect dialect = connection.getDialect();
                    SQLDialect.UpsertWriter upsertWriter = dialect.getUpsertWriter();
                    // A null writer means the dialect offers no upsert, so the defaults stay; a
                    // writer that uses an index also gets a temporary index mode.
                    if (upsertWriter != null) {
                        payloadParams.upsertSQLMode = UpsertRecipePayloadParams.UpsertSQLMode.DIRECT;
                        if (upsertWriter.usesIndex()) {
                            payloadParams.upsertIndexMode = UpsertRecipePayloadParams.UpsertIndexMode.TEMPORARY;
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Unable to test if direct upsert is possible, leaving default mode", e);
                }
            }
        }

        return JSON.json(payloadParams);
    }

    protected final static DKULogger logger = DKULogger.getLogger("dku.recipes.upsert.creator");
}
