/*
 * Defines value-style references that identify a data-collection item by kind, project key and
 * object id, separately from the stored item itself. Each of the seven concrete references extends
 * ProjectTaggableObjectRef, which derives equality, hashing and the printed form from those three
 * parts. Each subclass only fixes its kind and, through refersTo, how it recognises a matching
 * stored item. A static factory maps an indexable type plus project key and id to the matching
 * reference, and DataCollection.contains uses refersTo to scan its items.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * Immutable reference to an item added to a data collection
 */
@PolyJSON(value = {
    @Mapping(value = AbstractDataCollectionItemRef.DatasetRef.class, type = AbstractDataCollectionItemRef.DatasetRef.TYPE),
    @Mapping(value = AbstractDataCollectionItemRef.SavedModelRef.class, type = AbstractDataCollectionItemRef.SavedModelRef.TYPE),
    @Mapping(value = AbstractDataCollectionItemRef.AgentToolRef.class, type = AbstractDataCollectionItemRef.AgentToolRef.TYPE),
    @Mapping(value = AbstractDataCollectionItemRef.SemanticModelRef.class, type =  AbstractDataCollectionItemRef.SemanticModelRef.TYPE),
    @Mapping(value = AbstractDataCollectionItemRef.ManagedFolderRef.class, type =  AbstractDataCollectionItemRef.ManagedFolderRef.TYPE),
    @Mapping(value = AbstractDataCollectionItemRef.KnowledgeBankRef.class, type =  AbstractDataCollectionItemRef.KnowledgeBankRef.TYPE),
    @Mapping(value = AbstractDataCollectionItemRef.AgentSkillRef.class, type =  AbstractDataCollectionItemRef.AgentSkillRef.TYPE)
})
@UIModel
public abstract class AbstractDataCollectionItemRef {
    // One constant per item kind; the TYPE strings of the ref subclasses below spell these same
    // names.
    public enum DataCollectionItemType {
        DATASET,
        SAVED_MODEL,
        AGENT_TOOL,
        SEMANTIC_MODEL,
        MANAGED_FOLDER,
        KNOWLEDGE_BANK,
        AGENT_SKILL
    }

    public abstract DataCollectionItemType getType();

    // Implementations match on the item's concrete class and on its stored location, so a dataset
    // ref never matches a saved-model item that has the same project key and id.
    public abstract boolean refersTo(AbstractDataCollectionItem item);

    // Declared abstract so every concrete ref must define value equality and hashing;
    // ProjectTaggableObjectRef provides them for all refs here, which makes refs usable as set or
    // map keys.
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();

    /**
     * Gets the {@link AbstractDataCollectionItemRef}  for a given indexableType
     */
    public static ProjectTaggableObjectRef getRefFromIndexableType(IndexableType type, String projectKey, String id) {
        // Several indexable types collapse onto one kind: FINE_TUNED_MODEL, SAVED_MODEL and AGENT
        // all yield a SavedModelRef, so an agent with project P and id a1 becomes SAVED_MODEL
        // P.a1. Any type not listed throws UnsupportedOperationException naming that type.
        return switch (type) {
            case FINE_TUNED_MODEL, SAVED_MODEL, AGENT -> new SavedModelRef(projectKey, id);
            case DATASET -> new DatasetRef(projectKey, id);
            case SEMANTIC_MODEL -> new SemanticModelRef(projectKey, id);
            case AGENT_TOOL -> new AgentToolRef(projectKey, id);
            case MANAGED_FOLDER -> new ManagedFolderRef(projectKey, id);
            case KNOWLEDGE_BANK -> new KnowledgeBankRef(projectKey, id);
            case AGENT_SKILL -> new AgentSkillRef(projectKey, id);
            default -> throw new UnsupportedOperationException(String.format("type %s is not supported", type));
        };
    }

    public static abstract class ProjectTaggableObjectRef extends AbstractDataCollectionItemRef {
        /**
         * Together with getType, these two fields make up the whole identity that equals, hashCode
         * and toString use.
         */
        public String projectKey;
        public String id;

        protected ProjectTaggableObjectRef(String projectKey, String id) {
            this.projectKey = projectKey;
            this.id = id;
        }

        /**
         * Takes project key and id from the location, so a ref built from an AnyLoc equals one
         * built from the same two strings.
         */
        protected ProjectTaggableObjectRef(AnyLoc reference) {
            this(reference.getProjectKey(), reference.getId());
        }

        /**
         * Leaves both fields null. The subclasses' private no-argument constructors reach it
         * implicitly, which works because all these classes share one enclosing class.
         */
        private ProjectTaggableObjectRef() {
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof rejects null and objects outside this hierarchy. Comparing getType then
            // keeps subclasses apart, so DatasetRef(P, x) and SavedModelRef(P, x) are unequal, and
            // Objects.equals lets null keys or ids compare without throwing.
            if (!(obj instanceof ProjectTaggableObjectRef)) {
                return false;
            }

            ProjectTaggableObjectRef to =  (ProjectTaggableObjectRef)obj;
            return Objects.equals(getType(), to.getType()) && Objects.equals(projectKey, to.projectKey) && Objects.equals(id, to.id);
        }

        @Override
        public int hashCode() {
            // Hashes the same three parts that equals compares, so refs that are equal also hash
            // alike across all subclasses.
            return Objects.hash(getType(), projectKey, id);
        }

