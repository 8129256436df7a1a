/*
 * Declares tag listing and updating per project or across projects, plus a notification when
 * objects are saved, and nests the TaggableType enum that the other services use to name object
 * kinds. The enum turns a constant into display text, either locally by lower-casing or through
 * the TranslationService bean with the local text as the third argument. It also groups constants
 * into fake, deployer and flow-item subsets.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public interface ITaggingService {
    
    TaggingService.TagsFile listTags(String projectKey) throws Exception;
    
    Map<String, List<String>> getTagNodeMap(String projectKey) throws Exception;
    
    Map<String, TaggingService.TagsFile> listAllTags(AuthCtx authCtx) throws Exception;
    
    /**
     * Adds withArchivedProjects to the one-argument form above.
     */
    Map<String, TaggingService.TagsFile> listAllTags(AuthCtx authCtx, boolean withArchivedProjects) throws Exception;
    
    TaggingService.TagsFile setTags(String projectKey, TaggingService.TagsFile newTags, AuthCtx authCtx) throws Exception;
    
    /**
     * Returns a boxed Boolean, so null is possible by type.
     */
    Boolean onObjectSaved(String projectKey, List<String> nodeIds) throws IOException;
    
    /**
     * Declares no checked exception, unlike the other tag calls.
     */
    void executeTaggingRequest(AuthCtx authCtx,
                               List<TaggableObjectsService.TaggableObjectRef> objectRefs,
                               TaggingService.TaggingOperation operation);
    
    TaggingService.TagsFile listTagsUnsafe(String projectKey) throws IOException;
    
    enum TaggableType {
        PROJECT, FLOW_ZONE, DATASET, RECIPE, SQL_NOTEBOOK, SEARCH_NOTEBOOK, JUPYTER_NOTEBOOK, ANALYSIS, SAVED_MODEL, MODEL_EVALUATION_STORE,
        INSIGHT, MANAGED_FOLDER, LAMBDA_SERVICE, SCENARIO, DASHBOARD, WEB_APP, CODE_STUDIO, REPORT, STREAMING_ENDPOINT, ARTICLE, STATISTICS_WORKSHEET, WORKSPACE, MODEL_COMPARISON,
        LABELING_TASK, RETRIEVABLE_KNOWLEDGE, PROMPT_STUDIO, SEMANTIC_MODEL, AGENT_TOOL, AGENT_SKILL, DATA_COLLECTION, AGENT_REVIEW, WORKSPACE_STORY,
        API_DEPLOYER_INFRA, API_DEPLOYER_SERVICE, API_DEPLOYER_DEPLOYMENT,
        PROJECT_DEPLOYER_INFRA, PROJECT_DEPLOYER_PROJECT, PROJECT_DEPLOYER_DEPLOYMENT,
        WORKSPACE_LINK, WORKSPACE_APP, CODE_STUDIO_TEMPLATE, APP, GENAI_EVALUATION_STORE, GENAI_COMPARISON,
        ENTERPRISE_ASSET_COLLECTION, ENTERPRISE_PROMPT, ENTERPRISE_PROMPT_TEMPLATE, ENTERPRISE_EMAIL_TEMPLATE, ENTERPRISE_PROJECT,
        ENTERPRISE_CODE_SAMPLE, ENTERPRISE_STARTER_CODE_TEMPLATE;
        
        /**
         * RETRIEVABLE_KNOWLEDGE is special-cased; every other constant is lower-cased with
         * underscores turned into spaces, so MODEL_EVALUATION_STORE becomes "model evaluation
         * store". The translated form below passes this text as the third argument to its lookups.
         */
        public String toHumanReadableString() {
            if(this == RETRIEVABLE_KNOWLEDGE) {
                return "knowledge bank";
            }
            return this.toString().toLowerCase().replace("_", " ");
        }
        
        public String toHumanReadableString(String language, int nb) {
            // The bean is fetched through SpringUtils on every call.
            TranslationService translationService = SpringUtils.getBean(TranslationService.class);
            // Plural when nb is above 1, and for nb 0 only when language is null or "en", with
            // null tested first so equals cannot throw. Thus nb=2 with "fr" is plural, nb=0 with
            // "fr" is singular, and nb=1 or a negative nb is singular.
            boolean plural = (nb > 1) || ((nb == 0) && (language == null || language.equals("en")));
            if (plural) {
                // Tries TAGGABLE_TYPE.<NAME>.PLURAL with "" as the third argument; a null or empty
                // result falls back to the singular key plus "s", so a singular "dataset" becomes
                // "datasets".
                String pluralValue = translationService.translateNoContext(language, "TAGGABLE_TYPE." + this.name() + ".PLURAL", "");
                if (StringUtils.isEmpty(pluralValue)) {
                    return translationService.translateNoContext(language, "TAGGABLE_TYPE." + this.name(), toHumanReadableString()) + "s";
                }
                return pluralValue;
            } else {
                return translationService.translateNoContext(language, "TAGGABLE_TYPE." + this.name(), toHumanReadableString());
            }
        }
        
        /**
         * Ten constants count as fake, all six deployer types among them, so isFakeType is true
         * whenever isFakeDeployerType is. The list is rebuilt on each call and searched linearly.
         */
        public boolean isFakeType() {
            return ImmutableList.of(API_DEPLOYER_INFRA, API_DEPLOYER_SERVICE, API_DEPLOYER_DEPLOYMENT,
                                    PROJECT_DEPLOYER_INFRA, PROJECT_DEPLOYER_PROJECT, PROJECT_DEPLOYER_DEPLOYMENT,
                                    WORKSPACE_LINK, WORKSPACE_APP, APP, CODE_STUDIO_TEMPLATE).contains(this);
        }
        
        /** The six fake types of the API and project deployers. */
        public boolean isFakeDeployerType() {
            return ImmutableList.of(API_DEPLOYER_INFRA, API_DEPLOYER_SERVICE, API_DEPLOYER_DEPLOYMENT,
                                    PROJECT_DEPLOYER_INFRA, PROJECT_DEPLOYER_PROJECT, PROJECT_DEPLOYER_DEPLOYMENT).contains(this);
        }

        public boolean isFlowItem() {
            // Eight constants are flow items, and none of them is in the fake list, so no type is
            // both.
            return ImmutableList.of(DATASET, RECIPE, SAVED_MODEL, RETRIEVABLE_KNOWLEDGE,
                                    MODEL_EVALUATION_STORE, MANAGED_FOLDER, STREAMING_ENDPOINT,
                                    LABELING_TASK).contains(this);
        }
        
        public void assertNotFakeType() {
            // Throws IllegalStateException for any of the ten fake types and returns normally
            // otherwise.
            if (isFakeType()) {
                throw new IllegalStateException("Unreachable");
            }
        }
    }
}
