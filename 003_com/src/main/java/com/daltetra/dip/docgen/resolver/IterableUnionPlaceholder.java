package com.daltetra.dip.docgen.resolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The items of several iterables over the same input, in the order of the iterables. Each item
 * keeps the replacement of the iterable it comes from, so that "$x.$type" and "$x.name" resolve
 * as for that iterable.
 */
public class IterableUnionPlaceholder<I, O> implements GenericPlaceholder.IterablePlaceholder<Object, I, Object> {

    /** An item with the replacement of the iterable it comes from. */
    public static class ValueReplacementPair {
        public final Object value;
        public final String replacement;

        public ValueReplacementPair(Object value, String replacement) {
            this.value = value;
            this.replacement = replacement;
        }
    }

    private final Class<I> input;
    private final List<GenericPlaceholder.IterablePlaceholder<?, I, ? extends O>> members = new ArrayList<>();

    public IterableUnionPlaceholder(Class<I> input) {
        this.input = input;
    }

    public IterableUnionPlaceholder<I, O> add(GenericPlaceholder.IterablePlaceholder<?, I, ? extends O> member) {
        members.add(member);
        return this;
    }

    /**
     * The context must be the one the members expect: a union is only registered in the store of
     * its members' document kind.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<Object> resolve(Object context, I in) throws PlaceholderExpectedException {
        List<Object> ret = new ArrayList<>();
        for (GenericPlaceholder.IterablePlaceholder<?, I, ? extends O> member : members) {
            String replacement = member.getDescription().replacement;
            for (Object value : ((GenericPlaceholder.IterablePlaceholder<Object, I, ? extends O>) member).resolve(context, in)) {
                ret.add(new ValueReplacementPair(value, replacement));
            }
        }
        return ret;
    }

    @Override
    public IterableDescription<I, Object> getDescription() {
        return IterableDescription.iterablePlaceholder(input, Object.class, "$item");
    }
}