        @Override
        public String toString() {
            // Prints the kind, a space, then project key and id joined by a dot, for example
            // "DATASET P.orders"; a null part prints as "null".
            return getType() + " " + projectKey + "." + id;
        }
    }

    public static class DatasetRef extends ProjectTaggableObjectRef {

        public static final String TYPE = "DATASET";

        public DatasetRef(String projectKey, String id) {
            super(projectKey, id);
        }

        public DatasetRef(AnyLoc reference) {
            super(reference);
        }

        private DatasetRef() {}

        @Override
        public DataCollectionItemType getType() {
            return DataCollectionItemType.DATASET;
        }

        @Override
        public boolean refersTo(AbstractDataCollectionItem item) {
            // Builds a fresh AnyLoc from this ref on every call and compares the item's stored
            // reference with it; each item kind below repeats this pattern with its own class.
            return item instanceof DataCollectionDataset && ((DataCollectionDataset) item).reference.equals(new AnyLoc(projectKey, id));
        }
    }

    public static class SavedModelRef extends ProjectTaggableObjectRef {

        public static final String TYPE = "SAVED_MODEL";

        public SavedModelRef(String projectKey, String id) {
            super(projectKey, id);
        }

        public SavedModelRef(AnyLoc reference) {
            super(reference);
        }

        private SavedModelRef() {}

        @Override
        public DataCollectionItemType getType() {
            return DataCollectionItemType.SAVED_MODEL;
        }

        @Override
        public boolean refersTo(AbstractDataCollectionItem item) {
            // The factory also returns this ref for fine-tuned models and agents, so those are
            // matched only against saved-model items.
            return item instanceof DataCollectionSavedModel && ((DataCollectionSavedModel) item).reference.equals(new AnyLoc(projectKey, id));
        }
    }

    public static class AgentToolRef extends ProjectTaggableObjectRef {

        public static final String TYPE = "AGENT_TOOL";

        public AgentToolRef(String projectKey, String id) {
            super(projectKey, id);
        }

        public AgentToolRef(AnyLoc reference) {
            super(reference);
        }

        private AgentToolRef() {}

        @Override
        public DataCollectionItemType getType() {
            return DataCollectionItemType.AGENT_TOOL;
        }

        @Override
        public boolean refersTo(AbstractDataCollectionItem item) {
            return item instanceof DataCollectionAgentTool && ((DataCollectionAgentTool) item).reference.equals(new AnyLoc(projectKey, id));
        }
    }

    public static class SemanticModelRef extends ProjectTaggableObjectRef {

        public static final String TYPE = "SEMANTIC_MODEL";

        public SemanticModelRef(String projectKey, String id) {
            super(projectKey, id);
        }

        public SemanticModelRef(AnyLoc reference) {
            super(reference);
        }

        private SemanticModelRef() {}

        @Override
        public DataCollectionItemType getType() {
            return DataCollectionItemType.SEMANTIC_MODEL;
        }

        @Override
        public boolean refersTo(AbstractDataCollectionItem item) {
            return item instanceof DataCollectionSemanticModel && ((DataCollectionSemanticModel) item).reference.equals(new AnyLoc(projectKey, id));
        }
    }

    public static class ManagedFolderRef extends ProjectTaggableObjectRef {

        public static final String TYPE = "MANAGED_FOLDER";

        public ManagedFolderRef(String projectKey, String id) {
            super(projectKey, id);
        }

        public ManagedFolderRef(AnyLoc reference) {
            super(reference);
        }

        private ManagedFolderRef() {}

        @Override
        public DataCollectionItemType getType() {
            return DataCollectionItemType.MANAGED_FOLDER;
        }

        @Override
        public boolean refersTo(AbstractDataCollectionItem item) {
            return item instanceof DataCollectionManagedFolder && ((DataCollectionManagedFolder) item).reference.equals(new AnyLoc(projectKey, id));
        }
    }

    public static class KnowledgeBankRef extends ProjectTaggableObjectRef {

        public static final String TYPE = "KNOWLEDGE_BANK";

        public KnowledgeBankRef(String projectKey, String id) {
            super(projectKey, id);
        }

        public KnowledgeBankRef(AnyLoc reference) {
            super(reference);
        }

        private KnowledgeBankRef() {}

        @Override
        public DataCollectionItemType getType() {
            return DataCollectionItemType.KNOWLEDGE_BANK;
        }

        @Override
        public boolean refersTo(AbstractDataCollectionItem item) {
            return item instanceof DataCollectionKnowledgeBank && ((DataCollectionKnowledgeBank) item).reference.equals(new AnyLoc(projectKey, id));
        }
    }

    public static class AgentSkillRef extends ProjectTaggableObjectRef {

        /**
         * This uppercase TYPE is the PolyJSON discriminator for the ref, distinct from the
         * lowercase "agent-skill" type that the item class uses.
         */
        public static final String TYPE = "AGENT_SKILL";

        public AgentSkillRef(String projectKey, String id) {
            super(projectKey, id);
        }

        public AgentSkillRef(AnyLoc reference) {
            super(reference);
        }

        private AgentSkillRef() {}

        @Override
        public DataCollectionItemType getType() {
            return DataCollectionItemType.AGENT_SKILL;
        }

        @Override
        public boolean refersTo(AbstractDataCollectionItem item) {
            return item instanceof DataCollectionAgentSkill && ((DataCollectionAgentSkill) item).reference.equals(new AnyLoc(projectKey, id));
        }
    }

}
