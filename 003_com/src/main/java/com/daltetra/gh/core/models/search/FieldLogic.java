/*
 * Models search conditions on typed fields as a tree. Leaf nodes hold text, category, number,
 * date, reference and boolean conditions, and AND/OR combinator nodes hold child conditions. The
 * PolyJSON mappings pair each concrete class with its TYPE string, so a serialized tree can be
 * read back into the right subclasses. Every node carries a negation flag and an optional numeric
 * index condition in the base class. Each subclass's equals, hashCode and toString chain through
 * super, so those shared fields always take part. Traversal goes through accept and
 * IFieldLogicVisitor, and combinators visit their children before themselves when the visitor asks
 * for it.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.field_condition_types.BooleanConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.DateConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.NumberConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.TextConditionType;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Each concrete class is listed with its own TYPE constant. The abstract FieldLogicCombinator has
 * no entry; only its And and Or subclasses do. A new subclass added without an entry here has no
 * type name in this mapping.
 */
@PolyJSON({
                @Mapping(value = FieldLogic.NumberFieldLogic.class, type = FieldLogic.NumberFieldLogic.TYPE),
                @Mapping(value = FieldLogic.TextFieldLogic.class, type = FieldLogic.TextFieldLogic.TYPE),
                @Mapping(value = FieldLogic.ReferenceFieldLogic.class, type = FieldLogic.ReferenceFieldLogic.TYPE),
                @Mapping(value = FieldLogic.BooleanFieldLogic.class, type = FieldLogic.BooleanFieldLogic.TYPE),
                @Mapping(value = FieldLogic.DateFieldLogic.class, type = FieldLogic.DateFieldLogic.TYPE),
                @Mapping(value = FieldLogic.CategoryFieldLogic.class, type = FieldLogic.CategoryFieldLogic.TYPE),
                @Mapping(value = FieldLogic.FieldLogicAnd.class, type = FieldLogic.FieldLogicAnd.TYPE),
                @Mapping(value = FieldLogic.FieldLogicOr.class, type = FieldLogic.FieldLogicOr.TYPE),
})
public abstract class FieldLogic {

    // Defaults to false, so a node built or read without it is not negated. Of the builders, only
    // NumberFieldLogic.build sets it; all the others leave it false.
    @UINotRequired
    public boolean negateCondition = false;

    // Null means no index condition. No builder sets it. Because NumberFieldLogic inherits this
    // field too, index conditions can nest inside one another.
    public @Nullable NumberFieldLogic indexLogic;
    // Leaf classes return a fixed type, while combinators derive theirs from their first child.
    public abstract FieldType getFieldType();

    // Double dispatch: each concrete subclass calls the visit overload that matches its own static
    // type.
    public abstract void accept(IFieldLogicVisitor visitor);

    @Override
    public boolean equals(Object o) {
        // Compares exact runtime classes, so a FieldLogicAnd never equals a FieldLogicOr with the
        // same children, even though both share FieldLogicCombinator's fields.
        if (o == null || getClass() != o.getClass()) return false;

        FieldLogic that = (FieldLogic) o;
        return negateCondition == that.negateCondition && Objects.equals(indexLogic, that.indexLogic);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal objects' hashes equal;
        // subclasses fold this value into their own hashes.
        return Objects.hash(negateCondition, indexLogic);
    }

    @Override
    public String toString() {
        return "FieldLogic{" +
                "negateCondition=" + negateCondition +
                ", indexLogic=" + indexLogic +
                '}';
    }

    // Matches a text field using an operator and a comparison string; caseSensitive defaults to
    // false when absent.
    public static class TextFieldLogic extends FieldLogic {

        public static final String TYPE = "text";
        public TextConditionType conditionType;
        public String condition;
        @UINotRequired
        public boolean caseSensitive = false;

        @Override
        public FieldType getFieldType() {
            return FieldType.TEXT;
        }

        /**
         * Leaves negateCondition false and indexLogic null; for example, build(type, "abc", true)
         * gives a non-negated, case-sensitive node with no index condition.
         */
        public static TextFieldLogic build(TextConditionType conditionType, String condition, boolean caseSensitive) {
            TextFieldLogic logic = new TextFieldLogic();
            logic.conditionType = conditionType;
            logic.condition = condition;
            logic.caseSensitive = caseSensitive;
            return logic;
        }

        @Override
        public void accept(IFieldLogicVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            // Delegating first means two text conditions with the same string but different
            // negation or index logic are unequal.
            if (!super.equals(o)) return false;

            TextFieldLogic that = (TextFieldLogic) o;
            return caseSensitive == that.caseSensitive && conditionType == that.conditionType && Objects.equals(condition, that.condition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), conditionType, condition, caseSensitive);
        }

