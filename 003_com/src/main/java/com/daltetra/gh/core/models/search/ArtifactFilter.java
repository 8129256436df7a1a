/*
 * Models a tree of artifact search filters that is carried as polymorphic JSON, compared by value
 * and walked by visitors. Leaf filters and the And/Or composites extend QueryableArtifactFilter
 * and return themselves from getQueryableArtifactFilter. The two union filters,
 * TypedFieldOrArtifactFilter and DkuGovernOrFilter, must first be rewritten through that method
 * into Or trees of queryable filters before a query visitor can take them. IArtifactFilterVisitor
 * walks the raw tree children first, when shouldVisitChildrenArtifactFilters allows it, while the
 * queryable accept only visits the node itself. Whenever a single-child composite is flattened,
 * the negateCondition flags of parent and child are combined by XOR.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.field_condition_types.NumberConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.TextConditionType;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Lists all fourteen concrete subclasses, each with the string held in its TYPE constant. That is
 * the same value its getType returns, so the two must be kept in step when a type is added or
 * renamed; the abstract QueryableArtifactFilter has no entry.
 */
@PolyJSON({@Mapping(value = ArtifactFilter.BlueprintsArtifactFilter.class, type = ArtifactFilter.BlueprintsArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.BlueprintVersionsArtifactFilter.class, type = ArtifactFilter.BlueprintVersionsArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.ArtifactsArtifactFilter.class, type = ArtifactFilter.ArtifactsArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.ArtifactNameFilter.class, type = ArtifactFilter.ArtifactNameFilter.TYPE),
        @Mapping(value = ArtifactFilter.FieldValueArtifactFilter.class, type = ArtifactFilter.FieldValueArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.ArtifactIdFilter.class, type = ArtifactFilter.ArtifactIdFilter.TYPE),
        @Mapping(value = ArtifactFilter.TypedFieldValueArtifactFilter.class, type = ArtifactFilter.TypedFieldValueArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.ArchivedStatusArtifactFilter.class, type = ArtifactFilter.ArchivedStatusArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.WorkflowStepArtifactFilter.class, type = ArtifactFilter.WorkflowStepArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.SignoffStatusArtifactFilter.class, type = ArtifactFilter.SignoffStatusArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.OrArtifactFilter.class, type = ArtifactFilter.OrArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.AndArtifactFilter.class, type = ArtifactFilter.AndArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.TypedFieldOrArtifactFilter.class, type = ArtifactFilter.TypedFieldOrArtifactFilter.TYPE),
        @Mapping(value = ArtifactFilter.DkuGovernOrFilter.class, type = ArtifactFilter.DkuGovernOrFilter.TYPE)})
public abstract class ArtifactFilter {
    // Inverts this node's condition. It takes part in every equals and hashCode through this base
    // class. The flattening in Or, And, TypedFieldOrArtifactFilter and DkuGovernOrFilter combines
    // it with a child's flag by XOR, so true on both parent and child cancels out.
    @UINotRequired
    public boolean negateCondition = false;

    // Entry point for a full tree walk. Composites and union filters forward the visitor to their
    // children first when it asks for that, then call the visitor's overload for their own class.
    // TypedFieldValueArtifactFilter also hands the visitor to its fieldLogic, and the other leaves
    // only make their own visit call.
    public abstract void accept(IArtifactFilterVisitor artifactFilterVisitor);

    // Returns the class's TYPE constant, a fixed string per concrete subclass that never depends
    // on field contents.
    public abstract String getType();

    @Override
    public boolean equals(Object o) {
        // Exact-class comparison: an instance of one subclass never equals an instance of another,
        // even when their shared fields match. Every subclass equals reaches this check through
        // super.equals.
        if (o == null || getClass() != o.getClass()) return false;

        ArtifactFilter that = (ArtifactFilter) o;
        return negateCondition == that.negateCondition;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes the boolean, so this yields Boolean.hashCode, 1231 for true and
        // 1237 for false; subclasses mix it into Objects.hash together with their own fields.
        return Objects.hashCode(negateCondition);
    }

    @Override
    public String toString() {
        return "ArtifactFilter{" +
                "negateCondition=" + negateCondition +
                '}';
    }

    // Converts the node into a form an IQueryableArtifactFilterVisitor can handle. Queryable
    // subclasses hand back this same object, so changing the result changes the original tree.
    // Only single-child Or/And nodes and the two union filters build a new node.
    public abstract QueryableArtifactFilter getQueryableArtifactFilter();

