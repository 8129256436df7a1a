/*
 * Reads and edits the description, short description and tags of project objects for the cobuild
 * tools, and returns them as a flat Metadata record. Datasets, recipes and saved models are loaded
 * and saved through their own DAOs and save services. Other types go through the generic
 * taggable-object services, except that Jupyter notebooks keep their metadata in the notebook
 * service. Both read and update first reject null, flow-zone and non-project types. Update changes
 * the loaded object in memory, saves it, and builds the returned record from that same object.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.analysis.coreservices.flow.ISavedModelsCRUDService;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsSaveService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectMetadata;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.util.AnyLoc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildObjectMetadataService {

    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private DatasetSaveService datasetSaveService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private RecipeSaveService recipeSaveService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    /**
     * This service and the two below it are used only to hand to
     * CobuildSavedModelBackedMetadataUtils.save when a saved model is updated.
     */
    @Autowired
    private ISavedModelsCRUDService savedModelsCRUDService;
    @Autowired
    private SavedModelsAgentsService savedModelsAgentsService;
    @Autowired
    private SavedModelsRetrievalAugmentedLlmService savedModelsRetrievalAugmentedLlmService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired
    private TaggableObjectsSaveService taggableObjectsSaveService;
    /**
     * Notebook description, short description and tags are read and written through this service
     * rather than through the generic taggable object.
     */
    @Autowired
    private JupyterService jupyterService;

    /**
     * Selects the DAO getter: READ uses the getOrNullUnsafe variants and UPDATE uses getOrNull,
     * for datasets, recipes and saved models alike.
     */
    private enum LoadMode {
        READ,
        UPDATE
    }
    
    public record ObjectRef(TaggableType objectType, String objectId) {}

    /**
     * Built only through metadata(), so the string fields other than id and name are never null
     * and tags is an unmodifiable copy.
     */
    public record Metadata(
            TaggableType objectType,
            String objectId,
            String objectName,
            String objectSubtype,
            String description,
            String shortDesc,
            List<String> tags) {}

    /**
     * Dispatches on type. Recipes report the type normalized by SupportedRecipe, and saved models
     * report an agent or model subtype. Other types are fetched with getMandatoryUnsafe, and each
     * of them except notebooks is reported straight from the taggable object.
     */
    public Metadata read(String projectKey, ObjectRef ref) throws Exception {
        validateObjectType(ref.objectType());
        if (ref.objectType() == TaggableType.DATASET) {
            return toMetadata(getDataset(projectKey, ref.objectId(), LoadMode.READ));
        } else if (ref.objectType() == TaggableType.RECIPE) {
            SerializedRecipe recipe = getRecipe(projectKey, ref.objectId(), LoadMode.READ);
            return toMetadata(recipe, SupportedRecipe.getNormalizedType(recipe.type));
        } else if (ref.objectType() == TaggableType.SAVED_MODEL) {
            SavedModel savedModel = getSavedModel(projectKey, ref.objectId(), LoadMode.READ);
            return toMetadata(savedModel, savedModelSubtype(savedModel));
        }
        // Fallback to the generic metada path for all other object types
        TaggableObject object = taggableObjectsReadService.getMandatoryUnsafe(projectKey, ref.objectType(), ref.objectId());
        // For notebooks the id, name and subtype come from the taggable object, but description
        // and tags come from the notebook service's metadata.
        if (ref.objectType() == TaggableType.JUPYTER_NOTEBOOK) {
            return jupyterMetadata(object, jupyterService.getMetadata(projectKey, ref.objectId()));
        }
        return taggableObjectMetadata(object);
    }

    /**
     * Null description or shortDesc leaves that field unchanged. A non-null tags set replaces all
     * tags and makes addTags and removeTags ignored; otherwise those two are merged into the
     * current tags. The generic path loads with getMandatory here, whereas read uses
     * getMandatoryUnsafe.
     */
    public Metadata update(AuthCtx authCtx,
                           String projectKey,
                           ObjectRef ref,
                           @Nullable String description,
                           @Nullable String shortDesc,
                           @Nullable Set<String> tags,
                           @Nullable Set<String> addTags,
                           @Nullable Set<String> removeTags,
                           String conversationId,
                           String runId) throws Exception {
        validateObjectType(ref.objectType());
        if (ref.objectType() == TaggableType.DATASET) {
            return updateDataset(authCtx, projectKey, ref.objectId(), description, shortDesc, tags, addTags, removeTags, conversationId, runId);
        } else if (ref.objectType() == TaggableType.RECIPE) {
            return updateRecipe(authCtx, projectKey, ref.objectId(), description, shortDesc, tags, addTags, removeTags, conversationId, runId);
        } else if (ref.objectType() == TaggableType.SAVED_MODEL) {
            return updateSavedModel(authCtx, projectKey, ref.objectId(), description, shortDesc, tags, addTags, removeTags, conversationId, runId);
        }
        // Fallback to the generic metada path for all other object types
        TaggableObject object = taggableObjectsReadService.getMandatory(projectKey, ref.objectType(), ref.objectId());
        if (ref.objectType() == TaggableType.JUPYTER_NOTEBOOK) {
            // The notebook's metadata object is edited and written back through setMetaData; the
            // taggable object itself is not saved on this path.
            TaggableObjectMetadata metadata = jupyterService.getMetadata(projectKey, ref.objectId());
            applyMetadata(metadata, description, shortDesc, tags, addTags, removeTags);
            jupyterService.setMetaData(authCtx, projectKey, ref.objectId(), metadata);
            return jupyterMetadata(object, metadata);
        }
        // Generic types are edited in place on the loaded object and saved through the
        // taggable-objects save service.
        applyMetadata(object, description, shortDesc, tags, addTags, removeTags);
        taggableObjectsSaveService.save(object);
        return taggableObjectMetadata(object);
    }

    /**
     * Gives the project-scoped reference for an object described by a Metadata record, using its
     * type and id.
     */
    public static TaggableObjectRef toTaggableObjectRef(String projectKey, Metadata metadata) {
        return new TaggableObjectRef(projectKey, metadata.objectType(), metadata.objectId());
    }

    private Metadata updateDataset(AuthCtx authCtx,
                                    String projectKey,
                                    String datasetName,
                                    @Nullable String description,
                                    @Nullable String shortDesc,
                                    @Nullable Set<String> tags,
                                    @Nullable Set<String> addTags,
                                    @Nullable Set<String> removeTags,
                                    String conversationId,
                                    String runId) throws Exception {
        // Loads with UPDATE mode, applies the changes, saves under the same project and name, and
        // builds the result from the in-memory dataset.
        SerializedDataset dataset = getDataset(projectKey, datasetName, LoadMode.UPDATE);
        applyMetadata(dataset, description, shortDesc, tags, addTags, removeTags);
        datasetSaveService.save(projectKey, datasetName, dataset, authCtx);
        return toMetadata(dataset);
    }

    private Metadata updateRecipe(AuthCtx authCtx,
                                   String projectKey,
                                   String recipeName,
                                   @Nullable String description,
                                   @Nullable String shortDesc,
                                   @Nullable Set<String> tags,
                                   @Nullable Set<String> addTags,
                                   @Nullable Set<String> removeTags,
                                   String conversationId,
                                   String runId) throws Exception {
        SerializedRecipe recipe = getRecipe(projectKey, recipeName, LoadMode.UPDATE);
        // The recipe's current payload is read and passed to save unchanged, so only the recipe's
        // metadata fields are modified by this update.
        String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
        applyMetadata(recipe, description, shortDesc, tags, addTags, removeTags);
        recipeSaveService.save(authCtx, projectKey, recipe, payload);
        return toMetadata(recipe, SupportedRecipe.getNormalizedType(recipe.type));
    }

    private Metadata updateSavedModel(AuthCtx authCtx,
                                       String projectKey,
                                       String savedModelId,
                                       @Nullable String description,
                                       @Nullable String shortDesc,
                                       @Nullable Set<String> tags,
                                       @Nullable Set<String> addTags,
                                       @Nullable Set<String> removeTags,
                                       String conversationId,
                                       String runId) throws Exception {
        // Saving is delegated to CobuildSavedModelBackedMetadataUtils together with the CRUD,
        // agents and retrieval-augmented LLM services, and the subtype is recomputed from the
        // updated object.
        SavedModel savedModel = getSavedModel(projectKey, savedModelId, LoadMode.UPDATE);
        applyMetadata(savedModel, description, shortDesc, tags, addTags, removeTags);
        CobuildSavedModelBackedMetadataUtils.save(authCtx,
                savedModel,
                savedModelsCRUDService,
                savedModelsAgentsService,
                savedModelsRetrievalAugmentedLlmService);
        return toMetadata(savedModel, savedModelSubtype(savedModel));
    }

    /**
     * A missing dataset becomes a validation exception naming the type, name and project instead
     * of a null result.
     */
    private SerializedDataset getDataset(String projectKey, String datasetName, LoadMode mode) throws Exception {
        AnyLoc datasetLoc = new AnyLoc(projectKey, datasetName);
        SerializedDataset dataset = mode == LoadMode.READ
                ? datasetsDAO.getOrNullUnsafe(datasetLoc)
                : datasetsDAO.getOrNull(datasetLoc);
        if (dataset == null) {
            throw notFound(TaggableType.DATASET, datasetName, projectKey);
        }
        return dataset;
    }

    private SerializedRecipe getRecipe(String projectKey, String recipeName, LoadMode mode) throws Exception {
        SerializedRecipe recipe = mode == LoadMode.READ
                ? recipesDAO.getOrNullUnsafe(projectKey, recipeName)
                : recipesDAO.getOrNull(projectKey, recipeName);
        if (recipe == null) {
            throw notFound(TaggableType.RECIPE, recipeName, projectKey);
        }
        return recipe;
    }

    private SavedModel getSavedModel(String projectKey, String savedModelId, LoadMode mode) throws Exception {
        SavedModel savedModel = mode == LoadMode.READ
                ? savedModelsDAO.getOrNullUnsafe(projectKey, savedModelId)
                : savedModelsDAO.getOrNull(projectKey, savedModelId);
        if (savedModel == null) {
            throw notFound(TaggableType.SAVED_MODEL, savedModelId, projectKey);
        }
        return savedModel;
    }

    /**
     * Uses the object's own subtype; the two-argument form lets callers supply a normalized one
     * instead.
     */
    private static Metadata toMetadata(TaggableObject object) {
        return toMetadata(object, object.getSubtype());
    }

    private static Metadata toMetadata(TaggableObject object, String subtype) {
        return metadata(object.getTaggableType(),
                object.getId(),
                object.getDisplayName(),
                subtype,
                object.getDescription(),
                object.getShortDesc(),
                object.getTags());
    }

    /**
     * Agent saved models report their agent type; those with a null or non-agent savedModelType
     * report the saved model type.
     */
    private static String savedModelSubtype(SavedModel savedModel) {
        return savedModel.savedModelType != null && savedModel.savedModelType.isAgent()
                ? CobuildSavedModelBackedMetadataUtils.agentType(savedModel)
                : CobuildSavedModelBackedMetadataUtils.savedModelType(savedModel);
    }

    /**
     * Normalizes for the caller: null subtype, description or shortDesc become empty strings, and
     * null tags become an empty list. Otherwise tags are copied into an unmodifiable list, so
     * later edits to the object do not show through.
     */
    private static Metadata metadata(TaggableType objectType,
                                     String objectId,
                                     String objectName,
                                     String objectSubtype,
                                     String description,
                                     String shortDesc,
                                     List<String> tags) {
        return new Metadata(objectType,
                objectId,
                objectName,
                StringUtils.defaultString(objectSubtype),
                StringUtils.defaultString(description),
                StringUtils.defaultString(shortDesc),
                tags == null ? List.of() : List.copyOf(tags));
    }

    /**
     * A tags set replaces the list outright, and an empty set clears it. Otherwise the existing
     * tags, in their order, are merged with addTags, and then removeTags is applied. Example:
     * current [a, b], addTags {c}, removeTags {a, c} gives [b], because removal runs after
     * addition. The LinkedHashSet also drops duplicate existing tags.
     */
    private static void applyMetadata(TaggableObject object,
                                      @Nullable String description,
                                      @Nullable String shortDesc,
                                      @Nullable Set<String> tags,
                                      @Nullable Set<String> addTags,
                                      @Nullable Set<String> removeTags) {
        if (description != null) {
            object.description = description;
        }
        if (shortDesc != null) {
            object.shortDesc = shortDesc;
        }
        if (tags != null) {
            object.tags = new ArrayList<>(tags);
        } else if (addTags != null || removeTags != null) {
            LinkedHashSet<String> updatedTags = new LinkedHashSet<>();
            if (object.tags != null) {
                updatedTags.addAll(object.tags);
            }
            if (addTags != null) {
                updatedTags.addAll(addTags);
            }
            if (removeTags != null) {
                updatedTags.removeAll(removeTags);
            }
            object.tags = new ArrayList<>(updatedTags);
        }
    }

    private static Metadata taggableObjectMetadata(TaggableObject object) {
        return toMetadata(object);
    }

    /**
     * Combines identity fields from the taggable object with the notebook-service metadata, always
     * reporting the type as JUPYTER_NOTEBOOK.
     */
    private static Metadata jupyterMetadata(TaggableObject object, TaggableObjectMetadata metadata) {
        return metadata(TaggableType.JUPYTER_NOTEBOOK,
                object.getId(),
                object.getDisplayName(),
                object.getSubtype(),
                metadata.description,
                metadata.shortDesc,
                metadata.tags);
    }

    /**
     * Same merge rules as the TaggableObject overload, applied to a notebook's separate metadata
     * object.
     */
    private static void applyMetadata(TaggableObjectMetadata metadata,
                                      @Nullable String description,
                                      @Nullable String shortDesc,
                                      @Nullable Set<String> tags,
                                      @Nullable Set<String> addTags,
                                      @Nullable Set<String> removeTags) {
        if (description != null) {
            metadata.description = description;
        }
        if (shortDesc != null) {
            metadata.shortDesc = shortDesc;
        }
        if (tags != null) {
            metadata.tags = new ArrayList<>(tags);
        } else if (addTags != null || removeTags != null) {
            LinkedHashSet<String> updatedTags = new LinkedHashSet<>();
            if (metadata.tags != null) {
                updatedTags.addAll(metadata.tags);
            }
            if (addTags != null) {
                updatedTags.addAll(addTags);
            }
            if (removeTags != null) {
                updatedTags.removeAll(removeTags);
            }
            metadata.tags = new ArrayList<>(updatedTags);
        }
    }

    /**
     * Rejects null types, anything assertNotFakeType refuses, flow zones (which have their own
     * zone tools) and the listed non-project types; all other types reach the dispatch in read and
     * update.
     */
    private static void validateObjectType(TaggableType type) {
        if (type == null) {
            throw new CobuildToolValidationException("Object type must be provided.");
        }
        type.assertNotFakeType();
        if (type == TaggableType.FLOW_ZONE) {
            throw new CobuildToolValidationException("Use the zone metadata tools for flow zones.");
        }
        if (type == TaggableType.PROJECT || type == TaggableType.WORKSPACE || type == TaggableType.DATA_COLLECTION || type == TaggableType.WORKSPACE_STORY) {
            throw new CobuildToolValidationException("Object type %s is not a project object.".formatted(type));
        }
    }

    /**
     * Returned rather than thrown, so callers write "throw notFound(...)" and the compiler sees
     * the branch end.
     */
    private static CobuildToolValidationException notFound(TaggableType objectType, String objectId, String projectKey) {
        return new CobuildToolValidationException("%s '%s' not found in project %s".formatted(objectType, objectId, projectKey));
    }
}
