package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers to collect connections and LLM ids from a project and to rewrite LLM ids through a
 * replacement map.
 */
public class LLMRemappingUtils {

    /**
     * Return the connection name contained in the LLM id
     */
    public static Optional<String> getConnectionName(String llmId) {
        // Null or empty ids yield empty without attempting to decode.
        if (StringUtils.isEmpty(llmId)) {
            return Optional.empty();
        }
        // Ids that do not decode, or decode with no connection, yield empty instead of throwing.
        return LLMStructuredRef.safeDecodeId(llmId).map(decoded -> decoded.connection).filter(s -> !Strings.isNullOrEmpty(s));
    }

    /**
     * Retrieve the connection name from an LLM id and register it in the set of
     * known connection
     */
    public static void registerConnection(String llmId, Set<String> connections) {
        getConnectionName(llmId).ifPresent(connections::add);
    }

    /**
     * Register an LLM id in the set of known LLM ids if it's not blank
     */
    public static void registerLLMId(String llmId, Set<String> llmIds) {
        // Whitespace-only ids are skipped too, while getConnectionName only rejects empty ones.
        if (StringUtils.isNotBlank(llmId)) {
            llmIds.add(llmId);
        }
    }

    /**
     * Uses a default error when a matching key is mapped to null.
     */
    public static Optional<String> getNewLLMId(String llmId, Map<String, String> replacements) {
        return getNewLLMId(llmId, replacements, c -> ErrorContext.iaef("Did not find connection to remap %s", c));
    }
    
    
    /**
     * Returns a new LLM ID, using the map of replacements to retrieve the
     * mapped LLM ID. The first lookup in the replacements is done on the LLM ID,
     * the second one based on the connection name
     * 
     * If a configuration is missing, the missingReplacementExceptionFactory
     * function is applied
     * 
     */
    public static Optional<String> getNewLLMId(String llmId, Map<String, String> replacements, Function<String, RuntimeException> missingReplacementExceptionFactory) {
        if (StringUtils.isEmpty(llmId)) {
            return Optional.empty();
        }

        // An exact id match takes priority over a connection match. containsKey separates a key
        // mapped to null, which throws, from an absent key, which falls through to the connection
        // lookup.
        if (replacements.containsKey(llmId)) {
            String newValue = replacements.get(llmId);
            if (newValue == null) {
                throw missingReplacementExceptionFactory.apply(llmId);
            } else {
                // A structured id may only be replaced by another structured id; any other id may
                // be replaced by any value.
                if (LLMStructuredRef.safeDecodeId(llmId).isPresent() && LLMStructuredRef.safeDecodeId(newValue).isEmpty()) {
                    throw ErrorContext.iaef("Invalid replacement LLM ID: %s", newValue);
                }
                return Optional.of(newValue);
            }
        }

        // Connection fallback. For example, with {"connA": "connB"}, an id decoding to connection
        // connA is re-encoded with connection connB and keeps every other part of the ref.
        LLMStructuredRef ref = LLMStructuredRef.safeDecodeId(llmId).orElse(null);
        if (ref != null && !Strings.isNullOrEmpty(ref.connection) && replacements.containsKey(ref.connection)) {
            // A connection mapped to null is treated as a missing replacement
            String newValue = replacements.get(ref.connection);
            if (newValue == null) {
                throw missingReplacementExceptionFactory.apply(ref.connection);
            } else {
                // The ref comes from a fresh decode in this call, so changing it affects nothing
                // else.
                ref.setConnection(newValue);
                return Optional.of(ref.encodeToId());
            }
        }

        // Neither the id nor its connection has a mapping.
        return Optional.empty();
    }
}