    // Filter that can be handled by an IQueryableArtifactFilterVisitor
    public static abstract class QueryableArtifactFilter extends ArtifactFilter {
        @Override
        public QueryableArtifactFilter getQueryableArtifactFilter() {
            // Leaf filters are already their own queryable form; OrArtifactFilter and
            // AndArtifactFilter override this to flatten a single child.
            return this;
        }

        /**
         * Visits only this node: no implementation of this overload descends into children, so a
         * query visitor has to recurse into composite filters on its own.
         */
        public abstract void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor);

        @Override
        public boolean equals(Object o) {
            // Adds no fields, so equality and hash stay those of ArtifactFilter: the exact class
            // plus negateCondition.
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            // Chains to the parent's text, so subclass strings end like "... }
            // QueryableArtifactFilter{} ArtifactFilter{negateCondition=false}".
            return "QueryableArtifactFilter{} " + super.toString();
        }
    }

    public static class BlueprintsArtifactFilter extends QueryableArtifactFilter {
        /**
         * Starts as an empty mutable list. build replaces it with a new ArrayList, so later
         * changes to the caller's list do not reach the filter.
         */
        public List<String> blueprintIds = new ArrayList<>();

        public static final String TYPE = "blueprints";

        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * Both accept overloads make the same call. The visit overload is chosen at compile time
         * from the static type of this, which is why each subclass carries its own copy of these
         * methods instead of inheriting one.
         */
        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        public static BlueprintsArtifactFilter build(@Nullable List<String> blueprintIds) {
            BlueprintsArtifactFilter source = new BlueprintsArtifactFilter();
            // A null argument leaves the default empty list in place, so blueprintIds is not null
            // right after build.
            if (blueprintIds != null) {
                source.blueprintIds = new ArrayList<>(blueprintIds);
            }
            return source;
        }

        public static BlueprintsArtifactFilter build(String... blueprintIds) {
            // Arrays.asList wraps the varargs array and the list overload copies it; build() with
            // no arguments yields an empty list.
            return build(Arrays.asList(blueprintIds));
        }

        @Override
        public boolean equals(Object o) {
            // The class is checked before super.equals so the cast below cannot fail. List
            // equality depends on order, so ["a","b"] and ["b","a"] make different filters.
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            BlueprintsArtifactFilter that = (BlueprintsArtifactFilter) o;
            return Objects.equals(blueprintIds, that.blueprintIds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), blueprintIds);
        }

        @Override
        public String toString() {
            return "BlueprintsArtifactFilter{" +
                    "blueprintIds=" + blueprintIds +
                    "} " + super.toString();
        }
    }

    public static class BlueprintVersionsArtifactFilter extends QueryableArtifactFilter {
        public List<BlueprintVersionId> blueprintVersionIds = new ArrayList<>();

        public static final String TYPE = "blueprintVersions";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        /**
         * Same null handling as BlueprintsArtifactFilter.build: null keeps the empty list, and any
         * other list is copied into a new ArrayList.
         */
        public static BlueprintVersionsArtifactFilter build(@Nullable List<BlueprintVersionId> blueprintVersionIds) {
            BlueprintVersionsArtifactFilter source = new BlueprintVersionsArtifactFilter();
            if (blueprintVersionIds != null) {
                source.blueprintVersionIds = new ArrayList<>(blueprintVersionIds);
            }
            return source;
        }

        public static BlueprintVersionsArtifactFilter build(BlueprintVersionId... blueprintVersionIds) {
            return build(Arrays.asList(blueprintVersionIds));
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            BlueprintVersionsArtifactFilter that = (BlueprintVersionsArtifactFilter) o;
            // Each element is compared through BlueprintVersionId's own equals, in list order.
            return Objects.equals(blueprintVersionIds, that.blueprintVersionIds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), blueprintVersionIds);
        }

        @Override
        public String toString() {
            return "BlueprintVersionsArtifactFilter{" +
                    "blueprintVersionIds=" + blueprintVersionIds +
                    "} " + super.toString();
        }
    }

    public static class ArtifactsArtifactFilter extends QueryableArtifactFilter {
        public List<String> artifactIds = new ArrayList<>();

        public static final String TYPE = "artifacts";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        /**
         * The only build overload that sets negateCondition. The list and varargs overloads pass
         * false, so an inverted id filter comes from this overload or from assigning the field
         * afterwards.
         */
        public static ArtifactsArtifactFilter build(@Nullable List<String> artifactIds, boolean negateCondition) {
            ArtifactsArtifactFilter source = new ArtifactsArtifactFilter();
            if (artifactIds != null) {
                source.artifactIds = new ArrayList<>(artifactIds);
            }
            source.negateCondition = negateCondition;
            return source;
        }

        /**
         * Delegates with negateCondition false; a null list still ends up as an empty list.
         */
        public static ArtifactsArtifactFilter build(List<String> artifactIds) {
            return build(artifactIds, false);
        }

        public static ArtifactsArtifactFilter build(String... artifactIds) {
            return build(Arrays.asList(artifactIds));
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ArtifactsArtifactFilter that = (ArtifactsArtifactFilter) o;
            return Objects.equals(artifactIds, that.artifactIds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), artifactIds);
        }

        @Override
        public String toString() {
            return "ArtifactsArtifactFilter{" +
                    "artifactIds=" + artifactIds +
                    "} " + super.toString();
        }
    }

    public static class ArtifactNameFilter extends QueryableArtifactFilter {
        public TextConditionType conditionType;
        public String condition;

        @UINotRequired
        public boolean caseSensitive = false;

        public static final String TYPE = "name";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        /**
         * Stores the three values as given, with no null check, so conditionType and condition may
         * be null.
         */
        public static ArtifactNameFilter build(TextConditionType conditionType, String condition, boolean caseSensitive) {
            ArtifactNameFilter filter = new ArtifactNameFilter();
            filter.conditionType = conditionType;
            filter.condition = condition;
            filter.caseSensitive = caseSensitive;
            return filter;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ArtifactNameFilter that = (ArtifactNameFilter) o;
            // All three fields and the inherited negateCondition decide equality, so two filters
            // with the same text differ when caseSensitive differs.
            return caseSensitive == that.caseSensitive &&
                    conditionType == that.conditionType &&
                    Objects.equals(condition, that.condition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), conditionType, condition, caseSensitive);
        }
    }

    public static class ArtifactIdFilter extends QueryableArtifactFilter{
        public TextConditionType conditionType;
        public String condition;

        @UINotRequired
        public boolean caseSensitive = false;

        public static final String TYPE = "id-as-text";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        /**
         * Same shape as ArtifactNameFilter.build; the two classes differ only in TYPE and class,
         * so exact-class equals keeps them apart.
         */
        public static ArtifactIdFilter build(TextConditionType conditionType, String condition, boolean caseSensitive) {
            ArtifactIdFilter filter = new ArtifactIdFilter();
            filter.conditionType = conditionType;
            filter.condition = condition;
            filter.caseSensitive = caseSensitive;
            return filter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses instanceof where the sibling classes compare getClass. super.equals still
            // reaches the exact-class check in ArtifactFilter, so the outcome is the same, and the
            // this == o shortcut only skips the field comparisons.
            if (!(o instanceof ArtifactIdFilter)) return false;
            if (!super.equals(o)) return false;

            ArtifactIdFilter that = (ArtifactIdFilter) o;
            return caseSensitive == that.caseSensitive &&
                    conditionType == that.conditionType &&
                    Objects.equals(condition, that.condition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), conditionType, condition, caseSensitive);
        }

        @Override
        public String toString() {
            return "ArtifactIdFilter{" +
                    "conditionType=" + conditionType +
                    ", condition='" + condition + '\'' +
                    ", caseSensitive=" + caseSensitive +
                    "} " + super.toString();
        }
    }

    public static class FieldValueArtifactFilter extends QueryableArtifactFilter {
        public ArtifactFilterFieldConditionType conditionType;
        public @Nullable String condition;
        public @Nullable String fieldId;

        @UINotRequired
        public boolean caseSensitive = false;

        @UINotRequired
        public boolean canBeReference = true; // Whether the filter is evaluated on references too, in addition to inline values.

        @UINotRequired
        public boolean negateOperator = false; // For a list field, e.g. "artifact must not contain element 'elem'", flips the operator.

        public static final String TYPE = "field";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        /**
         * Sets every field except negateOperator, which keeps its default of false. canBeReference
         * has to be passed explicitly even though the field defaults to true.
         */
        public static FieldValueArtifactFilter build(ArtifactFilterFieldConditionType conditionType, String condition, String fieldId, boolean negateCondition, boolean caseSensitive, boolean canBeReference) {
            FieldValueArtifactFilter artifactFilter = new FieldValueArtifactFilter();
            artifactFilter.conditionType = conditionType;
            artifactFilter.condition = condition;
            artifactFilter.fieldId = fieldId;
            artifactFilter.negateCondition = negateCondition;
            artifactFilter.caseSensitive = caseSensitive;
            artifactFilter.canBeReference = canBeReference;
            return artifactFilter;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            FieldValueArtifactFilter that = (FieldValueArtifactFilter) o;
            // negateOperator and negateCondition are compared separately, so a filter negating its
            // operator never equals one negating its whole condition.
            return caseSensitive == that.caseSensitive &&
                    canBeReference == that.canBeReference &&
                    negateOperator == that.negateOperator &&
                    conditionType == that.conditionType &&
                    Objects.equals(condition, that.condition) &&
                    Objects.equals(fieldId, that.fieldId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), conditionType, condition, fieldId, caseSensitive,
                    canBeReference, negateOperator);
        }

        @Override
        public String toString() {
            return "FieldValueArtifactFilter{" +
                    "conditionType=" + conditionType +
                    ", condition='" + condition + '\'' +
                    ", fieldId='" + fieldId + '\'' +
                    ", caseSensitive=" + caseSensitive +
                    ", canBeReference=" + canBeReference +
                    ", negateOperator=" + negateOperator +
                    "} " + super.toString();
        }
    }

    // Filters on a given field, with logic depending on the field type.
    public static class TypedFieldValueArtifactFilter extends QueryableArtifactFilter {
        public String fieldId;
        public FieldLogic fieldLogic;

        /**
         * Each instance gets its own default NumberFieldLogic, built with GREATER_OR_EQUAL and
         * 1.0. It takes part in equals and hashCode, so two filters compare equal only while both
         * keep this default or hold equal replacements.
         */
        @UINotRequired
        public FieldLogic.NumberFieldLogic cardinalityCondition = FieldLogic.NumberFieldLogic.build(NumberConditionType.GREATER_OR_EQUAL, 1.0, false);

        // For a list field, e.g. "artifact must not contain element 'elem'", flips the operator.
        @UINotRequired
        public boolean negateOperator = false;

        public FieldType getFieldType() {
            // Delegates to fieldLogic, so it throws NullPointerException when fieldLogic has not
            // been set.
            return this.fieldLogic.getFieldType();
        }

        public static final String TYPE = "typed-field";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            // The field logic is visited before the filter itself, matching the children-first
            // order of the composites, but whatever shouldVisitChildrenArtifactFilters returns.
            // This works because IArtifactFilterVisitor also extends
            // FieldLogic.IFieldLogicVisitor. A null fieldLogic is skipped.
            if (this.fieldLogic != null) {
                this.fieldLogic.accept(artifactFilterVisitor);
            }
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            // The query visitor gets the node without a prior visit of fieldLogic; reading the
            // logic is left to the visitor.
            artifactFilterVisitor.visit(this);
        }

        /**
         * Leaves cardinalityCondition and negateOperator at their defaults. DkuGovernOrFilter
         * builds its two reference filters through this method from a field id and one shared
         * logic.
         */
        public static TypedFieldValueArtifactFilter build(String fieldId, FieldLogic fieldLogic) {
            TypedFieldValueArtifactFilter filter = new TypedFieldValueArtifactFilter();
            filter.fieldId = fieldId;
            filter.fieldLogic = fieldLogic;
            return filter;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            TypedFieldValueArtifactFilter that = (TypedFieldValueArtifactFilter) o;
            return negateOperator == that.negateOperator &&
                    Objects.equals(fieldId, that.fieldId) &&
                    Objects.equals(fieldLogic, that.fieldLogic) &&
                    Objects.equals(this.cardinalityCondition, that.cardinalityCondition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), fieldId, fieldLogic, cardinalityCondition, negateOperator);
        }

        @Override
        public String toString() {
            return "TypedFieldValueArtifactFilter{" +
                    "fieldId='" + fieldId + '\'' +
                    ", fieldLogic=" + fieldLogic +
                    ", cardinalityCondition=" + cardinalityCondition +
                    ", negateOperator=" + negateOperator +
                    "} " + super.toString();
        }
    }

    // Filter to retrieve either active or archived artifacts
    public static class ArchivedStatusArtifactFilter extends QueryableArtifactFilter {
        /**
         * Primitive, so an instance created without build starts with false.
         */
        public boolean isArchived;

        public static final String TYPE = "archived";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        /**
         * Sets only isArchived; negateCondition stays false.
         */
        public static ArchivedStatusArtifactFilter build(boolean isArchived) {
            ArchivedStatusArtifactFilter filter = new ArchivedStatusArtifactFilter();
            filter.isArchived = isArchived;
            return filter;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ArchivedStatusArtifactFilter that = (ArchivedStatusArtifactFilter) o;
            return isArchived == that.isArchived;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), isArchived);
        }

        @Override
        public String toString() {
            return "ArchivedStatusArtifactFilter{" +
                    "isArchived=" + isArchived +
                    "} " + super.toString();
        }
    }


    public static class WorkflowStepArtifactFilter extends QueryableArtifactFilter {
        /**
         * May be null. equals compares it with Objects.equals, so two filters with null step ids
         * and the same status and flags are equal.
         */
        public @Nullable String stepId;

        /**
         * Separate from the inherited negateCondition; build sets only this one, and both are
         * compared in equals.
         */
        @UINotRequired
        public boolean negateOperator = false;
        public ArtifactWorkflowStep.StepStatus status;

        public static final String TYPE = "workflow-step";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        /**
         * Like SignoffStatusArtifactFilter.build, it sets negateOperator but leaves the inherited
         * negateCondition false.
         */
        public static WorkflowStepArtifactFilter build(String stepId, ArtifactWorkflowStep.StepStatus status, boolean negateOperator) {
            WorkflowStepArtifactFilter artifactFilter = new WorkflowStepArtifactFilter();
            artifactFilter.stepId = stepId;
            artifactFilter.status = status;
            artifactFilter.negateOperator = negateOperator;
            return artifactFilter;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            WorkflowStepArtifactFilter that = (WorkflowStepArtifactFilter) o;
            // status is compared with ==; with the exact-class check, a workflow-step filter never
            // equals a signoff filter that has the same stepId.
            return negateOperator == that.negateOperator &&
                    Objects.equals(stepId, that.stepId) &&
                    status == that.status;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), stepId, negateOperator, status);
        }

        @Override
        public String toString() {
            return "WorkflowStepArtifactFilter{" +
                    "stepId='" + stepId + '\'' +
                    ", negateOperator=" + negateOperator +
                    ", status=" + status +
                    "} " + super.toString();
        }
    }


    public static class SignoffStatusArtifactFilter extends QueryableArtifactFilter {
        public @Nullable String stepId;

        @UINotRequired
        public boolean negateOperator = false;
        public Signoff.SignoffStatus status;

        public static final String TYPE = "signoff";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        /**
         * Mirrors WorkflowStepArtifactFilter.build, with a Signoff.SignoffStatus in place of a
         * step status.
         */
        public static SignoffStatusArtifactFilter build(String stepId, Signoff.SignoffStatus status, boolean negateOperator) {
            SignoffStatusArtifactFilter artifactFilter = new SignoffStatusArtifactFilter();
            artifactFilter.stepId = stepId;
            artifactFilter.status = status;
            artifactFilter.negateOperator = negateOperator;
            return artifactFilter;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            SignoffStatusArtifactFilter that = (SignoffStatusArtifactFilter) o;
            return negateOperator == that.negateOperator &&
                    Objects.equals(stepId, that.stepId) &&
                    status == that.status;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), stepId, negateOperator, status);
        }

        @Override
        public String toString() {
            return "SignoffStatusArtifactFilter{" +
                    "stepId='" + stepId + '\'' +
                    ", negateOperator=" + negateOperator +
                    ", status=" + status +
                    "} " + super.toString();
        }
    }

    public static class OrArtifactFilter extends QueryableArtifactFilter {
        /**
         * Holds any ArtifactFilter, union filters included. With zero or several children nothing
         * is converted, so a query visitor can meet children in their raw form.
         */
        public List<ArtifactFilter> artifactFilters = new ArrayList<>();

        public static final String TYPE = "or";

        @Override
        public String getType() {
            return TYPE;
        }

        // An OrArtifactFilter of a single element is flattened into that element.
        @Override
        public QueryableArtifactFilter getQueryableArtifactFilter() {
            // The child is converted first, so nested single-child Or/And chains collapse one
            // after another. Example: parent flag true and child flag true give true ^ true =
            // false, so the double negation cancels; parent true and child false give true.
            if (this.artifactFilters.size() == 1) {
                // JSON.deepCopy needed not to update the artifactFilters.get(0)'s negateCondition
                QueryableArtifactFilter singleInnerFilter = JSON.deepCopy(this.artifactFilters.get(0).getQueryableArtifactFilter());
                // let's not forget to propagate the negateCondition from itself
                singleInnerFilter.negateCondition = this.negateCondition ^ singleInnerFilter.negateCondition;
                return singleInnerFilter;
            } else {
                // Zero or two or more children return this same node unchanged; an empty Or is
                // kept as it is, and its meaning is up to the visitor.
                return this;
            }
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            // Children are visited before the parent. Each child's accept is the
            // IArtifactFilterVisitor overload, so the walk also reaches nested unions and field
            // logic.
            if (artifactFilterVisitor.shouldVisitChildrenArtifactFilters()) {
                this.artifactFilters.forEach(artifactFilter -> artifactFilter.accept(artifactFilterVisitor));
            }
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            // Does not descend; the query visitor handles artifactFilters itself.
            artifactFilterVisitor.visit(this);
        }

        public static OrArtifactFilter build(ArtifactFilter... artifactFilters) {
            return build(Arrays.asList(artifactFilters));
        }

        public static OrArtifactFilter build(@Nullable List<? extends ArtifactFilter> artifactFilters) {
            OrArtifactFilter orArtifactFilter = new OrArtifactFilter();
            if (artifactFilters !=null) {
                // Copies into a mutable ArrayList, so artifactFilters can be extended later even
                // when the input came from Arrays.asList or Stream.toList.
                orArtifactFilter.artifactFilters = new ArrayList<>(artifactFilters);
            }
            return orArtifactFilter;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            OrArtifactFilter that = (OrArtifactFilter) o;
            return Objects.equals(artifactFilters, that.artifactFilters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), artifactFilters);
        }

        @Override
        public String toString() {
            return "OrArtifactFilter{" +
                    "artifactFilters=" + artifactFilters +
                    "} " + super.toString();
        }
    }

    public static class AndArtifactFilter extends QueryableArtifactFilter {
        /**
         * Same storage rules as OrArtifactFilter: any ArtifactFilter may be a child, and children
         * stay unconverted unless exactly one is present.
         */
        public List<ArtifactFilter> artifactFilters = new ArrayList<>();

        public static final String TYPE = "and";

        @Override
        public String getType() {
            return TYPE;
        }

        // An AndArtifactFilter of a single element is flattened into that element.
        @Override
        public QueryableArtifactFilter getQueryableArtifactFilter() {
            // Same flattening as OrArtifactFilter: one child is converted and its flag XORed with
            // this node's. With zero or several children the node itself is returned.
            if (this.artifactFilters.size() == 1) {
                // JSON.deepCopy needed not to update the artifactFilters.get(0)'s negateCondition
                QueryableArtifactFilter singleInnerFilter = JSON.deepCopy(this.artifactFilters.get(0).getQueryableArtifactFilter());
                // let's not forget to propagate the negateCondition from itself
                singleInnerFilter.negateCondition = this.negateCondition ^ singleInnerFilter.negateCondition;
                return singleInnerFilter;
            } else {
                return this;
            }
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            if (artifactFilterVisitor.shouldVisitChildrenArtifactFilters()) {
                // Same children-first walk as OrArtifactFilter.
                this.artifactFilters.forEach(artifactFilter -> artifactFilter.accept(artifactFilterVisitor));
            }
            artifactFilterVisitor.visit(this);
        }

        @Override
        public void accept(IQueryableArtifactFilterVisitor artifactFilterVisitor) {
            artifactFilterVisitor.visit(this);
        }

        public static AndArtifactFilter build(ArtifactFilter... artifactFilters) {
            return build(Arrays.asList(artifactFilters));
        }

        public static AndArtifactFilter build(@Nullable List<? extends ArtifactFilter> artifactFilters) {
            AndArtifactFilter andArtifactFilter = new AndArtifactFilter();
            if (artifactFilters !=null) {
                andArtifactFilter.artifactFilters = new ArrayList<>(artifactFilters);
            }
            return andArtifactFilter;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            AndArtifactFilter that = (AndArtifactFilter) o;
            // Child lists compare element by element in order, so And(a, b) does not equal And(b,
            // a).
            return Objects.equals(artifactFilters, that.artifactFilters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), artifactFilters);
        }

        @Override
        public String toString() {
            return "AndArtifactFilter{" +
                    "artifactFilters=" + artifactFilters +
                    "} " + super.toString();
        }
    }

    // Extends ArtifactFilter directly, so it has no queryable accept and
    // IQueryableArtifactFilterVisitor has no visit for it. Query code reaches it only through
    // getQueryableArtifactFilter.
    public static class TypedFieldOrArtifactFilter extends ArtifactFilter {
        /**
         * Stored and compared in equals but not read by the conversion, which relies on the fields
         * of each inner filter.
         */
        public String fieldId;

        public @Nullable TypedFieldValueArtifactFilter textFilter;
        public @Nullable TypedFieldValueArtifactFilter numberFilter;
        public @Nullable TypedFieldValueArtifactFilter categoryFilter;
        public @Nullable TypedFieldValueArtifactFilter dateFilter;
        public @Nullable TypedFieldValueArtifactFilter referenceFilter;
        public @Nullable TypedFieldValueArtifactFilter booleanFilter;
        public @Nullable FieldValueArtifactFilter plaintextFilter;
        
        /**
         * Collects the non-null alternatives in a fixed order: text, number, category, date,
         * reference, boolean, plaintext. Stream.toList returns an unmodifiable list, which is
         * empty when all seven are null.
         */
        public List<QueryableArtifactFilter> getAllFilters(){        	
        	return Stream.of(textFilter, numberFilter, categoryFilter, dateFilter, referenceFilter, booleanFilter, plaintextFilter)
        			.filter(Objects::nonNull)
        			.toList();
        }

        public static final String TYPE = "typed-field-or";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            if(artifactFilterVisitor.shouldVisitChildrenArtifactFilters()) {
                // Walks only the non-null alternatives. Each call resolves to the
                // IArtifactFilterVisitor overload, because that interface is more specific than
                // IQueryableArtifactFilterVisitor.
                this.getAllFilters().forEach(artifactFilter -> artifactFilter.accept(artifactFilterVisitor));
            }
            artifactFilterVisitor.visit(this);
        }
        
        @Override
        public QueryableArtifactFilter getQueryableArtifactFilter() {
        	// One non-null alternative flattens to a converted version of it, with its flag XORed
        	// with this node's. Two or more give an Or carrying this node's negateCondition, and
        	// none gives an empty Or carrying it. The flag is set before the flattening call so
        	// the single-child case can pick it up.
        	OrArtifactFilter resultFilter = OrArtifactFilter.build(this.getAllFilters());
        	resultFilter.negateCondition = this.negateCondition;
        	return resultFilter.getQueryableArtifactFilter();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            TypedFieldOrArtifactFilter that = (TypedFieldOrArtifactFilter) o;
            // Each slot is compared on its own, so the same inner filter held in textFilter in one
            // instance and in dateFilter in another makes them unequal.
            return Objects.equals(fieldId, that.fieldId) &&
                    Objects.equals(textFilter, that.textFilter) &&
                    Objects.equals(numberFilter, that.numberFilter) &&
                    Objects.equals(categoryFilter, that.categoryFilter) &&
                    Objects.equals(dateFilter, that.dateFilter) &&
                    Objects.equals(referenceFilter, that.referenceFilter) &&
                    Objects.equals(booleanFilter, that.booleanFilter) &&
                    Objects.equals(plaintextFilter, that.plaintextFilter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), fieldId, textFilter, numberFilter, categoryFilter,
                    dateFilter, referenceFilter, booleanFilter, plaintextFilter);
        }

        @Override
        public String toString() {
            return "TypedFieldOrArtifactFilter{" +
                    "fieldId='" + fieldId + '\'' +
                    ", textFilter=" + textFilter +
                    ", numberFilter=" + numberFilter +
                    ", categoryFilter=" + categoryFilter +
                    ", dateFilter=" + dateFilter +
                    ", referenceFilter=" + referenceFilter +
                    ", booleanFilter=" + booleanFilter +
                    ", plaintextFilter=" + plaintextFilter +
                    "} " + super.toString();
        }
    }

    // Wraps one filter and widens it to artifacts that reference a match through the
    // "daltetra_item" or "governed_by" fields. Like TypedFieldOrArtifactFilter, it reaches query
    // visitors only after conversion.
    public static class DkuGovernOrFilter extends ArtifactFilter {
        /**
         * Has to be non-null: accept, when children are visited, and getQueryableArtifactFilter
         * both dereference it without a check.
         */
        public ArtifactFilter artifactFilter;

        public static final String TYPE = "dku-govern-or";

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public void accept(IArtifactFilterVisitor artifactFilterVisitor) {
            // Children-first like the composites: the wrapped filter is walked, then this node is
            // visited.
            if(artifactFilterVisitor.shouldVisitChildrenArtifactFilters()) {
                this.artifactFilter.accept(artifactFilterVisitor);
            }
            artifactFilterVisitor.visit(this);
        }
        
        // Matches artifacts satisfying the filter, or referencing one that does through "daltetra_item" or "governed_by".
        @Override
        public QueryableArtifactFilter getQueryableArtifactFilter() {
            QueryableArtifactFilter baseFilter = JSON.deepCopy(this.artifactFilter.getQueryableArtifactFilter());
            // Example: outer false and inner true give true for the whole result. The base flag is
            // then cleared so the reference checks below are built on the plain condition.
            boolean resultNegateCondition = this.negateCondition ^ baseFilter.negateCondition;
            baseFilter.negateCondition = false;
            // One ReferenceFieldLogic, built around the same baseFilter object that also heads the
            // Or, is shared by both reference filters.
            FieldLogic.ReferenceFieldLogic referenceFieldLogic = FieldLogic.ReferenceFieldLogic.build(baseFilter);
        	QueryableArtifactFilter dkuFilter = TypedFieldValueArtifactFilter.build("daltetra_item", referenceFieldLogic);
        	QueryableArtifactFilter governFilter = TypedFieldValueArtifactFilter.build("governed_by", referenceFieldLogic);
        	// The Or always has three children, so flattening returns it unchanged. The combined
        	// flag is then set on the Or itself, not on each branch.
        	QueryableArtifactFilter resultFilter = OrArtifactFilter.build(baseFilter, dkuFilter, governFilter).getQueryableArtifactFilter();
        	resultFilter.negateCondition = resultNegateCondition;
        	return resultFilter;
        }


        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            DkuGovernOrFilter that = (DkuGovernOrFilter) o;
            // Only the wrapped filter and the inherited negateCondition decide equality.
            return Objects.equals(artifactFilter, that.artifactFilter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), artifactFilter);
        }

        @Override
        public String toString() {
            return "DkuGovernOrFilter{" +
                    "artifactFilter=" + artifactFilter +
                    "} " + super.toString();
        }
    }


    // Extends the empty-default queryable visitor, so an implementation overrides only the node
    // types it needs. It also extends the field-logic visitor, which is why
    // TypedFieldValueArtifactFilter can pass this same object to its fieldLogic.
    public interface IArtifactFilterVisitor extends IQueryableArtifactFilterVisitorEmptyDefaults, FieldLogic.IFieldLogicVisitor {
        /**
         * Read by the accept of Or, And, TypedFieldOrArtifactFilter and DkuGovernOrFilter before
         * they descend. Returning false keeps the walk on the node it was called on, though
         * TypedFieldValueArtifactFilter still visits its fieldLogic.
         */
        boolean shouldVisitChildrenArtifactFilters();

        // Union filters have no queryable counterpart, so these visits are optional
        default void visit(TypedFieldOrArtifactFilter typedFieldOrArtifactFilter) {}

        /**
         * When children are visited, this runs after the wrapped filter has been walked.
         */
        default void visit(DkuGovernOrFilter dkuGovernOrFilter) {}
    }

    // All "actual" filtering operations must be defined by a Queryable Filter
    public interface IQueryableArtifactFilterVisitor {
        void visit(BlueprintsArtifactFilter blueprintsArtifactFilter);
        void visit(BlueprintVersionsArtifactFilter blueprintVersionArtifactFilter);
        void visit(ArtifactsArtifactFilter artifactsArtifactFilter);
        void visit(ArtifactNameFilter artifactNameFilter);
        void visit(ArtifactIdFilter artifactIdFilter);
        void visit(FieldValueArtifactFilter fieldValueArtifactFilter);
        void visit(TypedFieldValueArtifactFilter typedFieldValueArtifactFilter);
        void visit(ArchivedStatusArtifactFilter archivedStatusArtifactFilter);
        void visit(WorkflowStepArtifactFilter workflowStepArtifactFilter);
        void visit(SignoffStatusArtifactFilter signoffStatusArtifactFilter);
        void visit(OrArtifactFilter orArtifactFilter);
        void visit(AndArtifactFilter andArtifactFilter);
    }

    // By default, do not do anything on these methods
    public interface IQueryableArtifactFilterVisitorEmptyDefaults extends IQueryableArtifactFilterVisitor {
        default void visit(BlueprintsArtifactFilter blueprintsArtifactFilter) {}
        default void visit(BlueprintVersionsArtifactFilter blueprintVersionArtifactFilter) {}
        default void visit(ArtifactsArtifactFilter artifactsArtifactFilter) {}
        default void visit(ArtifactNameFilter artifactNameFilter) {}
        default void visit(ArtifactIdFilter artifactIdFilter){}
        default void visit(FieldValueArtifactFilter fieldValueArtifactFilter) {}
        default void visit(TypedFieldValueArtifactFilter typedFieldValueArtifactFilter) {}
        default void visit(ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {}
        default void visit(WorkflowStepArtifactFilter workflowStepArtifactFilter) {}
        default void visit(SignoffStatusArtifactFilter signoffStatusArtifactFilter) {}
        default void visit(OrArtifactFilter orArtifactFilter) {}
        default void visit(AndArtifactFilter andArtifactFilter) {}
    }

}
