/*
 * Lists and rewrites the two references a retrievable knowledge holds: its embedding LLM id and
 * its own connection name. Connection listing covers both, LLM id listing covers only the
 * embedding id, and remapConnections updates both in place from one replacements map.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RetrievableKnowledgeConnectionsUtils {
    private RetrievableKnowledgeConnectionsUtils() {

    }

    /**
     * The direct connection is added only when it is neither null nor empty; the HashSet merges it
     * if it matches the one derived from the embedding id.
     */
    public static Set<String> listConnectionNames(RetrievableKnowledge retrievableKnowledge) {
        Set<String> connections = new HashSet<>();
        LLMRemappingUtils.registerConnection(retrievableKnowledge.embeddingLLMId, connections);
        if (!Strings.isNullOrEmpty(retrievableKnowledge.connection)) {
            connections.add(retrievableKnowledge.connection);
        }

        return connections;
    }

    public static Set<String> listLLMIds(RetrievableKnowledge retrievableKnowledge) {
        Set<String> llmIds = new HashSet<>();
        LLMRemappingUtils.registerLLMId(retrievableKnowledge.embeddingLLMId, llmIds);

        return llmIds;
    }

    private static void remapEmbeddingLlm(RetrievableKnowledge retrievableKnowledge, Map<String, String> replacements) {
        LLMRemappingUtils.getNewLLMId(retrievableKnowledge.embeddingLLMId, replacements).ifPresent(llmId -> retrievableKnowledge.embeddingLLMId = llmId);
    }

    /**
     * Looks up the connection name itself in replacements. For example, connection "pg_a" with
     * replacements {"pg_a": "pg_b"} becomes "pg_b". A null connection or a name with no entry is
     * left unchanged.
     */
    public static void remapMainConnection(RetrievableKnowledge retrievableKnowledge, Map<String, String> replacements) {
        if (retrievableKnowledge.connection == null) {
            return;
        }

        String newConnection = replacements.get(retrievableKnowledge.connection);

        if (newConnection != null) {
            retrievableKnowledge.connection = newConnection;
        }
    }

    /**
     * Remaps the embedding LLM id first, then the main connection; each field is changed only when
     * a replacement is found.
     */
    public static void remapConnections(RetrievableKnowledge retrievableKnowledge, Map<String, String> replacements) {
        remapEmbeddingLlm(retrievableKnowledge, replacements);
        remapMainConnection(retrievableKnowledge, replacements);
    }
}
