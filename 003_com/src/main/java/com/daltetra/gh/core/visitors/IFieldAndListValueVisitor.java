package com.daltetra.gh.core.visitors;

import java.util.List;

/**
 * A field value visitor that also visits the items of a list value, each as a single value,
 * unless visit(List) is overridden.
 */
public interface IFieldAndListValueVisitor extends IFieldValueVisitor {

    @Override
    default void visit(List<Object> fieldValue) {
        for (Object item : fieldValue) {
            visit(item);
        }
    }
}
