/*
 * Models unresolved template placeholders as a tree registered with PolyJSON under four type tags.
 * Simple names a single value, while Table, If and Foreach each hold child placeholders, so
 * conditions and loops can nest. If tests a resolved value against its right-hand string.
 */
package com.daltetra.dip.docgen.resolver;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.List;

@PolyJSON({
        @Mapping(value = UnresolvedPlaceholder.Simple.class, type = "SIMPLE"),
        @Mapping(value = UnresolvedPlaceholder.Foreach.class, type = "FOREACH"),
        @Mapping(value = UnresolvedPlaceholder.If.class, type = "IF"),
        @Mapping(value = UnresolvedPlaceholder.Table.class, type = "TABLE")})
abstract public class UnresolvedPlaceholder {

    public static class Simple extends UnresolvedPlaceholder {

        public String name;

        public Simple() {
            super();
        }

        public Simple(String name) {
            this.name = name;
        }
    }

    public static class Table extends UnresolvedPlaceholder {
        public List<UnresolvedPlaceholder> children;

        public Table() {
            super();
        }

        public Table(List<UnresolvedPlaceholder> children) {
            this.children = children;
        }
    }

    public static class If extends UnresolvedPlaceholder {

        /**
         * A null op behaves like NOT_EQUAL in isFulfilled, because EQUAL.equals(null) is false.
         */
        public Condition op;
        public String lefthand;
        public String righthand;
        public List<UnresolvedPlaceholder> children;

        public If() {
            super();
        }

        public If(String lefthand, Condition op, String righthand, List<UnresolvedPlaceholder> children) {
            this.op = op;
            this.lefthand = lefthand;
            this.righthand = righthand;
            this.children = children;
        }

        /**
         * A null value gives false. Otherwise the result is whether the value's equality with
         * righthand matches op being EQUAL. With righthand "a" and op NOT_EQUAL, "b" gives false
         * == false, which is true, and "a" gives true == false, which is false.
         */
        public boolean isFulfilled(String resolvedValue) {
            return resolvedValue != null &&
                    resolvedValue.equals(righthand) == Condition.EQUAL.equals(op);
        }

        public enum Condition {
            EQUAL, NOT_EQUAL
        }
    }

    public static class Foreach extends UnresolvedPlaceholder {

        public String iterable;
        public String variable;
        public List<UnresolvedPlaceholder> children;

        public Foreach() {
            super();
        }

        /**
         * The parameters take the variable before the iterable, which is the reverse of the field
         * order.
         */
        public Foreach(String variable, String iterable, List<UnresolvedPlaceholder> children) {
            this.iterable = iterable;
            this.variable = variable;
            this.children = children;
        }
    }

    // Holds unresolved placeholders imported from python
    public static class AsImportedFromPython {
        /**
         * A plain wrapper rather than a subclass, so it has no type tag of its own.
         */
        public List<UnresolvedPlaceholder> placeholders;
    }
}
