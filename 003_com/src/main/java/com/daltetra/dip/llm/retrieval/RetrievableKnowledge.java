package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.api.client.util.Lists;
import com.daltetra.j2py.annotations.PyModel;

import java.util.List;

import javax.annotation.Nullable;

@PyModel
public class RetrievableKnowledge
        extends TaggableObjectsService.TaggableObject implements ParamsWithSelectableCodeEnv {

    /**
     * These two are marked JSON.FileTransient and are filled in through setProjectKey and setId
     * below.
     */
    public @JSON.FileTransient String projectKey;
    public @JSON.FileTransient String id;
    public String name;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public static class RetrievableKnowledgeListItem extends TaggableObjectsService.TaggableListItem {
        public RetrievableKnowledgeListItem(RetrievableKnowledge rk) {
            super(rk);
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE;
        }
    }

    public enum RetrieverType {
        VECTOR_STORE_BACKED,
    }

    public static class RetrievableKnowledgeVersions {

        public String currentVersion;
    }

    public static class RetrievableKnowledgeVersionInfo {
        public long buildAt;
    }

    public RetrieverType retrieverType = RetrieverType.VECTOR_STORE_BACKED;
    public SerializedDataset.RebuildBehavior rebuildBehavior = SerializedDataset.RebuildBehavior.EXPLICIT;

    /**
     * Per-type capabilities. Example: ELASTICSEARCH and AZURE_AI_SEARCH set all three flags,
     * VERTEX_AI_GCS_BASED lacks only hybrid search, and FAISS, CHROMA and QDRANT_LOCAL set none.
     */
    public enum VectorStoreType {
        FAISS(false, false, false),
        CHROMA(false, false, false),
        PINECONE(true, false, false),
        ELASTICSEARCH(true, true, true),
        AZURE_AI_SEARCH(true, true, true),
        VERTEX_AI_GCS_BASED(true, true, false),
        QDRANT_LOCAL(false, false, false)
        ;

        public final boolean hasConnection;
        public final boolean hasIndex;
        public final boolean supportsHybrid;

        VectorStoreType(boolean hasConnection, boolean hasIndex, boolean supportsHybrid) {
            this.hasConnection = hasConnection;
            this.hasIndex = hasIndex;
            this.supportsHybrid = supportsHybrid;
        }
    }

    /**
     * A new knowledge bank defaults to CHROMA, which needs no connection or index name.
     */
    public VectorStoreType vectorStoreType = VectorStoreType.CHROMA;

    public String connection;
    public String indexName;
    public String resolvedIndexName;
    public String pineconeIndexName;

    // Fixed embedding model ID
    public String embeddingLLMId;
    // Identify the records we update
    public String sourceIdColumn;
    public List<SchemaColumn> metadataColumnsSchema;

    public CodeEnvSelection envSelection = CodeEnvSelection.inherit();

    public ContainerExecSelection containerExecSelection = new ContainerExecSelection();

    public @Nullable String managedFolderId;

    public @Nullable String multimodalColumn;

    @Override
    public CodeEnvSelection getCodeEnvSelection() {
        return envSelection;
    }

    @Override
    public void setCodeEnvSelection(CodeEnvSelection envSelection) {
        this.envSelection = envSelection;
    }

    /**
     * Only an explicitly chosen env is reported. Inherited selections give an empty list. The
     * usage pairs this object's projectKey with the passed object's id.
     */
    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
        if (envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            usages.add(new CodeEnvModel.CodeEnvUsage(
                    CodeEnvModel.EnvLang.PYTHON,
                    envSelection.envName,
                    CodeEnvModel.EnvUsage.RETRIEVABLE_KNOWLEDGE,
                    projectKey,
                    object.getId()
            ));
        }

        return usages;
    }
}