        @Override
        public String toString() {
            return "TextFieldLogic{" +
                    "conditionType=" + conditionType +
                    ", condition='" + condition + '\'' +
                    ", caseSensitive=" + caseSensitive +
                    "} " + super.toString();
        }
    }

    // Holds a list of category strings. The list starts empty rather than null, so equals and
    // hashCode work on a freshly constructed node.
    public static class CategoryFieldLogic extends FieldLogic {
        public static final String TYPE = "category";
        public List<String> condition = new ArrayList<>();

        @Override
        public FieldType getFieldType() {
            return FieldType.CATEGORY;
        }

        /**
         * Copies the argument into a new ArrayList, so later changes to the caller's list don't
         * reach this node; a null argument keeps the empty default.
         */
        public static CategoryFieldLogic build(@Nullable List<String> condition) {
            CategoryFieldLogic logic = new CategoryFieldLogic();
            if (condition != null) {
                logic.condition = new ArrayList<>(condition);
            }
            return logic;
        }

        @Override
        public void accept(IFieldLogicVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            CategoryFieldLogic that = (CategoryFieldLogic) o;
            // List equality is order-sensitive, so ["a","b"] and ["b","a"] are different
            // conditions.
            return Objects.equals(condition, that.condition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), condition);
        }

        @Override
        public String toString() {
            return "CategoryFieldLogic{" +
                    "condition=" + condition +
                    "} " + super.toString();
        }
    }

    // The condition is a boxed Double and may be null. Objects.equals treats two null conditions
    // as equal. It also follows Double.equals, where NaN equals NaN but 0.0 does not equal -0.0.
    public static class NumberFieldLogic extends FieldLogic {
        public static final String TYPE = "number";
        public NumberConditionType conditionType;
        public Double condition;

        @Override
        public FieldType getFieldType() {
            return FieldType.NUMBER;
        }

        /**
         * The only builder that takes a negation flag, which fits its use as an index condition
         * elsewhere.
         */
        public static NumberFieldLogic build(NumberConditionType conditionType, Double condition, boolean negateCondition) {
            NumberFieldLogic logic = new NumberFieldLogic();
            logic.conditionType = conditionType;
            logic.condition = condition;
            logic.negateCondition = negateCondition;
            return logic;
        }

        @Override
        public void accept(IFieldLogicVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            NumberFieldLogic that = (NumberFieldLogic) o;
            return conditionType == that.conditionType && Objects.equals(condition, that.condition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), conditionType, condition);
        }

        @Override
        public String toString() {
            return "NumberFieldLogic{" +
                    "conditionType=" + conditionType +
                    ", condition=" + condition +
                    "} " + super.toString();
        }
    }

    // The date is kept as a string and compared textually, so two strings naming the same instant
    // in different formats are not equal.
    public static class DateFieldLogic extends FieldLogic {
        public static final String TYPE = "date";
        public DateConditionType conditionType;
        public String condition;

        @Override
        public FieldType getFieldType() {
            return FieldType.DATE;
        }

        /**
         * The datetime argument is stored as given in condition, with no parsing here.
         */
        public static DateFieldLogic build(DateConditionType conditionType, String datetime) {
            DateFieldLogic logic = new DateFieldLogic();
            logic.conditionType = conditionType;
            logic.condition = datetime;
            return logic;
        }

        @Override
        public void accept(IFieldLogicVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            DateFieldLogic that = (DateFieldLogic) o;
            return conditionType == that.conditionType && Objects.equals(condition, that.condition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), conditionType, condition);
        }

        @Override
        public String toString() {
            return "DateFieldLogic{" +
                    "conditionType=" + conditionType +
                    ", condition='" + condition + '\'' +
                    "} " + super.toString();
        }
    }

    // Filters a reference field by a nested ArtifactFilter; equality and hashing delegate to that
    // filter's own equals and hashCode.
    public static class ReferenceFieldLogic extends FieldLogic {
        public static final String TYPE = "reference";
        public ArtifactFilter artifactFilter;

        @Override
        public FieldType getFieldType() {
            return FieldType.REFERENCE;
        }

        public static ReferenceFieldLogic build(ArtifactFilter artifactFilter) {
            ReferenceFieldLogic logic = new ReferenceFieldLogic();
            logic.artifactFilter = artifactFilter;
            return logic;
        }

        @Override
        public void accept(IFieldLogicVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ReferenceFieldLogic that = (ReferenceFieldLogic) o;
            return Objects.equals(artifactFilter, that.artifactFilter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), artifactFilter);
        }

        @Override
        public String toString() {
            return "ReferenceFieldLogic{" +
                    "artifactFilter=" + artifactFilter +
                    "} " + super.toString();
        }
    }

    // Carries only an operator; there is no comparison value, unlike the other leaf types.
    public static class BooleanFieldLogic extends FieldLogic {
        public static final String TYPE = "boolean";
        public BooleanConditionType conditionType;

        @Override
        public FieldType getFieldType() {
            return FieldType.BOOLEAN;
        }

        public static BooleanFieldLogic build(BooleanConditionType conditionType) {
            BooleanFieldLogic logic = new BooleanFieldLogic();
            logic.conditionType = conditionType;
            return logic;
        }

        @Override
        public void accept(IFieldLogicVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            BooleanFieldLogic that = (BooleanFieldLogic) o;
            return conditionType == that.conditionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), conditionType);
        }

        @Override
        public String toString() {
            return "BooleanFieldLogic{" +
                    "conditionType=" + conditionType +
                    "} " + super.toString();
        }
    }

    // Holds child conditions for And and Or. It has no accept of its own, so each concrete
    // combinator supplies the traversal.
    public static abstract class FieldLogicCombinator extends FieldLogic {
        public List<FieldLogic> logics = new ArrayList<>();

        @Override
        public FieldType getFieldType() {
            // CollectionUtils.isEmpty is true for both null and empty lists, so either one raises
            // ValidationException rather than returning a type.
            if (CollectionUtils.isEmpty(logics)) {
                throw new ValidationException("Logics shouldn't be empty");
            }

            // Only the first child is consulted, and the others are not checked against it. For
            // And[Or[Number], Text] the call recurses into Or and returns NUMBER. An empty nested
            // combinator in first position throws.
            return logics.get(0).getFieldType();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            FieldLogicCombinator that = (FieldLogicCombinator) o;
            // Children compare in order, so And(A, B) and And(B, A) are unequal.
            return Objects.equals(logics, that.logics);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), logics);
        }

        @Override
        public String toString() {
            return "FieldLogicCombinator{" +
                    "logics=" + logics +
                    "} " + super.toString();
        }
    }

    public static class FieldLogicAnd extends FieldLogicCombinator {

        public static final String TYPE = "and";

        /**
         * A null argument leaves the list empty, which builds fine but makes getFieldType throw
         * later.
         */
        public static FieldLogicAnd build(@Nullable List<FieldLogic> logics) {
            FieldLogicAnd combinator = new FieldLogicAnd();
            if (logics != null) {
                combinator.logics = new ArrayList<>(logics);
            }
            return combinator;
        }

        @Override
        public void accept(IFieldLogicVisitor visitor) {
            // The flag is checked again at every combinator, so returning false stops descent at
            // the outermost node. When true, children are visited first, so a visitor sees every
            // leaf before the combinator that holds them.
            if (visitor.shouldVisitChildrenFieldLogics()) {
                logics.forEach(logic -> logic.accept(visitor));
            }
            visitor.visit(this);
        }


        /**
         * Adds nothing to the combinator hash; And and Or with equal children hash alike but stay
         * unequal through the class check.
         */
        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // The exact-class check here matches the one in the base class, so this adds no
            // further condition.
            if (o == null || getClass() != o.getClass()) return false;
            return super.equals(o);
        }

        @Override
        public String toString() {
            return "FieldLogicAnd{} " + super.toString();
        }

    }

    // Identical in structure to FieldLogicAnd; the two differ only in class, which decides
    // equality and the visit overload, and in their TYPE name.
    public static class FieldLogicOr extends FieldLogicCombinator {
        public static final String TYPE = "or";

        public static FieldLogicOr build(@Nullable List<FieldLogic> logics) {
            FieldLogicOr combinator = new FieldLogicOr();
            if (logics != null) {
                combinator.logics = new ArrayList<>(logics);
            }
            return combinator;
        }

        @Override
        public void accept(IFieldLogicVisitor visitor) {
            if (visitor.shouldVisitChildrenFieldLogics()) {
                // Same post-order walk as FieldLogicAnd, gated by the same visitor flag.
                logics.forEach(logic -> logic.accept(visitor));
            }
            visitor.visit(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            return "FieldLogicOr{} " + super.toString();
        }
    }

    // Every visit overload defaults to a no-op, so an implementation overrides only the node kinds
    // it handles. It must still implement shouldVisitChildrenFieldLogics.
    public interface IFieldLogicVisitor {
        /**
         * Queried by each combinator during accept; it decides whether that combinator's subtree
         * is walked or only the combinator itself is visited.
         */
        boolean shouldVisitChildrenFieldLogics();

        default void visit(FieldLogicAnd fieldLogicAnd) {

        }

        default void visit(FieldLogicOr fieldLogicOr) {

        }

        default void visit(TextFieldLogic textFieldLogic) {

        }

        default void visit(CategoryFieldLogic categoryFieldLogic) {

        }

        default void visit(NumberFieldLogic numberFieldLogic) {

        }

        default void visit(DateFieldLogic dateFieldLogic) {

        }

        default void visit(ReferenceFieldLogic referenceFieldLogic) {

        }

        default void visit(BooleanFieldLogic booleanFieldLogic) {

        }
    }
}
