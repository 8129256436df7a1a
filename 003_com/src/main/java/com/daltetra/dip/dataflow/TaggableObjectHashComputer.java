/*
 * Computes a settings hash for a taggable object. A deep copy is stripped of descriptive and tag
 * fields, and, depending on the format, of identity and metric fields. The copy is then serialized
 * to JSON and hashed by the chosen HashFormat with the given HashFunction. SAFE uses stable JSON
 * serialization, while the other formats are serialized with per-type JSON edits for BigQuery and
 * SharePoint list datasets. Stripping happens before serialization and the format-specific edits
 * after it, and both steps branch on the same format value.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.datasets.sharepointonline.SharePointOnlineListDatasetHandler;
import com.daltetra.dip.datasets.sql.bigquery.BigQueryDatasetConfig;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.Objects;

public class TaggableObjectHashComputer {

    /**
     * Defaults to HashFormat.SAFE.
     */
    public static <T extends TaggableObjectsService.TaggableObject> String getHash(T to, HashFunction function) {
        return getHash(to, HashFormat.SAFE, function);
    }

    public static <T extends TaggableObjectsService.TaggableObject> String getHash(T to, HashFormat format, HashFunction function) {
        Objects.requireNonNull(to, "Cannot compute hash for null object");
        Objects.requireNonNull(format, "Cannot compute hash for null format");
        String jsonForHash = getJsonForHash(to, format);
        return format.hash(jsonForHash, function);
    }

    /**
     * Each call works on a fresh stripped copy. Only SAFE uses JSON.stableJsonForHash; DSS14_7,
     * DSS14_6 and SEMANTIC share toBackwardCompatibleJson, which branches on the format itself.
     */
    public static <T extends TaggableObjectsService.TaggableObject> String getJsonForHash(T to, HashFormat format) {
        Objects.requireNonNull(to, "Cannot compute hash for null object");
        Objects.requireNonNull(format, "Cannot compute hash for null format");
        return switch (format) {
            case SAFE -> JSON.stableJsonForHash(getCopySuitableForSettingsHash(to, format));
            case DSS14_7 -> toBackwardCompatibleJson(getCopySuitableForSettingsHash(to, format), format);
            case DSS14_6 -> toBackwardCompatibleJson(getCopySuitableForSettingsHash(to, format), format);
            case SEMANTIC -> toBackwardCompatibleJson(getCopySuitableForSettingsHash(to, format), format);
        };
    }

    /**
     * SEMANTIC is serialized with plain JSON.json and the other formats with JSON.jsonForHash,
     * given the format name. Only SerializedDataset output is edited after that.
     */
    @SuppressWarnings("deprecation")
    private static String toBackwardCompatibleJson(TaggableObjectsService.TaggableObject to, HashFormat format) {
        String result = format == HashFormat.SEMANTIC ? JSON.json(to) : JSON.jsonForHash(to, format.name());
        if (to instanceof SerializedDataset sd) {
            result = SerializedDataset.toJSONAndFixupForDataQuality(result);
            if (sd.getParams() instanceof BigQueryDatasetConfig params) {
                if ((format == HashFormat.DSS14_6 || format == HashFormat.DSS14_7) && params.forbidPreviewFallbackToSelect != null) {
                    // The replacements match the exact compact text "key":"VALUE", so they rely on
                    // the serializer writing no spaces. Values other than ENABLED and INHERIT stay
                    // as strings, and this branch returns at once.
                    return switch (params.forbidPreviewFallbackToSelect) {
                        // if enum is not null, replace by boolean
                        case ENABLED -> result.replace("\"forbidPreviewFallbackToSelect\":\"ENABLED\"", "\"forbidPreviewFallbackToSelect\":true");
                        case INHERIT -> result.replace("\"forbidPreviewFallbackToSelect\":\"INHERIT\"", "\"forbidPreviewFallbackToSelect\":false");
                        default -> result;
                    };
                }
            } else if (sd.getParams() instanceof SharePointOnlineListDatasetHandler.Config sharePointParams) {
                // In DSS14_6, includeMetadata is left out of the hash when disabled
                if (format == HashFormat.DSS14_6 && !sharePointParams.includeMetadata) {
                    JsonObject jsonObject = JSON.parse(result, JsonObject.class);
                    JsonObject jsonParams = jsonObject.getAsJsonObject("params");
                    jsonParams.remove("includeMetadata");
                    result = JSON.json(jsonObject);
                }
                // In SEMANTIC, the default contentChangeDetectionStrategy is left out of the hash
                else if (format == HashFormat.SEMANTIC && sharePointParams.contentChangeDetectionStrategy == SharePointOnlineListDatasetHandler.ContentChangeDetectionStrategy.DEFAULT) {
                    JsonObject jsonObject = JSON.parse(result, JsonObject.class);
                    JsonObject jsonParams = jsonObject.getAsJsonObject("params");
                    jsonParams.remove("contentChangeDetectionStrategy");
                    result = JSON.json(jsonObject);
                }
            }
        }
        return result;
    }

    /**
     * All the nulling below applies to the value returned by JSON.deepCopy, and that value is what
     * the method returns.
     */
    private static <T extends TaggableObjectsService.TaggableObject> T getCopySuitableForSettingsHash(T to, HashFormat format) {
        to = JSON.deepCopy(to);

        // SEMANTIC datasets return early, so shortDesc, checklists, creationTag, cobuildTags,
        // metrics and data quality rules stay in their JSON. Other objects under SEMANTIC fall
        // through to the general stripping, just as under DSS14_6 and DSS14_7.
        if (format == HashFormat.SEMANTIC && to instanceof SerializedDataset sd) {
            // Avoid invalidating the hash:
            to.description = null;
            to.tags = null;
            to.versionTag = null;
            // column comments:
            if (sd.getSchema() != null && sd.getSchema().columns != null) {
                // Only comment and customFields are cleared on each column; all other column
                // fields stay in the hash.
                for (SchemaColumn col: sd.getSchema().columns) {
                    col.comment = null;
                    col.customFields = null;
                }
            }
            sd.manualDataLineage = null;//SEMANTIC does not care about manual data lineage
            return to;
        }

        // These fields are cleared for every object and every format that reaches this point.
        to.tags = null;
        to.description = null;

        to.shortDesc = null;
        to.checklists = null;
        to.versionTag = null;
        to.creationTag = null;

        // Other formats keep cobuildTags, except datasets, which clear them in every format below.
        if (format == HashFormat.SAFE) {
            to.cobuildTags = null;
        }

        // Each branch clears display-name or id fields. Identity fields such as id and projectKey
        // are removed only under SAFE, so in the other formats they remain part of the hashed
        // JSON.
        if (to instanceof ManagedFolder) {
            ManagedFolder mf = (ManagedFolder)to;
            mf.name = null;
            mf.contentType = null;

            mf.checks = null;
            mf.metrics = null;
            if (format == HashFormat.SAFE) {
                mf.id = null;
                mf.projectKey = null;
            }
        } else if (to instanceof SavedModel) {
            SavedModel mf = (SavedModel)to;
            mf.name = null;
            mf.contentType = null;
            if (format == HashFormat.SAFE) {
                mf.metrics = null;
                mf.metricsChecks = null;
            }
        } else if (to instanceof ModelEvaluationStore) {
            ModelEvaluationStore mes = (ModelEvaluationStore)to;
            mes.name = null;
            if (format == HashFormat.SAFE) {
                mes.metrics = null;
                mes.metricsChecks = null;
            }
        } else if (to instanceof RetrievableKnowledge) {
            RetrievableKnowledge rk = (RetrievableKnowledge) to;
            rk.name = null;
            if (format == HashFormat.SAFE) {
                rk.id = null;
                rk.projectKey = null;
            }
        } else if (to instanceof SerializedDataset) {
            SerializedDataset dataset = (SerializedDataset) to;
            to.cobuildTags = null;
            // Metrics and data quality rules are replaced with new empty objects rather than null,
            // so the hash reflects empty defaults instead of the dataset's own probes or rules.
            dataset.setMetrics(new ProbesSet());
            dataset.setDataQualityRuleSet(new DataQualityRuleSet());
            dataset.setManualDataLineage(null);
            if (format == HashFormat.SAFE) {
                dataset.projectKey = null;
                dataset.name = null;
                dataset.smartName = null;
                // featureGroup is a boolean, so it is reset to false instead of null.
                dataset.featureGroup = false;
                dataset.dataSteward = null;
                dataset.imageViewSettings = null;
            }
        } else if (to instanceof StreamingEndpoint) {
            // The endpoint id is cleared in every format, unlike ManagedFolder and
            // RetrievableKnowledge, where id is cleared only under SAFE.
            StreamingEndpoint se = (StreamingEndpoint) to;
            se.id = null;
            if (format == HashFormat.SAFE) {
                se.projectKey = null;
            }
        }

        return to;
    }
}
