/*
 * Registry of named placeholders, keeping simple and iterable placeholders in separate maps, plus
 * per-class functions that describe loop values for error messages. Registration uses assert
 * statements to check that names start with "$" exactly when the input type is non-void and that
 * names are unique across both maps. It also checks that the input type of a "$" prefix is
 * compatible with the output an earlier iterable declared for that replacement. Registration order
 * therefore matters: an iterable must be registered before any placeholder that takes its
 * replacement as input. These checks run only when assertions are enabled.
 */
package com.daltetra.dip.docgen.resolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.collections4.IterableUtils;

public class PlaceholderStore<DocGenContext> {
    private final Map<String, GenericPlaceholder.IterablePlaceholder<? super DocGenContext, ?, ?>> iterableStore = new HashMap<>();
    private final Map<String, GenericPlaceholder.SimplePlaceholder<? super DocGenContext, ?, ? extends PlaceholderOutput>> simpleStore = new HashMap<>();

    /**
     * Keyed by exact class; resolveErrorContextDescription walks up superclasses to find an entry.
     */
    public final Map<Class<?>, Function<Object, String>> errorContextDescriptionMap = new HashMap<>();

    GenericPlaceholder.IterablePlaceholder<? super DocGenContext, ?, ?> getIterablePlaceholder(String name) {
        return iterableStore.get(name);
    }

    GenericPlaceholder.SimplePlaceholder<? super DocGenContext, ?, ? extends PlaceholderOutput> getSimplePlaceholder(String name) {
        return simpleStore.get(name);
    }

    public <I> void register(String name, GenericPlaceholder.IterablePlaceholder<? super DocGenContext, I, ?> placeholder) {
        IterableDescription<I, ?> typeInfos = placeholder.getDescription();

        checkValidName(name, typeInfos.input != Void.class);

        checkInputTypeCompatibility(name, typeInfos.input);
        // The input check runs before this iterable's own replacement type is recorded.
        checkOutputTypeCompatibility(name, typeInfos.output, typeInfos.replacement);

        iterableStore.put(name, placeholder);

        /* Automatically register <name>.count SimplePlaceholder */
        register(name + ".count", new GenericPlaceholder.TextPlaceholder<DocGenContext, I>() {

            @Override
            public PlaceholderOutput.Text resolve(DocGenContext docGenContext, I resolvedVariable)
                    throws PlaceholderExpectedException {
                return new PlaceholderOutput.Text(String.valueOf(IterableUtils.size(placeholder.resolve(docGenContext, resolvedVariable))));
            }

            @Override
            public Class<I> getInputType() {
                return typeInfos.input;
            }
        });
    }

    public void register(String name, GenericPlaceholder.SimplePlaceholder<? super DocGenContext, ?, ?> placeholder) {
        Class<?> input = placeholder.getInputType();
        checkValidName(name, input != Void.class);

        checkInputTypeCompatibility(name, input);

        simpleStore.put(name, placeholder);
    }

    private void checkValidName(String name, boolean hasInput) {
        // Without assertions enabled, a duplicate name is not rejected and put simply replaces the
        // earlier entry.
        assert hasInput == name.startsWith("$") : "Placeholders name must start with $ if and only if they have a non-void input type. This is required to avoid name conflicts between what can be directly used by the user and what has to be resolved as a variable.";

        assert (!simpleStore.containsKey(name)
                && !iterableStore.containsKey(name)) : "Tried to register two placeholders with the same name : "
                        + name;
    }

    /**
     * Maps each replacement name to the output class of the first iterable registered with it.
     */
    private final Map<String, Class<?>> replacementsTypes = new HashMap<>();

    private void checkInputTypeCompatibility(String name, Class<?> inputClass) {
        // Example: "$dataset.name" gives the prefix "$dataset". The declared input must be the
        // same class as, or a supertype of, that replacement's recorded output.
        String prefix = name.split(Pattern.quote("."))[0];

        if (inputClass != Void.class) {
            // Check that there is one placeholder which matches the input type,
            // and that it is compatible with the placeholder
            assert replacementsTypes
                    .containsKey(prefix) : "Tried to register a placeholder with an input that is unknown (prefix="
                            + prefix + "). Maybe check the order of declaration";
            assert inputClass.isAssignableFrom(replacementsTypes.get(
                    prefix)) : "Tried to register a placeholder with an input that is incompatible with declared output for replacement '"
                            + prefix + "': got " + inputClass.getCanonicalName() + " expected "
                            + replacementsTypes.get(prefix).getCanonicalName();
        }
    }

    private void checkOutputTypeCompatibility(String name, Class<?> outputClass, String replacement) {
        assert replacement.startsWith("$") : "All iterable placeholders replacements must start with a $";

        if (!replacementsTypes.containsKey(replacement)) {
            replacementsTypes.put(replacement, outputClass);
        } else {
            // Later iterables sharing a replacement must output the first one's class or a
            // subclass of it.
            assert replacementsTypes.get(replacement).isAssignableFrom(
                    outputClass) : "Tried to register two incompatible iterables placeholders with the same replacement '"
                            + replacement + "': got " + outputClass.getCanonicalName() + " expected "
                            + replacementsTypes.get(replacement).getCanonicalName() + ". second iterable was " + name;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void registerErrorContextDescription(Class<T> clazz, Function<T, String> method) {
        // The cast is unchecked, but the lookup only applies the function to objects whose class
        // or superclass is the key.
        this.errorContextDescriptionMap.put(clazz, (Function<Object, String>) method);
    }

    public Optional<String> resolveErrorContextDescription(Object toDescribe) {
        Class<?> currentClass = toDescribe.getClass();
        // Walks only the superclass chain, not interfaces, and stops at Object, so an entry for
        // Object acts as the fallback and otherwise the result is empty. A null argument fails at
        // getClass.
        while (!errorContextDescriptionMap.containsKey(currentClass) && currentClass != Object.class) {
            currentClass = currentClass.getSuperclass();
        }
        return Optional.ofNullable(errorContextDescriptionMap.get(currentClass)).map(descriptionMethod -> descriptionMethod.apply(toDescribe));
    }
}
