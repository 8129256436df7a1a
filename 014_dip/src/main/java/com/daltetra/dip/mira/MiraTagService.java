/*
 * Manages free-text tags on agents and the colors stored for them, keeping the tag index in
 * tagIndexStore and agent records in agentsDAO. listTagsForReadableAgents reads the index, then
 * keeps only the agent refs the caller may read, looking up each infrastructure at most once per
 * call. Rename and delete rewrite the tag list of each affected agent, save it, and collect
 * before/after pairs into a history batch. Refreshing refs that could not be rewritten and
 * appending history are both registered as post-commit callbacks on the write transaction from
 * TransactionContext.retrieveWrite(). Tag names are trimmed and de-duplicated, and colors must be
 * #RRGGBB and are stored uppercased.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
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
    public MiraTagService() {
    }

    /**
     * View of one tag: its name, its color and the "infrastructureName/agentId" refs of the agents
     * that carry it.
     */
    @UIModel
    public static class TagInfo {
        public String name;
        public String color;
        public List<String> agentRefs;

        public TagInfo() {
        }

        /**
         * List.of() is immutable, so a TagInfo built with this constructor cannot have refs added
         * in place.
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

    @PartOfPublicAPI
    public static class TagDefinition {
        public String name;
        public String color;
    }

    @PartOfPublicAPI
    public static class TagRenameRequest {
        public String newName;
    }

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
     * Used by normalizeSingleColor, so setTagColor accepts only '#' followed by exactly six hex
     * digits, in either case: "#a1b2c3" matches, while "#abc" and "a1b2c3" do not.
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("^#[0-9A-Fa-f]{6}$");
    /**
     * Palette of twelve entries used by getDefaultColor. Changing its length or order changes the
     * default color of existing tag names.
     */
    private static final String[] DEFAULT_TAG_COLORS = {
            "#E6F2FF",
            "#E1F3EF",
            "#FFF3D6",
            "#E5E1F4",
            "#F7E6F4",
            "#FFF0E3",
            "#E3F4F8",
            "#FCE8E7",
            "#EBF5ED",
            "#F6E9EC",
            "#EFF2DF",
            "#F1E8DF"
    };

    public @NonNull List<TagInfo> listAllTags() throws IOException {
        return tagIndexStore.listAllTags();
    }

    /**
     * Works in two passes. The first gathers every ref from every tag into one set, so a ref
     * shared by several tags gets one permission check. The second keeps only readable refs per
     * tag and drops tags left with none. The result holds new TagInfo objects, not the ones the
     * store returned.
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
            // Entries with no name or no ref list are left out of the result.
            if (tag == null || tag.name == null || tag.agentRefs == null) {
                continue;
            }
            List<String> visibleAgentRefs = new ArrayList<>();
            for (String agentRef : tag.agentRefs) {
                if (readableAgentRefs.contains(agentRef)) {
                    visibleAgentRefs.add(agentRef);
                }
            }
            if (visibleAgentRefs.isEmpty()) {
                continue;
            }
            filteredTags.add(new TagInfo(tag.name, tag.color, visibleAgentRefs));
        }
        return filteredTags;
    }

    public @NonNull List<TagInfo> listTagDefinitions(@Nullable List<String> requestedTags) throws IOException {
        return tagIndexStore.listTagDefinitions(requestedTags);
    }

    /**
     * A null or whitespace-only name returns null without querying the store; any other name is
     * looked up trimmed.
     */
    public @Nullable TagInfo getTag(@NonNull String tag) throws IOException {
        String normalized = normalizeSingleTag(tag);
        return normalized == null ? null : tagIndexStore.getTag(normalized);
    }

    private @NonNull Set<String> filterReadableAgentRefs(@NonNull AuthCtx authCtx, @NonNull Set<String> agentRefs) throws IOException {
        // Shared by every ref checked in this call, so each infrastructure name is fetched at most
        // once.
        Map<String, AbstractMiraInfra> infrasByName = new HashMap<>();
        Set<String> readableAgentRefs = new HashSet<>();
        for (String agentRef : agentRefs) {
            if (isAgentRefReadable(authCtx, agentRef, infrasByName)) {
                readableAgentRefs.add(agentRef);
            }
        }
        return readableAgentRefs;
    }

    private boolean isAgentRefReadable(@NonNull AuthCtx authCtx, @Nullable String rawAgentRef,
            @NonNull Map<String, AbstractMiraInfra> infrasByName) throws IOException {
        AgentRef agentRef = parseAgentRef(rawAgentRef);
        if (agentRef == null) {
            return false;
        }
        // Testing containsKey rather than a null get means an unknown infrastructure is cached as
        // null too, and its other refs are rejected without another fetch.
        if (!infrasByName.containsKey(agentRef.infrastructureName)) {
            infrasByName.put(agentRef.infrastructureName, infrasDAO.getOrNullUnsafe(agentRef.infrastructureName));
        }
        AbstractMiraInfra infra = infrasByName.get(agentRef.infrastructureName);
        if (infra == null) {
            return false;
        }
        // An agent that no longer exists counts as unreadable, as does one whose permissions have
        // read set to false.
        KnownAgent agent = agentsDAO.getOrNullUnsafe(agentRef.infrastructureName, agentRef.agentId);
        return agent != null && permissionsService.getAgentPermissions(authCtx, infra, agent).read;
    }

    /**
     * Returns the full tag list as the store reports it after the rebuild.
     */
    public @NonNull List<TagInfo> rebuildTagIndex() throws IOException {
        tagIndexStore.rebuildIndex();
        return tagIndexStore.listAllTags();
    }

    public @NonNull KnownAgent setAgentTags(@NonNull AuthCtx authCtx, @NonNull String infraName,
            @NonNull String agentId, @Nullable List<String> tags) throws IOException {
        KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
        // A second load taken before agent.tags changes, used as the before-state of the history
        // entry.
        KnownAgent previousAgent = agentsDAO.getMandatoryUnsafe(agent.infrastructureName, agent.id);
        // Null becomes an empty list. Names are trimmed, blanks dropped and duplicates removed in
        // first-seen order: ["  a", "b", "a", " "] becomes ["a", "b"].
        agent.tags = normalizeTags(tags);
        agentsDAO.save(agent);
        // The history entry is attributed to the caller's identifier, or to null when authCtx is
        // null.
        AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx == null ? null : authCtx.getIdentifier(),
                null
        );
        historyBatch.add(previousAgent, agent);
        // History is written only after the transaction commits, so a rolled-back save leaves no
        // history entry.
        TransactionContext.retrieveWrite()
                .onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
        return agent;
    }

    public void renameTag(@NonNull AuthCtx authCtx, @NonNull String oldTag, @NonNull String newTag) throws IOException {
        String normalizedOldTag = normalizeSingleTag(oldTag);
        String normalizedNewTag = normalizeSingleTag(newTag);
        if (normalizedOldTag == null || normalizedNewTag == null) {
            throw new IllegalArgumentException("Tag names must not be blank");
        }
        // Names are compared after trimming, so renaming " x " to "x" does nothing.
        if (normalizedOldTag.equals(normalizedNewTag)) {
            return;
        }
        TagInfo oldDefinition = tagIndexStore.getTag(normalizedOldTag);
        // Renaming a tag the index does not know is a silent no-op.
        if (oldDefinition == null) {
            return;
        }
        TagInfo newDefinition = tagIndexStore.getTag(normalizedNewTag);
        // If the target name already exists, it keeps its own color and the two tags merge;
        // otherwise the old tag's color moves to the new name.
        String resolvedNewTagColor = newDefinition != null ? newDefinition.color : oldDefinition.color;
        tagIndexStore.renameTagColor(normalizedOldTag, normalizedNewTag, resolvedNewTagColor);
        List<String> staleAgentRefs = new ArrayList<>();
        AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx == null ? null : authCtx.getIdentifier(),
                null
        );
        if (oldDefinition.agentRefs != null) {
            for (String agentRef : oldDefinition.agentRefs) {
                AgentRef parsedAgentRef = parseAgentRef(agentRef);
                if (parsedAgentRef == null) {
                    continue;
                }
                KnownAgent agent = agentsDAO.getOrNull(parsedAgentRef.infrastructureName, parsedAgentRef.agentId);
                if (agent == null) {
                    // The index still lists an agent that no longer exists; the ref is queued so
                    // the index can refresh it after commit.
                    staleAgentRefs.add(agentRef);
                    continue;
                }
                boolean changed = false;
                List<String> renamedTags = new ArrayList<>();
                for (String tag : normalizeTags(agent.tags)) {
                    if (tag.equals(normalizedOldTag)) {
                        changed = true;
                        renamedTags.add(normalizedNewTag);
                    } else {
                        renamedTags.add(tag);
                    }
                }
                // The agent no longer carries the old tag, so the index entry is out of date; it
                // is queued for refresh instead of being saved.
                if (!changed) {
                    staleAgentRefs.add(agentRef);
                    continue;
                }
                KnownAgent previousAgent = agentsDAO.getMandatoryUnsafe(agent.infrastructureName, agent.id);
                // Normalized again because the rename can create a duplicate: an agent tagged
                // ["old", "new"] becomes ["new", "new"], which collapses to ["new"].
                agent.tags = normalizeTags(renamedTags);
                agentsDAO.save(agent);
                historyBatch.add(previousAgent, agent);
            }
        }
        // Only refs that were not rewritten are passed to refreshAgents; agents saved above are
        // not in this list.
        TransactionContext.retrieveWrite().onPostCommit(() -> tagIndexStore.refreshAgents(staleAgentRefs));
        TransactionContext.retrieveWrite()
                .onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
    }

    public void deleteTag(@NonNull AuthCtx authCtx, @NonNull String tagToDelete) throws IOException {
        String normalizedTagToDelete = normalizeSingleTag(tagToDelete);
        if (normalizedTagToDelete == null) {
            throw new IllegalArgumentException("Tag name must not be blank");
        }
        // The stored color is removed even when the index has no definition for the tag, before
        // the early return below.
        TagInfo definition = tagIndexStore.getTag(normalizedTagToDelete);
        tagIndexStore.deleteTagColor(normalizedTagToDelete);
        if (definition == null) {
            return;
        }
        List<String> staleAgentRefs = new ArrayList<>();
        AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx == null ? null : authCtx.getIdentifier(),
                null
        );
        if (definition.agentRefs != null) {
            for (String agentRef : definition.agentRefs) {
                AgentRef parsedAgentRef = parseAgentRef(agentRef);
                if (parsedAgentRef == null) {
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
                // Unchanged size means the agent never had this tag, so its index entry is out of
                // date.
                if (nextTags.size() == currentTags.size()) {
                    staleAgentRefs.add(agentRef);
                    continue;
                }
                KnownAgent previousAgent = agentsDAO.getMandatoryUnsafe(agent.infrastructureName, agent.id);
                // Stream.toList yields an unmodifiable list, so code holding agent.tags after this
                // call cannot add to it in place.
                agent.tags = nextTags;
                agentsDAO.save(agent);
                historyBatch.add(previousAgent, agent);
            }
        }
        TransactionContext.retrieveWrite().onPostCommit(() -> tagIndexStore.refreshAgents(staleAgentRefs));
        TransactionContext.retrieveWrite()
                .onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
    }

    /**
     * Changes only the stored color, records no agent history, and needs no AuthCtx. For example,
     * " #a1b2c3 " is stored as "#A1B2C3".
     */
    public void setTagColor(@NonNull String tagToColor, @NonNull String color) throws IOException {
        String normalizedTag = normalizeSingleTag(tagToColor);
        if (normalizedTag == null) {
            throw new IllegalArgumentException("Tag name must not be blank");
        }
        String normalizedColor = normalizeSingleColor(color);
        if (normalizedColor == null) {
            throw new IllegalArgumentException("Tag color must be a valid hex color");
        }
        tagIndexStore.setTagColor(normalizedTag, normalizedColor);
    }

    /**
     * LinkedHashSet removes duplicates while keeping each tag at its first position. A null input
     * yields a new mutable empty list.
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
     * Trims only and keeps case, so "Prod" and "prod" are different tags. Also used to trim agent
     * refs and their parts.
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
        return trimmed.toUpperCase(Locale.ROOT);
    }

    /**
     * Lowercasing gives case variants of a name the same default color. floorMod keeps the index
     * within 0..11 even for negative hash codes: a hash of -5 picks index 7.
     */
    static @NonNull String getDefaultColor(@NonNull String tag) {
        return DEFAULT_TAG_COLORS[Math.floorMod(tag.toLowerCase(Locale.ROOT).hashCode(), DEFAULT_TAG_COLORS.length)];
    }

    /**
     * Parsed form of a ref string; both parts are trimmed and non-empty when built by
     * parseAgentRef.
     */
    private static class AgentRef {
        final String infrastructureName;
        final String agentId;

        private AgentRef(@NonNull String infrastructureName, @NonNull String agentId) {
            this.infrastructureName = infrastructureName;
            this.agentId = agentId;
        }
    }

    // Agent refs have the form "infrastructureName/agentId"
    private @Nullable AgentRef parseAgentRef(@Nullable String agentRef) {
        String normalizedAgentRef = normalizeSingleTag(agentRef);
        if (normalizedAgentRef == null) {
            return null;
        }
        // Splits at the first '/', so "infra/a/b" gives agentId "a/b".
        int separatorIndex = normalizedAgentRef.indexOf('/');
        // Rejects refs with no '/', or a '/' as the first or last character: "/x", "x/" and "x"
        // all give null.
        if (separatorIndex <= 0 || separatorIndex >= normalizedAgentRef.length() - 1) {
            return null;
        }
        // Each part is trimmed again, so "infra / agent-1" parses to "infra" and "agent-1".
        String infrastructureName = normalizeSingleTag(normalizedAgentRef.substring(0, separatorIndex));
        String agentId = normalizeSingleTag(normalizedAgentRef.substring(separatorIndex + 1));
        if (infrastructureName == null || agentId == null) {
            return null;
        }
        return new AgentRef(infrastructureName, agentId);
    }
}
