/*
 * Turns a tree of parsed template placeholders into resolved results. Each node is dispatched by
 * its kind: simple names and the left side of conditionals are looked up in the store, and foreach
 * loops bind a "$" variable to each item of an iterable before resolving their children. Loop
 * bindings live in two maps shared across the recursion, so nested placeholders see the items of
 * enclosing loops, and a binding is dropped when its loop ends. Lookup failures and caught
 * exceptions do not propagate: they add a warning to the shared message list, log it, and yield a
 * Remove result for that name.
 */
package com.daltetra.dip.docgen.resolver;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class PlaceholderResolver<DocGenContext> {
    private final PlaceholderStore<DocGenContext> placeholderStore;
    private final DocGenContext docGenContext;
    private final InfoMessage.InfoMessages messages;
    private final ExportOutputExecutor exportOutputExecutor;

    /**
     * Current item of each active loop variable, keyed by its "$" name. Insertion order puts outer
     * loops before inner ones, and getFullContextInfo lists them in that order.
     */
    private final Map<String, Object> variableValues = new LinkedHashMap<>();

    /*
     * Variable to replacement. Value in variableValues cannot be auto cast into
     * the replacement, and can be cast only if we know which one is the correct
     * one, that's why this map is needed
     */
    public final Map<String, String> variableReplacements = new HashMap<>();

    public PlaceholderResolver(DocGenContext context, PlaceholderStore<DocGenContext> placeholderStore,
            InfoMessage.InfoMessages messages, ExportOutputExecutor exportOutputExecutor) {
        this.docGenContext = context;
        this.placeholderStore = placeholderStore;
        this.messages = messages;
        this.exportOutputExecutor = exportOutputExecutor;
    }

    /**
     * Resolves siblings in order and returns one result per input placeholder. Nested structures
     * recurse back here through the private overload.
     */
    public List<ResolvedResult> resolve(List<UnresolvedPlaceholder> placeholders) {
        return placeholders.stream().map(this::resolve).collect(Collectors.toList());
    }

    /**
     * Any subclass other than the four handled here throws instead of being skipped.
     */
    private ResolvedResult resolve(UnresolvedPlaceholder placeholder) {
        if (placeholder instanceof UnresolvedPlaceholder.Simple) {
            return resolveSimple((UnresolvedPlaceholder.Simple) placeholder);
        } else if (placeholder instanceof UnresolvedPlaceholder.Table) {
            return resolveTable((UnresolvedPlaceholder.Table) placeholder);
        } else if (placeholder instanceof UnresolvedPlaceholder.If) {
            return resolveIf((UnresolvedPlaceholder.If) placeholder);
        } else if (placeholder instanceof UnresolvedPlaceholder.Foreach) {
            return resolveForeach((UnresolvedPlaceholder.Foreach) placeholder);
        } else {
            throw new IllegalStateException("Unknown placeholder type");
        }
    }

    /**
     * A table does no lookup of its own; its children are resolved and wrapped in a Virtual
     * result.
     */
    private ResolvedResult resolveTable(UnresolvedPlaceholder.Table placeholder) {
        return new ResolvedResult.Virtual(resolve(placeholder.children));
    }

    private ResolvedResult resolveSimple(UnresolvedPlaceholder.Simple placeholder) {
        // Lookup order is the store first, either directly or through a loop variable, and then
        // the built-in "$var.$type" form.
        FoundPlaceholder<GenericPlaceholder.SimplePlaceholder<? super DocGenContext, ?, ?>> ph = findBestMatchingPlaceholder(
                placeholder.name, placeholderStore::getSimplePlaceholder);

        if (ph == null) {
            ph = getSpecialPlaceholder(placeholder.name);
        }

        if (ph == null) {
            // Did not match any known placeholder
            addStandardWarningMessage(placeholder.name + " couldn't be resolved",
                    "You may have a typo in your template, please refer to the documentation for supported placeholders");
            return new ResolvedResult.Remove(placeholder.name);
        }

        try {
            // ph.value is null for names without "$" and is the bound loop item for "$" names.
            PlaceholderOutput output = ph.placeholder.resolveObject(docGenContext, ph.value);
            // Export outputs go to the executor, which registers them and builds the result,
            // instead of being converted directly.
            if (output instanceof PlaceholderOutput.Export) {
                return exportOutputExecutor.registerAndGetResolvedResult((PlaceholderOutput.Export) output, placeholder.name);
            }
            return output.toResolvedResult(placeholder.name);
        } catch (PlaceholderExpectedException e) {
            addExpectedExceptionWarningMessage(placeholder.name, e);
            return new ResolvedResult.Remove(placeholder.name);
        } catch (Exception e) {
            addStandardErrorMessage(placeholder.name, e);
            return new ResolvedResult.Remove(placeholder.name);
        }
    }

    private ResolvedResult resolveIf(UnresolvedPlaceholder.If placeholder) {
        FoundPlaceholder<GenericPlaceholder.SimplePlaceholder<? super DocGenContext, ?, ?>> phUnchecked = findBestMatchingPlaceholder(
                placeholder.lefthand, placeholderStore::getSimplePlaceholder);

        if (phUnchecked == null) {
            phUnchecked = getSpecialPlaceholder(placeholder.lefthand);
        }

        if (phUnchecked == null) {
            // Did not match any known placeholder
            addStandardWarningMessage(placeholder.lefthand + " couldn't be resolved",
                    "You may have a typo in your template, please refer to the documentation for supported placeholders");
            return new ResolvedResult.Remove(placeholder.lefthand);
        }

        // Only text placeholders can act as conditions, because isFulfilled is given the resolved
        // string.
        if (!(phUnchecked.placeholder instanceof GenericPlaceholder.TextPlaceholder)) {
            addStandardWarningMessage(placeholder.lefthand + " cannot be resolved as a conditional placeholder",
                    "Please refer to the documentation to see which are the supported placeholders.");
            return new ResolvedResult.Remove(placeholder.lefthand);
        }

        @SuppressWarnings("unchecked")
        GenericPlaceholder.TextPlaceholder<? super DocGenContext, ?> conditionalPlaceholder = (GenericPlaceholder.TextPlaceholder<? super DocGenContext, ?>) phUnchecked.placeholder;

        String resolvedValue;
        try {
            resolvedValue = conditionalPlaceholder.resolveObject(docGenContext, phUnchecked.value).value;
        } catch (PlaceholderExpectedException e) {
            addExpectedExceptionWarningMessage(placeholder.lefthand, e);
            return new ResolvedResult.Remove(placeholder.lefthand);
        } catch (Exception e) {
            addStandardErrorMessage(placeholder.lefthand, e);
            return new ResolvedResult.Remove(placeholder.lefthand);
        }

        // Children are resolved only when the condition holds. Otherwise they are never visited,
        // so they produce neither results nor messages.
        if (placeholder.isFulfilled(resolvedValue)) {
            return new ResolvedResult.Strip(placeholder.lefthand, resolve(placeholder.children));
        } else {
            return new ResolvedResult.Remove(placeholder.lefthand);
        }
    }

    private ResolvedResult resolveForeach(UnresolvedPlaceholder.Foreach placeholder) {
        FoundPlaceholder<GenericPlaceholder.IterablePlaceholder<? super DocGenContext, ?, ?>> ph = findBestMatchingPlaceholder(
                placeholder.iterable, placeholderStore::getIterablePlaceholder);

        if (ph == null) {
            addStandardWarningMessage(placeholder.iterable + " is not a valid iterable placeholder",
                    "Only specific tags are allowed to be used in iterable placeholders.");
            // Failure results in a foreach are keyed by the variable name, not by the iterable
            // name.
            return new ResolvedResult.Remove(placeholder.variable);
        }

        // "$ds" is accepted, while "ds" or "$ds.name" is rejected. findBestMatchingPlaceholder
        // treats everything before the first dot as the variable, so a dotted variable name could
        // never be matched.
        if (!placeholder.variable.startsWith("$") || placeholder.variable.indexOf('.') != -1) {
            addStandardWarningMessage("Invalid variable name: " + placeholder.variable,
                    "All variable names in iterable placeholders must start with $ and must not contain any dot (.)");
            return new ResolvedResult.Remove(placeholder.variable);
        }

        // A nested loop that reused an outer name would overwrite the outer binding and then
        // remove it when it ended.
        if (variableReplacements.containsKey(placeholder.variable)) {
            addStandardWarningMessage(placeholder.variable + " is already in use",
                    "Having two nested iterable placeholders with the same variable name is not supported.");
            return new ResolvedResult.Remove(placeholder.variable);
        }

        Collection<IterableUnionPlaceholder.ValueReplacementPair> resolvedValues;
        try {
            // Items that already carry their own replacement keep it; all other items get the
            // iterable's default. This lets one iterable bind different replacement names per
            // item.
            String deflt = ph.placeholder.getDescription().replacement;
            resolvedValues = ph.placeholder.resolveObject(docGenContext, ph.value).stream()
                    .map(val -> {
                        if (val instanceof IterableUnionPlaceholder.ValueReplacementPair)
                            return (IterableUnionPlaceholder.ValueReplacementPair) val;
                        return new IterableUnionPlaceholder.ValueReplacementPair(val, deflt);
                    })
                    .collect(Collectors.toList());
        } catch (PlaceholderExpectedException e) {
            addExpectedExceptionWarningMessage(placeholder.iterable, e);
            return new ResolvedResult.Remove(placeholder.variable);
        } catch (Exception e) {
            addStandardErrorMessage(placeholder.iterable, e);
            return new ResolvedResult.Remove(placeholder.variable);
        }

        List<ResolvedResult.Virtual> iterationChildren = new ArrayList<>();

        // Each iteration overwrites the binding before resolving the children, so every copy of
        // the body sees the current item. An empty iterable yields a Repeat with no children.
        for (IterableUnionPlaceholder.ValueReplacementPair pair : resolvedValues) {
            this.variableReplacements.put(placeholder.variable, pair.replacement);
            this.variableValues.put(placeholder.variable, pair.value);

            ResolvedResult.Virtual resolvedContent = new ResolvedResult.Virtual(resolve(placeholder.children));
            iterationChildren.add(resolvedContent);
        }
        // Removing the binding ends the variable's scope, so later siblings cannot refer to it.
        this.variableValues.remove(placeholder.variable);
        this.variableReplacements.remove(placeholder.variable);

        return new ResolvedResult.Repeat(placeholder.variable, iterationChildren);
    }

    /**
     * Pairs a store entry with the value that is passed as the second argument to resolveObject.
     */
    private static class FoundPlaceholder<T> {
        T placeholder;
        Object value;

        public FoundPlaceholder(T placeholder, Object value) {
            this.placeholder = placeholder;
            this.value = value;
        }
    }

    /**
     * Example: for "$ds.name" with $ds bound to replacement "$dataset", this looks up
     * "$dataset.name" and pairs it with the item bound to $ds. For "$ds" alone the suffix is
     * empty, so the lookup is "$dataset". Names without "$" are looked up as they are, with a null
     * value. An unbound variable or a missing store entry returns null.
     */
    private <PType> FoundPlaceholder<PType> findBestMatchingPlaceholder(String name,
            Function<String, PType> getFromStore) {
        // If this is not a variable name, the problem is easy
        if (!name.startsWith("$")) {
            PType ph = getFromStore.apply(name);
            return ph == null ? null : new FoundPlaceholder<PType>(ph, null);
        }

        String variableName = name.split(Pattern.quote("."))[0];
        // The suffix keeps its leading dot so it can be appended directly to the replacement name.
        String suffix = name.indexOf('.') == -1 ? "" : name.substring(name.indexOf('.'));

        if (!variableValues.containsKey(variableName)) {
            // Incorrect usage: a placeholder variable that was not declared
            return null;
        }

        PType ph = getFromStore.apply(variableReplacements.get(variableName) + suffix);
        if (ph != null) {
            return new FoundPlaceholder<>(ph, variableValues.get(variableName));
        }

        return null;
    }

    private @Nullable FoundPlaceholder<GenericPlaceholder.SimplePlaceholder<? super DocGenContext, ?, ?>> getSpecialPlaceholder(
            String name) {
        // Only the exact two-segment form matches. "$a.$type" qualifies, while "$a.b.$type" has
        // three segments and does not.
        if (name.startsWith("$") && name.split(Pattern.quote(".")).length == 2 && name.endsWith(".$type")) {
            // Replace things of the form "$XXX.$type" by the replacement name of
            // the iterable the placeholder comes from. E.g., can be useful if
            // the iterable is a mix of datasets and managed folders,
            // hence giving the flexibility to choose two different appearances
            // depending on the actual placeholder
            String variableName = name.split(Pattern.quote("."))[0];
            if (!variableValues.containsKey(variableName)) {
                // Incorrect usage: a placeholder variable that was not declared
                return null;
            }

            // The text placeholder built here ignores its arguments and reads the variable's
            // replacement name when it resolves. Callers resolve it at once, while the binding
            // still holds.
            GenericPlaceholder.TextPlaceholder<DocGenContext, Object> ph = new GenericPlaceholder.TextPlaceholder<DocGenContext, Object>() {

                @Override
                public PlaceholderOutput.Text resolve(DocGenContext docGenContext, Object resolvedVariable)
                        throws PlaceholderExpectedException {
                    return new PlaceholderOutput.Text(variableReplacements.get(variableName));
                }

                @Override
                public Class<Object> getInputType() {
                    return Object.class;
                }
            };
            return new FoundPlaceholder<GenericPlaceholder.SimplePlaceholder<? super DocGenContext, ?, ?>>(ph,
                    variableValues.get(variableName));
        }
        return null;
    }

    private void addStandardWarningMessage(String title, String details) {
        InfoMessage warningMessage = InfoMessage.warning(title, details);
        messages.addMessage(warningMessage);
        logger.warn(warningMessage.message);
    }

    private void addExpectedExceptionWarningMessage(String name, PlaceholderExpectedException e) {
        // BadTemplatePlaceholderException gets an "incorrect usage" title; other expected
        // exceptions get a "couldn't be resolved" title. Both carry the current loop context in
        // their details.
        String title = e instanceof BadTemplatePlaceholderException
                ? ("Incorrect usage of placeholder " + name)
                : name + " couldn't be resolved";
        InfoMessage warningMessage = InfoMessage.warning(title, "Cause: " + e.getMessage() + getFullContextInfo());
        messages.addMessage(warningMessage);
        logger.warn(warningMessage.message);
    }

    private void addStandardErrorMessage(String name, Throwable e) {
        // The message is added through InfoMessage.warning, while the log records it at error
        // level with the stack trace.
        InfoMessage errorMessage = InfoMessage.warning("An unexpected error happened while resolving " + name,
                e.getMessage() + getFullContextInfo());
        messages.addMessage(errorMessage);
        logger.error(errorMessage.title, e);
    }

    /**
     * Builds an HTML fragment with one escaped line per bound variable that the store can
     * describe, for example "<br/>Context:<br/>- $ds = …". If a description throws, it is logged
     * and skipped so that building the message never fails. Returns an empty string when no
     * variable is described.
     */
    private String getFullContextInfo() {
        StringBuilder sb = new StringBuilder();
        variableValues.forEach((varName, value) -> {
            try {
                placeholderStore.resolveErrorContextDescription(value).ifPresent(
                        description -> sb.append("<br/>- ").append(StringEscapeUtils.escapeHtml(varName + " = " + description)));
            } catch (Exception e) {
                logger.error("Unexpected error while building Document Generator error context", e);
            }
        });
        if (sb.length() > 0) {
            return "<br/>Context:" + sb;
        }
        return "";
    }

    private static final Logger logger = Logger.getLogger("dku.docgen");
}
