/*
 * Turns a loop configuration into a sequence of JSON objects, one per row of the parameters
 * dataset, each mapping variable names to that row's cell values. When the loop is disabled, the
 * sequence holds exactly one empty object, so callers still run a single iteration. Each call to
 * iterator() builds a new iterator, which loads the dataset again through
 * SmallDatasetEasyLoadHelper. The load is capped by a configurable maximum iteration count.
 * hasNext and next then walk the loaded rows by index.
 */
package com.daltetra.dip.datasets.dynamic;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class VariablesExpansionLoopItemsIterable implements Iterable<JsonObject>{

    private static final DKULogger logger = DKULogger.getLogger("dku.dynamic.veloop.iterable");

    private final AuthCtx authCtx;
    private final String contextProjectKey;
    private final VariablesExpansionLoopConfig config;


    /**
     * When the config is disabled, there is always one empty object to return. So the error
     * message is thrown only for an enabled loop whose dataset has no rows.
     */
    public static JsonObject firstIterationOnlyFailIfNone(AuthCtx authCtx, String contextProjectKey, VariablesExpansionLoopConfig config, String errorMessage) {
        VariablesExpansionLoopItemsIterable veit = new VariablesExpansionLoopItemsIterable(authCtx, contextProjectKey, config);
        Iterator<JsonObject> veitIterator = veit.iterator();
        if(veitIterator.hasNext()) {
            return veitIterator.next();
        } else {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public VariablesExpansionLoopItemsIterable(AuthCtx authCtx, String contextProjectKey, @Nullable VariablesExpansionLoopConfig config) {
        this.authCtx = authCtx;
        this.contextProjectKey = contextProjectKey;
        // A null config is replaced by a default one, which is disabled because enabled defaults
        // to false. This gives a single empty iteration.
        if(config == null) {
            config = new VariablesExpansionLoopConfig();
        }
        this.config = config;

        SpringUtils.getInstance().autowire(this);
    }
    
    @Override
    public Iterator<JsonObject> iterator() {
        try {
            return new VariablesExpansionLoopItemsIterator();
        } catch (Exception e) {
            // Checked exceptions from loading the dataset are wrapped, because Iterable.iterator
            // cannot declare them.
            throw new IllegalArgumentException("Failed to iterate", e);
        }    
    }
    
    class VariablesExpansionLoopItemsIterator implements Iterator<JsonObject> {
        private int nextIndex = 0;
        /**
         * The table stays empty when the loop is disabled. It is replaced only by the load below.
         */
        private MemTable mt = new MemTable();

        VariablesExpansionLoopItemsIterator() throws Exception {
            if(config.isEnabled()) {
                if(StringUtils.isBlank(config.datasetRef)) {
                    throw new IllegalArgumentException("No parameters dataset selected for repeating dataset/recipe");
                }

                // The limit defaults to 10000 when the parameter is not set. A dataset with more
                // rows makes the load throw instead of being cut short.
                int maxIterationsCount = DKUApp.getParams().getIntParamOrElse("dku.flow.repeating.maxIterationsCount", 10000);
                mt = SmallDatasetEasyLoadHelper.load_AutoTXN(
                            authCtx,
                            AnyLoc.resolveSmart(contextProjectKey, config.datasetRef),
                            maxIterationsCount
                        );
                logger.info("Ready to iterate on veloop, iterationsCount=" + mt.nrows());
            }
        }

        @Override
        public boolean hasNext() {
            if(config.isEnabled()) {
                return nextIndex < mt.nrows();
            } else {
                // In disabled mode this is true only before the first call to next, which returns
                // one empty object.
                return nextIndex == 0;
            }
        }

        @Override
        public JsonObject next() {
            JsonObject jo = new JsonObject();
            if(config.isEnabled()) {
                logger.info("next on real veloop iterator");
                Row nextRow = mt.rows.get(nextIndex);
                switch (config.mode) {
                case CREATE_VARIABLE_FOR_EACH_COLUMN:
                    for(Column cd: mt.columns()) {
                        String value = nextRow.get(cd);
                        // Null cells are skipped, so the variable is left out of the object rather
                        // than set to null.
                        if( value != null ) {
                            jo.addProperty(cd.getName(), value);
                        }
                    }
                    break;
                case MULTIPLE_REPLACEMENTS:
                    for(VariablesExpansionLoopConfig.VariableReplacement vr: config.replacements) {
                        Column cd = mt.getColumn(vr.column);
                        if (cd == null) {
                            // Every row has the same columns, so a missing column fails on the
                            // first call to next.
                            throw new IllegalArgumentException("Requested column "+ vr.column+ " for dynamic-loop expansion does not exist");
                        }
                        String value = nextRow.get(cd);
                        if( value != null ) {
                            jo.addProperty(vr.variableName, value);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            // The index advances in both modes. This is what ends the single iteration when the
            // loop is disabled.
            nextIndex++;
            logger.trace(()-> "Iteration data: " + JSON.log(jo));
            return jo;
        }
    }

}
