/*
 * Converts between the tagging system's TaggableType values and the search index's IndexableType
 * values. Saved models, evaluation stores and comparisons each cover several indexable types, so
 * their exact type is read from the object itself: from a TaggableObject already in hand, or by
 * loading it through the given DAO or CRUD service when only a reference is known. Every other
 * taggable type goes through one fixed switch, which returns null for types that are not indexed
 * and throws for those three families. The throwing wrapper turns null into an
 * IllegalArgumentException. getPossibleIndexableTypes lists candidates when no object is
 * available, and getTaggableTypeFromIndexableType maps the other way.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

public class IndexableTypeUtils {

    /**
     * The three families must be handled here before the fallback, because the shared switch
     * throws for them. Each branch casts on the strength of the reported taggable type, so an
     * object reporting SAVED_MODEL that is not a SavedModel fails with ClassCastException. For any
     * other type, the fallback throws IllegalArgumentException when the type is not indexed, for
     * example APP.
     */
    public static IndexableType getFromTaggableObject(TaggableObject to) {
        if (to.getTaggableType() == TaggableType.SAVED_MODEL) {

            return ((SavedModel) to).getIndexableType();

        } else if (to.getTaggableType() == TaggableType.MODEL_EVALUATION_STORE || to.getTaggableType() == TaggableType.GENAI_EVALUATION_STORE){

            return ((ModelEvaluationStore) to).getIndexableType();

        } else if (to.getTaggableType() == TaggableType.MODEL_COMPARISON || to.getTaggableType() == TaggableType.GENAI_COMPARISON){

            return ((ModelComparison) to).getIndexableType();

        }

        return getFromTaggableType(to.getTaggableType());
    }

    /**
     * Works like getFromTaggableObject, but loads the object by projectKey and id first. Only the
     * service matching the reference's family is used; the other two go untouched, and none is
     * used for simple types. IOException from loading propagates to the caller.
     */
    public static IndexableType getIndexableTypeFromTaggableObjectRef(TaggableObjectRef tor, SavedModelsDAO savedModelsDAO, ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService, ModelComparisonsCRUDService modelComparisonsCRUDService) throws IOException {
        if (tor.getType() == TaggableType.SAVED_MODEL) {

            SavedModel sm = savedModelsDAO.getMandatory(tor.projectKey, tor.id);

            return sm.getIndexableType();

        } else if (tor.getType() ==  TaggableType.MODEL_EVALUATION_STORE || tor.getType() == TaggableType.GENAI_EVALUATION_STORE){

            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(tor.projectKey, tor.id);

            return mes.getIndexableType();

        } else if (tor.getType() == TaggableType.MODEL_COMPARISON || tor.getType() == TaggableType.GENAI_COMPARISON){

            ModelComparison mc = modelComparisonsCRUDService.getMandatory(tor.projectKey, tor.id);

            return mc.getIndexableType();

        }

        // Simple types need no loading, and non-indexed ones throw here instead of returning null.
        return getFromTaggableType(tor.getType());
    }

    /**
     * Some taggable types map to several indexable types, so all the possible ones are returned.
     * A non-indexable taggable type gives an empty list.
     */
    public static List<IndexableType> getPossibleIndexableTypes(TaggableType tt) {
        // Used when only the taggable type is known. For example, SAVED_MODEL yields three
        // candidates because whether a saved model is indexed as an agent, a fine-tuned model or a
        // plain saved model depends on the object.
        if (tt == TaggableType.SAVED_MODEL) {
            return List.of(IndexableType.AGENT, IndexableType.FINE_TUNED_MODEL, IndexableType.SAVED_MODEL);
        } else if (tt == TaggableType.MODEL_EVALUATION_STORE || tt == TaggableType.GENAI_EVALUATION_STORE){
            return List.of(IndexableType.MODEL_EVALUATION_STORE, IndexableType.GENAI_EVALUATION_STORE);
        } else if (tt == TaggableType.MODEL_COMPARISON || tt == TaggableType.GENAI_COMPARISON){
            return List.of(IndexableType.MODEL_COMPARISON, IndexableType.GENAI_COMPARISON);
        }

        // The three families are intercepted above, so the switch's throwing case is not reached
        // from here. A null tt passes the comparisons above and fails in the null check inside the
        // switch method.
        IndexableType indexableType = getFromTaggableTypeOrNull(tt);
        return indexableType == null ? List.of() : List.of(indexableType);
    }

    /**
     * Has three outcomes. A mapped type is returned, a non-indexed type gives null, and an
     * ambiguous family throws so callers resolve it through the object instead.
     */
    private static IndexableType getFromTaggableTypeOrNull(TaggableType tt) {
        // Gives a null argument a clear message rather than the bare NullPointerException a switch
        // on a null enum would raise.
        Preconditions.checkNotNull(tt, "No TaggableType provided to obtain IndexableType");
        switch (tt) {
            case STREAMING_ENDPOINT:
            case WORKSPACE_APP:
            case APP:
            case API_DEPLOYER_DEPLOYMENT:
            case API_DEPLOYER_INFRA:
            case API_DEPLOYER_SERVICE:
            case PROJECT_DEPLOYER_INFRA:
            case PROJECT_DEPLOYER_PROJECT:
            case PROJECT_DEPLOYER_DEPLOYMENT:
            case CODE_STUDIO_TEMPLATE:
            case ENTERPRISE_ASSET_COLLECTION:
            case ENTERPRISE_PROMPT:
            case ENTERPRISE_PROMPT_TEMPLATE:
            case ENTERPRISE_PROJECT:
            case ENTERPRISE_CODE_SAMPLE:
            case ENTERPRISE_STARTER_CODE_TEMPLATE:
            case ENTERPRISE_EMAIL_TEMPLATE:
                // These types can be tagged but have no index entry, so lookups return null, which
                // callers turn into an exception or an empty list.
                return null;

            case PROJECT:
                return IndexableType.PROJECT;
            case WORKSPACE:
                return IndexableType.WORKSPACE;
            case DATASET:
                return IndexableType.DATASET;
            case MANAGED_FOLDER:
                return IndexableType.MANAGED_FOLDER;
            case WEB_APP:
                return IndexableType.WEB_APP;
            case JUPYTER_NOTEBOOK:
            case SQL_NOTEBOOK:
            case SEARCH_NOTEBOOK:
                // The three notebook kinds collapse into one indexable type, which is why the
                // reverse mapping throws for NOTEBOOK.
                return IndexableType.NOTEBOOK;
            case STATISTICS_WORKSHEET:
                return IndexableType.STATISTICS_WORKSHEET;
            case ARTICLE:
                return IndexableType.ARTICLE;
            case DASHBOARD:
                return IndexableType.DASHBOARD;
            case REPORT:
                return IndexableType.REPORT;
            case ANALYSIS:
                return IndexableType.ANALYSIS;
            case INSIGHT:
                return IndexableType.INSIGHT;
            case SCENARIO:
                return IndexableType.SCENARIO;
            case FLOW_ZONE:
                return IndexableType.FLOW_ZONE;
            case LABELING_TASK:
                return IndexableType.LABELING_TASK;
            case DATA_COLLECTION:
                return IndexableType.DATA_COLLECTION;
            case PROMPT_STUDIO:
                return IndexableType.PROMPT_STUDIO;
            case SEMANTIC_MODEL:
                return IndexableType.SEMANTIC_MODEL;
            case RETRIEVABLE_KNOWLEDGE:
                // The names differ across the two enums here, and the reverse mapping pairs
                // KNOWLEDGE_BANK back to RETRIEVABLE_KNOWLEDGE.
                return IndexableType.KNOWLEDGE_BANK;
            case CODE_STUDIO:
                return IndexableType.CODE_STUDIO;
            case LAMBDA_SERVICE:
                return IndexableType.LAMBDA_SERVICE;
            case AGENT_TOOL:
                return IndexableType.AGENT_TOOL;
            case AGENT_SKILL:
                return IndexableType.AGENT_SKILL;
            case AGENT_REVIEW:
                return IndexableType.AGENT_REVIEW;

            case WORKSPACE_LINK:
                return IndexableType.WORKSPACE_LINK;
            case WORKSPACE_STORY:
                return IndexableType.WORKSPACE_STORY;

            case RECIPE:
                return IndexableType.RECIPE;

            case SAVED_MODEL:
            case MODEL_EVALUATION_STORE:
            case GENAI_EVALUATION_STORE:
            case MODEL_COMPARISON:
            case GENAI_COMPARISON:
                // The indexable type for these depends on the object, so only the object-based
                // methods can resolve them.
                throw new IllegalArgumentException("This method is not specific enough to be called for " + tt);
        }
        // Reached for any TaggableType constant not listed in a case above, so a new constant
        // needs a case here.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Shared fallback of both lookup methods, used where a non-indexed type is an error rather
     * than an empty result.
     */
    private static IndexableType getFromTaggableType(TaggableType tt) {
        IndexableType ret_IT = getFromTaggableTypeOrNull(tt);
        if (ret_IT == null) {throw new IllegalArgumentException("TaggableType " + tt +" is not indexable");}
        return ret_IT;
    }

    /**
     * Reverse mapping, which is not a strict inverse. AGENT, FINE_TUNED_MODEL and SAVED_MODEL all
     * give SAVED_MODEL, and DALTETRA_APP gives PROJECT just as PROJECT does. Throws for types with
     * no taggable counterpart or with several.
     */
    public static TaggableType getTaggableTypeFromIndexableType(IndexableType it) {
        // Switching on a null value throws NullPointerException before any case is checked.
        switch (it) {
            case AGENT:
            case FINE_TUNED_MODEL:
            case SAVED_MODEL:
                return TaggableType.SAVED_MODEL;
            case MODEL_EVALUATION_STORE:
                return TaggableType.MODEL_EVALUATION_STORE;
            case GENAI_EVALUATION_STORE:
                return TaggableType.GENAI_EVALUATION_STORE;
            case MODEL_COMPARISON:
                return TaggableType.MODEL_COMPARISON;
            case GENAI_COMPARISON:
                return TaggableType.GENAI_COMPARISON;
            case ALL:
            case CHART:
            case COLUMN:
            case DOC_PORTAL:
            case DISCUSSION:
            case FEATURE:
            case FEATURE_GROUP:
            case PAGE:
            case MEANING:
            case TABLE:
                // These indexable types have no taggable counterpart, so there is nothing to map
                // them back to.
                throw new IllegalArgumentException("Indexable type " + it +" has no corresponding taggable types");

            case NOTEBOOK:
                // Jupyter, SQL and search notebooks all map to NOTEBOOK, so one taggable type
                // cannot be chosen.
                throw new IllegalArgumentException("Indexable type " + it +" has multiple matching taggable types");

            case DALTETRA_APP:
                return TaggableType.PROJECT;
            case DATA_COLLECTION:
                return TaggableType.DATA_COLLECTION;
            case DATASET:
                return TaggableType.DATASET;
            case WORKSPACE_LINK:
                return TaggableType.WORKSPACE_LINK;
            case WORKSPACE_STORY:
                return TaggableType.WORKSPACE_STORY;
            case MANAGED_FOLDER:
                return TaggableType.MANAGED_FOLDER;
            case WEB_APP:
                return TaggableType.WEB_APP;
            case STATISTICS_WORKSHEET:
                return TaggableType.STATISTICS_WORKSHEET;
            case ARTICLE:
                return TaggableType.ARTICLE;
            case SCENARIO:
                return TaggableType.SCENARIO;
            case FLOW_ZONE:
                return TaggableType.FLOW_ZONE;
            case LABELING_TASK:
                return TaggableType.LABELING_TASK;
            case DASHBOARD:
                return TaggableType.DASHBOARD;
            case REPORT:
                return TaggableType.REPORT;
            case ANALYSIS:
                return TaggableType.ANALYSIS;
            case INSIGHT:
                return TaggableType.INSIGHT;
            case PROJECT:
                return TaggableType.PROJECT;
            case RECIPE:
                return TaggableType.RECIPE;
            case PROMPT_STUDIO:
                return TaggableType.PROMPT_STUDIO;
            case SEMANTIC_MODEL:
                return TaggableType.SEMANTIC_MODEL;
            case KNOWLEDGE_BANK:
                return TaggableType.RETRIEVABLE_KNOWLEDGE;
            case CODE_STUDIO:
                return TaggableType.CODE_STUDIO;
            case LAMBDA_SERVICE:
                return TaggableType.LAMBDA_SERVICE;
            case WORKSPACE:
                return TaggableType.WORKSPACE;
            case AGENT_TOOL:
                return TaggableType.AGENT_TOOL;
            case AGENT_SKILL:
                return TaggableType.AGENT_SKILL;
            case AGENT_REVIEW:
                return TaggableType.AGENT_REVIEW;
        }
        // Reached for any IndexableType constant without a case, so a new constant needs one here.
        throw new IncompatibleClassChangeError();
    }

}
