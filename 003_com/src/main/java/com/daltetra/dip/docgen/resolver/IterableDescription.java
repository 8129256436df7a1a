package com.daltetra.dip.docgen.resolver;

/**
 * Types of an iterable placeholder: what it takes (Void for none), what each item is, and the
 * placeholder name ("$dataset", ...) that a foreach variable over its items stands for.
 */
public class IterableDescription<I, O> {
    public final Class<I> input;
    public final Class<O> output;
    public final String replacement;

    private IterableDescription(Class<I> input, Class<O> output, String replacement) {
        this.input = input;
        this.output = output;
        this.replacement = replacement;
    }

    public static <I, O> IterableDescription<I, O> iterablePlaceholder(Class<I> input, Class<O> output, String replacement) {
        return new IterableDescription<>(input, output, replacement);
    }

    /** For a root iterable, which takes no input. */
    public static <O> IterableDescription<Void, O> iterablePlaceholder(Class<O> output, String replacement) {
        return new IterableDescription<>(Void.class, output, replacement);
    }
}
