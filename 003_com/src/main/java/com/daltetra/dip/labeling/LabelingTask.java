/*
 * Models a labeling task that is stored as JSON, with its type, columns, classes, inputs, outputs,
 * permissions and comment settings. A static Gson adapter reads the "type" field and picks the
 * concrete subclass, because only the subclass supplies dataColumn(). The type's data type also
 * decides which columns are mandatory in the precondition checks. Input and output roles map a
 * role name to serialized location refs, and those refs are resolved against the task's project
 * key on demand.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Strings;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@UIModel
public abstract class LabelingTask extends TaggableObjectsService.TaggableObject {

    @JSON.FileTransient
    public String id;
    @JSON.FileTransient
    public String projectKey;

    public String owner;
    public String name;

    public LabelingTaskType type;

    public ConsensusStrategy consensusStrategy;
    public @Nullable String idColumn;
    public String labelColumnName;

    public @Nullable String preLabelColumn;

    /**
     * Each type carries its data type, which drives subclass choice and column rules. It also
     * carries the image annotation type, null for non-image types, whether empty annotations are
     * allowed, and whether the task uses a class list.
     */
    public enum LabelingTaskType {
        IMAGE_CLASSIFICATION(LabelingDataType.IMAGE, ImageViewSettings.AnnotationType.IMAGE_CLASSIFICATION, false, true),
        OBJECT_DETECTION(LabelingDataType.IMAGE, ImageViewSettings.AnnotationType.OBJECT_DETECTION, true, true),
        NAMED_ENTITY_EXTRACTION(LabelingDataType.TEXT, null, true, true),
        RECORD_CLASSIFICATION(LabelingDataType.RECORD, null, false, true),
        TEXT_CLASSIFICATION(LabelingDataType.TEXT, null, false, true),
        RECORD_FREETEXT(LabelingDataType.RECORD, null, false, false);

        final ImageViewSettings.AnnotationType annotationType;
        final LabelingDataType dataType;
        public final boolean emptyAnnotationsAllowed;
        public final boolean hasClasses;

        LabelingTaskType(LabelingDataType dataType, ImageViewSettings.AnnotationType annotationType, boolean emptyAnnotationsAllowed, boolean hasClasses) {
            this.annotationType = annotationType;
            this.dataType = dataType;
            this.emptyAnnotationsAllowed = emptyAnnotationsAllowed;
            this.hasClasses = hasClasses;
        }
    }

    /**
     * Per data type: the id column's display name used in error messages, and whether the id and
     * data columns must be non-blank for getMissingMinimalPreconditions.
     */
    public enum LabelingDataType {
        IMAGE("path", true, false),
        TEXT("id", false, true),
        RECORD("id", true, false);

        public final String idColumnName;
        public final boolean idColumnMandatory;
        public final boolean dataColumnMandatory;

        LabelingDataType(String idColumnName, boolean idColumnMandatory, boolean dataColumnMandatory) {
            this.idColumnName = idColumnName;
            this.idColumnMandatory = idColumnMandatory;
            this.dataColumnMandatory = dataColumnMandatory;
        }
    }

    public enum ConsensusStrategy {
        AVERAGE,
        MAJORITY;

        private static ConsensusStrategy getDefaultStrategy(LabelingTaskType labelingTaskType) {
            switch (labelingTaskType) {
                case IMAGE_CLASSIFICATION:
                case NAMED_ENTITY_EXTRACTION:
                case RECORD_CLASSIFICATION:
                case TEXT_CLASSIFICATION:
                case RECORD_FREETEXT:
                    return MAJORITY;
                case OBJECT_DETECTION:
                    return AVERAGE;
            }
            return null; // should not happen
        }
    }

    /**
     * Supplied by each concrete subclass; a null or blank value fails the preconditions only for
     * TEXT, whose data column is mandatory.
     */
    public abstract @Nullable String dataColumn();

    public ConsensusStrategy getConsensusStrategy() {
        // A stored strategy wins; when none is stored, the default comes from the type, e.g.
        // OBJECT_DETECTION with no stored strategy yields AVERAGE and TEXT_CLASSIFICATION yields
        // MAJORITY.
        return consensusStrategy == null ? ConsensusStrategy.getDefaultStrategy(type) : consensusStrategy;
    }

    public List<String> extraColumns = new ArrayList<>();

    /**
     * Keyed by role name; getMetadataLoc and getManagedFolderLoc read the "metadata" and "data"
     * roles.
     */
    public Map<String, InputRole> inputs = new HashMap<>();
    public Map<String, OutputRole> outputs = new HashMap<>();

    public List<SimpleKeyValue> classes = new ArrayList<>();
    public String instructions = "";
    public String inputPlaceholder = "Label...";
    public boolean allowEmptyLabels = true;
    public int minNbAnnotatorsPerRecord = 1;
    public boolean autoValidateAnswers = false;

    public List<LabelingPermissionItem> permissions = new ArrayList<>();

    public enum AutoValidateCommentStrategy { CONCATENATE_IF_DIFFERENT, BLOCK_IF_ANY, BLOCK_IF_DIFFERENT; }

    public static class LabelingCommentSettings {
        public boolean enabled = false;
        public String columnName = "comment";
        public String placeholder = "Comments...";
        public AutoValidateCommentStrategy autoValidateStrategy = AutoValidateCommentStrategy.CONCATENATE_IF_DIFFERENT;
    }

    public LabelingCommentSettings commentSettings = new LabelingCommentSettings();

    static {
        // Picks the concrete task class from the task type's data type
        JSON.registerAdapter(LabelingTask.class, new JSON.Adapter<LabelingTask>() {
            @Override
            public LabelingTask deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                // The "type" field must be present and match an enum constant name exactly;
                // valueOf throws IllegalArgumentException for any other name.
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                LabelingTaskType type = LabelingTaskType.valueOf(jsonObj.get("type").getAsString());
                if (type.dataType == LabelingDataType.IMAGE) {
                    return jsonDeserializationContext.deserialize(jsonElement, ImageLabelingTask.class);
                } else if (type.dataType == LabelingDataType.RECORD) {
                    return jsonDeserializationContext.deserialize(jsonElement, RecordLabelingTask.class);
                } else if (type.dataType == LabelingDataType.TEXT) {
                    // TEXT covers two types: NAMED_ENTITY_EXTRACTION becomes
                    // TokenizedTextLabelingTask, and TEXT_CLASSIFICATION becomes TextLabelingTask.
                    if (type == LabelingTaskType.NAMED_ENTITY_EXTRACTION) {
                        return jsonDeserializationContext.deserialize(jsonElement, TokenizedTextLabelingTask.class);
                    } else {
                        return jsonDeserializationContext.deserialize(jsonElement, TextLabelingTask.class);
                    }
                } else {
                    throw new IllegalArgumentException("Unknown labeling task type: " + type);
                }
            }

            @Override
            public JsonElement serialize(LabelingTask task, Type type, JsonSerializationContext ctx) {
                // Serialization hands the task back to the context as is; only deserialization
                // needs the type-based dispatch.
                return ctx.serialize(task);
            }
        });
    }

    public static class LabelingPermissionItem {
        public String group;
        public String user;
        public boolean annotate;
        public boolean review;
    }

    @Override
    public String getSubtype() {
        // The subtype is the enum constant name, e.g. "OBJECT_DETECTION".
        return type.name();
    }

    public static class LabelingTaskListItem extends TaggableObjectsService.TaggableListItem {
        public String owner;
        public LabelingTaskType type;

        /**
         * Copies owner and type from the task so a list view can show them without holding the
         * whole task.
         */
        public LabelingTaskListItem(LabelingTask labelingTask) {
            super(labelingTask);
            owner = labelingTask.owner;
            type = labelingTask.type;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.LABELING_TASK;
        }
    }

    public static class LabelingTaskInput {

        public String ref; // AnyLocRef serialized

        public AnyLoc getLoc(String contextProjectKey) {
            // The stored ref string is resolved against contextProjectKey on every call; no
            // resolved location is kept.
            return AnyLoc.resolveSmart(contextProjectKey, ref);
        }

        public LabelingTaskInput(String ref) {
            this.ref = ref;
        }
    }

    public static class LabelingTaskOutput {

        public String ref; // AnyLocRef serialized

        public AnyLoc getLoc(String contextProjectKey) {
            return AnyLoc.resolveSmart(contextProjectKey, ref);
        }

        public LabelingTaskOutput(String ref) {
            this.ref = ref;
        }
    }

    public static class InputRole {
        public List<LabelingTaskInput> items = new ArrayList<>();
    }

    public static class OutputRole {
        public List<LabelingTaskOutput> items = new ArrayList<>();
    }

    public AnyLoc getMetadataLoc() {
        // The "metadata" role must exist and hold at least one item. A missing role throws
        // NullPointerException and an empty list throws IndexOutOfBoundsException; any items after
        // the first are ignored.
        return inputs.get("metadata").items.get(0).getLoc(getProjectKey());
    }

    public AnyLoc getManagedFolderLoc() {
        // Same rule as getMetadataLoc, applied to the "data" role.
        return inputs.get("data").items.get(0).getLoc(getProjectKey());
    }

    public List<LabelingTaskInput> getFlatInputs() {
        List<LabelingTaskInput> ret = new ArrayList<>();
        // Items are appended role by role in HashMap iteration order, so the order across roles is
        // not defined; within one role the list order is kept.
        for (LabelingTask.InputRole role : inputs.values()) {
            ret.addAll(role.items);
        }
        return ret;
    }

    public List<LabelingTaskOutput> getFlatOutputs() {
        List<LabelingTaskOutput> ret = new ArrayList<>();
        for (LabelingTask.OutputRole role : outputs.values()) {
            ret.addAll(role.items);
        }
        return ret;
    }

    /**
     * An unknown role throws. Every item whose ref equals the given ref is removed, and none is
     * removed when nothing matches.
     */
    public void clearOutput(String role, String ref) {
        if (outputs.get(role) == null) {
            throw ErrorContext.iaef("Labeling task has no output for role '%s'", role);
        }
        outputs.get(role).items.removeIf(labelingTaskOutput -> labelingTaskOutput.ref.equals(ref));
    }

    /**
     * Multi-annotation types get the plural name, e.g. OBJECT_DETECTION gives "labels" and
     * TEXT_CLASSIFICATION gives "label".
     */
    public static String getDefaultLabelColumnName(LabelingTaskType type) {
        switch (type) {
            case IMAGE_CLASSIFICATION:
            case RECORD_CLASSIFICATION:
            case TEXT_CLASSIFICATION:
            case RECORD_FREETEXT:
                return "label";
            case NAMED_ENTITY_EXTRACTION:
            case OBJECT_DETECTION:
                return "labels";
            default:
                throw new IllegalArgumentException("Unknown labeling task type " + type);
        }
    }

    /**
     * Returns the first unmet condition, or null when both are met, and checks the id column
     * before the data column. For example, an IMAGE task with a blank idColumn yields "Labeling
     * task is missing mandatory path column". A TEXT task skips the id check and tests only
     * dataColumn().
     */
    private String getMissingMinimalPreconditions() {
        if (type.dataType.idColumnMandatory && StringUtils.isBlank(idColumn)) {
            return "Labeling task is missing mandatory " + type.dataType.idColumnName + " column";
        }
        if (type.dataType.dataColumnMandatory && StringUtils.isBlank(dataColumn())) {
            return "Labeling task is missing mandatory data column";
        }
        return null;
    }

    /**
     * Turns the first missing condition into an IllegalStateException; hasMinimalPreconditions
     * answers the same question without throwing.
     */
    public void checkMinimalPreconditions() {
        String missingCondition = getMissingMinimalPreconditions();
        if (missingCondition != null) {
            throw new IllegalStateException(missingCondition);
        }
    }

    public boolean hasMinimalPreconditions() {
        return getMissingMinimalPreconditions() == null;
    }

    /**
     * Only the role key is checked, so a "metadata" role with an empty item list passes here but
     * still fails in getMetadataLoc.
     */
    public boolean hasInputMetadataDataset() {
        return inputs.containsKey("metadata");
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.LABELING_TASK;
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

    /**
     * The result is null when no pre-label column is set. The name gets an "input_" prefix when it
     * matches the label column case-insensitively, e.g. preLabelColumn "Label" with
     * labelColumnName "label" gives "input_Label".
     */
    public @Nullable String getPreLabelOutputColumnName() {
        if (Strings.isNullOrEmpty(preLabelColumn)) {
            return null;
        } else if (preLabelColumn.equalsIgnoreCase(labelColumnName)) {
            return "input_" + preLabelColumn;
        } else {
            return preLabelColumn;
        }
    }

    public boolean hasCommentsEnabled() {
        // A null commentSettings, e.g. from stored JSON holding null, counts as comments disabled.
        return commentSettings != null && commentSettings.enabled;
    }
}
