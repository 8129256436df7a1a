/*
 * Keeps agent tags and a persisted tag index in step. It also normalizes tag names and colors, and
 * filters tag listings by the caller's read permission. Reads are answered from MiraTagIndexStore,
 * or are computed from every agent across all infrastructures while the index still needs a
 * rebuild. Mutating operations first make sure the index exists. Rename and delete then walk the
 * agent refs stored for the tag, rewrite each matching agent, add before/after snapshots to a
 * history batch, prune refs that no longer match, and finally update the tag definition in the
 * index.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraTagService {

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraTagIndexStore tagIndexStore;

    @Autowired
    private MiraPermissionsService permissionsService;

    @Autowired
    private AgentHistoryAppendService agentHistoryAppendService;

    /**
     * Accepts only '#' followed by exactly six hex digits, in either case. For example "#1ac2ab"
     * matches, while "#abc" or "1AC2AB" do not.
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("^#[0-9A-Fa-f]{6}$");

    /**
     * Returned by getDefaultColor for every tag, and used by renameTag as the last fallback color.
     */
    private static final String DEFAULT_TAG_COLOR = "#1AC2AB";

    // ── Models ───────────────────────────────────────────────────────────
    @UIModel
    public static class TagInfo {
        public String name;
        public String color;
        /**
         * Each entry is an "infrastructureName/agentId" string in the format parseAgentRef
         * accepts.
         */
        public List<String> agentRefs;

        public TagInfo() {}

        /**
         * The two-argument form supplies an immutable empty ref list via List.of().
         */
        public TagInfo(@NonNull String name, @NonNull String color) {
            this(name, color, List.of());
        }

        public TagInfo(@NonNull String name, @NonNull String color, @NonNull List<String> agentRefs) {
            this.name = name;
            this.color = color;
            this.agentRefs = agentRefs;
        }
    }

    /**
     * This is the public API shape, and it is distinct from MiraTagIndexStore.TagDefinition, which
     * renameTag and deleteTag read from the stored index.
     */
    @PartOfPublicAPI
    public static class TagDefinition {
        public String name;
        public String color;
    }

    @PartOfPublicAPI
    public static class TagRenameRequest {
        public String newName;
    }

    // ── Core operations ──────────────────────────────────────────────────

    public @NonNull List<TagInfo> listAllTags() throws IOException {
        // While the index is usable, it answers directly. Otherwise tag info is built from all
        // agents without writing the index, so a plain listing never persists a rebuild.
        if (!tagIndexStore.needsRebuild()) {
            return tagIndexStore.listAllTags();
        }
        return tagIndexStore.buildTagInfoWithoutPersisting(listAllAgents());
    }

    /**
     * Every ref across all tags is gathered first, so each ref's permission is checked once. Each
     * tag is then rebuilt with only its readable refs. Example: tag "prod" with refs a/1 and a/2,
     * where only a/1 is readable, comes back as [a/1]. A tag whose refs are all unreadable is
     * dropped.
     */
    public @NonNull List<TagInfo> listTagsForReadableAgents(@NonNull AuthCtx authCtx) throws Exception {
        List<TagInfo> allTags = listAllTags();
        Set<String> candidateAgentRefs = new HashSet<>();
        for (TagInfo tag : allTags) {
            if (tag.agentRefs != null) {
                candidateAgentRefs.addAll(tag.agentRefs);
            }
        }

        Set<String> readableAgentRefs = filterReadableAgentRefs(authCtx, candidateAgentRefs);
        List<TagInfo> filteredTags = new ArrayList<>();
        for (TagInfo tag : allTags) {
            if (tag == null || tag.name == null || tag.agentRefs == null) {
                continue;
            }
            List<String> visibleAgentRefs = new ArrayList<>();
            for (String agentRef : tag.agentRefs) {
                if (readableAgentRefs.contains(agentRef)) {
                    visibleAgentRefs.add(agentRef);
                }
            }
            if (!visibleAgentRefs.isEmpty()) {
                filteredTags.add(new TagInfo(tag.name, tag.color, visibleAgentRefs));
            }
        }
        return filteredTags;
    }

    /**
     * Returns one entry per normalized requested name, in request order with duplicates removed.
     * Known tags keep their stored color, unknown ones get the default, and agentRefs is always
     * empty. A null request yields an empty list.
     */
    public @NonNull List<TagInfo> listTagDefinitions(@Nullable List<String> requestedTags) throws IOException {
        Map<String, TagInfo> allTagsByName = new HashMap<>();
        for (TagInfo tag : listAllTags()) {
            if (tag != null && tag.name != null) {
                allTagsByName.put(tag.name, tag);
            }
        }

        List<TagInfo> definitions = new ArrayList<>();
        for (String tag : normalizeTags(requestedTags)) {
            TagInfo existing = allTagsByName.get(tag);
            definitions.add(new TagInfo(tag, existing == null ? getDefaultColor(tag) : existing.color, List.of()));
        }
        return definitions;
    }

    private @NonNull Set<String> filterReadableAgentRefs(@NonNull AuthCtx authCtx, @NonNull Set<String> agentRefs) throws IOException {
        // This lookup cache lives only for this call, so each infrastructure is fetched at most
        // once however many refs point to it.
        Map<String, AbstractMiraInfra> infrasByName = new HashMap<>();
        Set<String> readableAgentRefs = new HashSet<>();
        for (String agentRef : agentRefs) {
            if (isAgentRefReadable(authCtx, agentRef, infrasByName)) {
                readableAgentRefs.add(agentRef);
            }
        }
        return readableAgentRefs;
    }

    private boolean isAgentRefReadable(@NonNull AuthCtx authCtx, @Nullable String rawAgentRef, @NonNull Map<String, AbstractMiraInfra> infrasByName) throws IOException {
        AgentRef agentRef = parseAgentRef(rawAgentRef);
        if (agentRef == null) {
            return false;
        }
        // containsKey is checked instead of the result of get, so a missing infrastructure is
        // cached as null and not fetched again for later refs.
        if (!infrasByName.containsKey(agentRef.infrastructureName)) {
            infrasByName.put(agentRef.infrastructureName, infrasDAO.getOrNullUnsafe(agentRef.infrastructureName));
        }
        AbstractMiraInfra infra = infrasByName.get(agentRef.infrastructureName);
        if (infra == null) {
            return false;
        }
        // A ref counts as unreadable if it is malformed, its infrastructure or agent is missing,
        // or the read permission is false.
        KnownAgent agent = agentsDAO.getOrNullUnsafe(agentRef.infrastructureName, agentRef.agentId);
        return agent != null && permissionsService.getAgentPermissions(authCtx, infra, agent).read;
    }

    /**
     * Mutating operations call this first, so the index they are about to edit exists and was
     * built from the current agents.
     */
    public void ensureTagIndexInitialized() throws IOException {
        if (!tagIndexStore.needsRebuild()) {
            return;
        }
        rebuildTagIndex();
    }

    public @NonNull List<TagInfo> rebuildTagIndex() throws IOException {
        // Rebuilds from all agents of all named infrastructures, then returns what the store now
        // holds.
        tagIndexStore.rebuildIndex(listAllAgents());
        return tagIndexStore.listAllTags();
    }

    /**
     * Replaces the agent's tags wholesale with the normalized list; null tags clear them. The
     * index store is not touched here.
     */
    public @NonNull KnownAgent setAgentTags(@NonNull AuthCtx authCtx, @NonNull String infraName, @NonNull String agentId, @Nullable List<String> tags) throws IOException {
        ensureTagIndexInitialized();
        KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
        // The snapshot must be taken before the tags are reassigned, or the history entry would
        // record identical before and after states.
        KnownAgent previousAgent = (KnownAgent) JSON.deepCopy(agent);
        agent.tags = normalizeTags(tags);
        agentsDAO.save(agent);
        agentHistoryAppendService.appendAfterCommit(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx, previousAgent, agent);
        return agent;
    }

    public void renameTag(@NonNull AuthCtx authCtx, @NonNull String oldTag, @NonNull String newTag) throws IOException {
        ensureTagIndexInitialized();
        String normalizedOldTag = normalizeSingleTag(oldTag);
        String normalizedNewTag = normalizeSingleTag(newTag);
        if (normalizedOldTag == null || normalizedNewTag == null) {
            throw new IllegalArgumentException("Tag names must not be blank");
        }
        // Names are compared after trimming and case-sensitively. So " Prod " to "Prod" is a
        // no-op, but "prod" to "Prod" proceeds.
        if (normalizedOldTag.equals(normalizedNewTag)) {
            return;
        }

        MiraTagIndexStore.StoredTagIndex storedIndex = tagIndexStore.readIndex();
        MiraTagIndexStore.TagDefinition oldDefinition = storedIndex.tags.get(normalizedOldTag);
        // A tag missing from the index makes the rename a silent no-op, even if some agent still
        // carries that name.
        if (oldDefinition == null) {
            return;
        }

        MiraTagIndexStore.TagDefinition newDefinition = storedIndex.tags.get(normalizedNewTag);
        // If the target tag already exists it keeps its own color; otherwise the old tag's color
        // carries over.
        String resolvedNewTagColor = newDefinition != null ? newDefinition.color :
                (oldDefinition != null ? oldDefinition.color : DEFAULT_TAG_COLOR);

        // Refs that no longer resolve to an agent carrying the tag are pruned from the index
        List<String> staleAgentRefs = new ArrayList<>();
        // History entries are collected into this batch as each changed agent is saved.
        AgentHistoryAppendService.Batch historyBatch = agentHistoryAppendService.newBatchAfterCommit(
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx
        );
        if (oldDefinition.agentRefs != null) {
            for (String agentRef : oldDefinition.agentRefs) {
                AgentRef parsedAgentRef = parseAgentRef(agentRef);
                if (parsedAgentRef == null) {
                    staleAgentRefs.add(agentRef);
                    continue;
                }
                KnownAgent agent = agentsDAO.getOrNull(parsedAgentRef.infrastructureName, parsedAgentRef.agentId);
                if (agent == null) {
                    staleAgentRefs.add(agentRef);
                    continue;
                }
                boolean changed = false;
                List<String> renamedTags = new ArrayList<>();
                // When an agent already carries the new name, [old, new] becomes [new, new], and
                // normalizeTags below collapses it to [new].
                for (String tag : normalizeTags(agent.tags)) {
                    if (tag.equals(normalizedOldTag)) {
                        changed = true;
                        renamedTags.add(normalizedNewTag);
                    } else {
                        renamedTags.add(tag);
                    }
                }
                if (changed) {
                    KnownAgent previousAgent = (KnownAgent) JSON.deepCopy(agent);
                    agent.tags = normalizeTags(renamedTags);
                    agentsDAO.save(agent);
                    historyBatch.add(previousAgent, agent);
                } else {
                    // The agent exists but no longer carries the old tag, so its ref in the index
                    // is out of date.
                    staleAgentRefs.add(agentRef);
                }
            }
        }

        // Pruning happens before the definition is renamed, because it addresses the tag by its
        // old name.
        if (!staleAgentRefs.isEmpty()) {
            tagIndexStore.removeAgentRefsFromTag(normalizedOldTag, staleAgentRefs);
        }
        tagIndexStore.renameTagDefinition(normalizedOldTag, normalizedNewTag, resolvedNewTagColor);
    }

    public void deleteTag(@NonNull AuthCtx authCtx, @NonNull String tagToDelete) throws IOException {
        ensureTagIndexInitialized();
        String normalizedTagToDelete = normalizeSingleTag(tagToDelete);
        if (normalizedTagToDelete == null) {
            throw new IllegalArgumentException("Tag name must not be blank");
        }

        MiraTagIndexStore.StoredTagIndex storedIndex = tagIndexStore.readIndex();
        // Only refs recorded in the index are visited, so agents carrying the tag but missing from
        // its ref list keep it.
        MiraTagIndexStore.TagDefinition definition = storedIndex.tags.get(normalizedTagToDelete);
        if (definition == null) {
            return;
        }

        List<String> staleAgentRefs = new ArrayList<>();
        AgentHistoryAppendService.Batch historyBatch = agentHistoryAppendService.newBatchAfterCommit(
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx
        );
        if (definition.agentRefs != null) {
            for (String agentRef : definition.agentRefs) {
                AgentRef parsedAgentRef = parseAgentRef(agentRef);
                if (parsedAgentRef == null) {
                    staleAgentRefs.add(agentRef);
                    continue;
                }
                KnownAgent agent = agentsDAO.getOrNull(parsedAgentRef.infrastructureName, parsedAgentRef.agentId);
                if (agent == null) {
                    staleAgentRefs.add(agentRef);
                    continue;
                }
                List<String> currentTags = normalizeTags(agent.tags);
                List<String> nextTags = currentTags.stream()
                        .filter(tag -> !tag.equals(normalizedTagToDelete))
                        .toList();
                // normalizeTags removed duplicates, so the tag occurs at most once. A shorter list
                // therefore means it was present and removed.
                if (nextTags.size() != currentTags.size()) {
                    KnownAgent previousAgent = (KnownAgent) JSON.deepCopy(agent);
                    // stream().toList() produces an unmodifiable list, so later code must not add
                    // to agent.tags in place.
                    agent.tags = nextTags;
                    agentsDAO.save(agent);
                    historyBatch.add(previousAgent, agent);
                } else {
                    staleAgentRefs.add(agentRef);
                }
            }
        }

        if (!staleAgentRefs.isEmpty()) {
            tagIndexStore.removeAgentRefsFromTag(normalizedTagToDelete, staleAgentRefs);
        }
        tagIndexStore.deleteTagDefinition(normalizedTagToDelete);
    }

    /**
     * Only the color stored in the index changes. No agent is modified and no history is written.
     */
    public void setTagColor(@NonNull String tagToColor, @NonNull String color) throws IOException {
        ensureTagIndexInitialized();
        String normalizedTag = normalizeSingleTag(tagToColor);
        if (normalizedTag == null) {
            throw new IllegalArgumentException("Tag name must not be blank");
        }
        // Example: "  #1ac2ab " normalizes to "#1AC2AB". Any input failing the pattern is rejected
        // with an exception.
        String normalizedColor = normalizeSingleColor(color);
        if (normalizedColor == null) {
            throw new IllegalArgumentException("Tag color must be a valid hex color");
        }
        tagIndexStore.setTagColor(normalizedTag, normalizedColor);
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private @NonNull List<KnownAgent> listAllAgents() throws IOException {
        List<KnownAgent> agents = new ArrayList<>();
        // Null or unnamed infrastructures are skipped rather than failing the whole listing.
        for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
            if (infra == null || infra.name == null) {
                continue;
            }
            agents.addAll(agentsDAO.listForInfra(infra.name));
        }
        return agents;
    }

    /**
     * Order of first occurrence is kept and blanks are dropped. Example: [" b", "a", "b", ""]
     * becomes ["b", "a"]. Null input gives a new mutable empty list.
     */
    public static @NonNull List<String> normalizeTags(@Nullable List<String> tags) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (tags == null) {
            return new ArrayList<>();
        }
        for (String tag : tags) {
            String normalizedTag = normalizeSingleTag(tag);
            if (normalizedTag != null) {
                normalized.add(normalizedTag);
            }
        }
        return new ArrayList<>(normalized);
    }

    /**
     * Only trims, and case is preserved. It is also reused to trim the two halves of an agent ref.
     */
    static @Nullable String normalizeSingleTag(@Nullable String tag) {
        if (tag == null) {
            return null;
        }
        String trimmed = tag.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    static @Nullable String normalizeSingleColor(@Nullable String color) {
        if (color == null) {
            return null;
        }
        String trimmed = color.trim();
        if (!HEX_COLOR_PATTERN.matcher(trimmed).matches()) {
            return null;
        }
        // Uppercasing with Locale.ROOT makes equal colors store identically, whatever the default
        // locale.
        return trimmed.toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * The tag argument is ignored, so every tag gets the same default color.
     */
    static @NonNull String getDefaultColor(@NonNull String tag) {
        return DEFAULT_TAG_COLOR;
    }

    private static class AgentRef {
        final String infrastructureName;
        final String agentId;

        private AgentRef(@NonNull String infrastructureName, @NonNull String agentId) {
            this.infrastructureName = infrastructureName;
            this.agentId = agentId;
        }
    }

    // Parses an "infrastructureName/agentId" reference; returns null if either part is blank
    private @Nullable AgentRef parseAgentRef(@Nullable String agentRef) {
        String normalizedAgentRef = normalizeSingleTag(agentRef);
        if (normalizedAgentRef == null) {
            return null;
        }
        // The first slash splits the ref, and each side needs at least one character. "/x" and
        // "x/" are rejected, while "a/b/c" gives infrastructure "a" and agent "b/c".
        int separatorIndex = normalizedAgentRef.indexOf('/');
        if (separatorIndex <= 0 || separatorIndex >= normalizedAgentRef.length() - 1) {
            return null;
        }
        // Inner spaces around the slash are trimmed, so "a / b" parses as "a" and "b".
        String infrastructureName = normalizeSingleTag(normalizedAgentRef.substring(0, separatorIndex));
        String agentId = normalizeSingleTag(normalizedAgentRef.substring(separatorIndex + 1));
        if (infrastructureName == null || agentId == null) {
            return null;
        }
        return new AgentRef(infrastructureName, agentId);
    }

    /**
     * Reads the store directly without ensuring the index is initialized. A blank name returns
     * null without any lookup.
     */
    public @Nullable TagInfo getTag(@NonNull String tag) throws IOException {
        String normalized = normalizeSingleTag(tag);
        return normalized == null ? null : tagIndexStore.getTag(normalized);
    }
}
