/*
 * Keeps an in-memory two-way index between tags and agent refs of the form infra name, slash,
 * agent directory name, and reads and writes the tag color file. The index is built from every
 * agent configuration file when the startup event arrives. refreshAgents then updates chosen refs
 * in place. A rebuild swaps in a whole new index through a volatile field. Colors are stored only
 * when they differ from a tag's default, so the file holds overrides alone. The tag listings join
 * index refs with those colors.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class MiraTagIndexStore implements ApplicationListener<DSSStartedEvent> {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.tags");
    /**
     * Sorts case-insensitively first and breaks ties by exact order, so "Beta", "alpha", "Alpha"
     * become "Alpha", "alpha", "Beta".
     */
    private static final Comparator<String> TAG_COMPARATOR =
            Comparator.comparing((String tag) -> tag.toLowerCase(Locale.ROOT)).thenComparing(Comparator.naturalOrder());

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;

    /**
     * Volatile so that the swap made by rebuildIndex is seen by every thread. The index stays
     * empty until the startup rebuild succeeds.
     */
    private volatile MiraTagIndex index = new MiraTagIndex();

    static class MiraTagInfo {
        public Map<String, String> tagColors = new LinkedHashMap<>();
    }

    /**
     * The two maps mirror each other: a ref appears in a tag's set exactly when that tag appears
     * in the ref's set.
     */
    static final class MiraTagIndex {
        final ConcurrentMap<String, Set<String>> agentRefsByTag = new ConcurrentHashMap<>();
        final ConcurrentMap<String, Set<String>> tagsByAgentRef = new ConcurrentHashMap<>();

        /**
         * The whole update runs inside compute for the ref, so concurrent replacements of the same
         * ref are applied one at a time. Example: previous {a, b} and next {b, c} remove the ref
         * from a, dropping a if it empties, then add it to b and c. Set.copyOf drops duplicates
         * and rejects null tags. An empty next list removes the ref entirely.
         */
        void replaceAgentTags(String agentRef, List<String> tags) {
            var next = Set.copyOf(tags);
            tagsByAgentRef.compute(agentRef, (ref, previous) -> {
                if (previous != null) {
                    for (var tag : previous) {
                        if (!next.contains(tag)) {
                            agentRefsByTag.computeIfPresent(tag, (key, refs) -> {
                                refs.remove(ref);
                                return refs.isEmpty() ? null : refs;
                            });
                        }
                    }
                }
                for (var tag : next) {
                    agentRefsByTag.compute(tag, (key, refs) -> {
                        if (refs == null) {
                            refs = ConcurrentHashMap.newKeySet();
                        }
                        refs.add(ref);
                        return refs;
                    });
                }
                return next.isEmpty() ? null : next;
            });
        }
    }

    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        // A failure is logged and not rethrown, so startup continues with the empty index.
        var start = System.nanoTime();
        try (var ignored = transactionService.beginRead()) {
            rebuildIndex();
            logger.infoV("Initialized MIRA tag index in %d ms", (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            logger.error("Failed to initialize MIRA tag index after DSS startup", e);
        }
    }

    /**
     * Does not consult the index, so requested tags with no agents are still returned, each with
     * its stored or default color.
     */
    List<MiraTagService.TagInfo> listTagDefinitions(@Nullable List<String> requestedTags) throws java.io.IOException {
        var colors = readTagInfoUnsafe().tagColors;
        return MiraTagService.normalizeTags(requestedTags).stream()
                .map(tag -> new MiraTagService.TagInfo(tag, colors.getOrDefault(tag, MiraTagService.getDefaultColor(tag))))
                .toList();
    }

    /**
     * The filter drops tags whose ref set was emptied concurrently before the tag key itself was
     * removed.
     */
    List<MiraTagService.TagInfo> listAllTags() throws java.io.IOException {
        var colors = readTagInfoUnsafe().tagColors;
        return index.agentRefsByTag.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(TAG_COMPARATOR))
                .map(entry -> new MiraTagService.TagInfo(entry.getKey(),
                        colors.getOrDefault(entry.getKey(), MiraTagService.getDefaultColor(entry.getKey())),
                        sortedRefs(entry.getValue())))
                .filter(tag -> !tag.agentRefs.isEmpty())
                .toList();
    }

    /**
     * Returns null for an unknown tag and for one whose refs were all removed by the time of the
     * snapshot.
     */
    MiraTagService.@Nullable TagInfo getTag(String tag) throws java.io.IOException {
        var refs = index.agentRefsByTag.get(tag);
        if (refs == null) {
            return null;
        }
        var snapshot = sortedRefs(refs);
        return snapshot.isEmpty() ? null : new MiraTagService.TagInfo(tag,
                readTagInfoUnsafe().tagColors.getOrDefault(tag, MiraTagService.getDefaultColor(tag)), snapshot);
    }

    private static List<String> sortedRefs(Set<String> refs) {
        var result = new ArrayList<>(refs);
        result.sort(Comparator.naturalOrder());
        return result;
    }

    /**
     * Requires an open read transaction. It fills a fresh index and swaps it in only at the end,
     * so readers never see a partial one. One unreadable or unparsable agent aborts the rebuild
     * with an IOException, and the old index stays.
     */
    void rebuildIndex() throws java.io.IOException {
        var transaction = TransactionContext.retrieveRead();
        var rebuilt = new MiraTagIndex();
        for (var infra : infrasDAO.listUnsafe()) {
            var directory = MiraFilesAndDirectories.getInfraAgentConfigurationsDirectory(infra.name);
            if (!transaction.isDirectory(directory)) {
                continue;
            }
            for (var child : transaction.listFiles(directory)) {
                // Only subdirectories are agents; the leaf name becomes the agent part of the ref.
                if (!transaction.isDirectory(child)) {
                    continue;
                }
                var configuration = MiraFilesAndDirectories.getAgentConfigurationFile(infra.name, child.getLeafName());
                try {
                    var agent = transaction.readObjectUnsafe(configuration, com.daltetra.dip.mira.datamodel.KnownAgent.class);
                    if (agent == null) {
                        throw new java.io.IOException("Failed to read MIRA agent while reconstructing tags: " + configuration);
                    }
                    rebuilt.replaceAgentTags(infra.name + "/" + child.getLeafName(), MiraTagService.normalizeTags(agent.tags));
                } catch (JsonParseException e) {
                    throw new java.io.IOException("Failed to parse MIRA agent while reconstructing tags: " + configuration, e);
                }
            }
        }
        index = rebuilt;
    }

    /**
     * Opens its own read transaction. Each ref is split at its first slash, so the infrastructure
     * part must not contain one. An agent with no configuration file gets an empty tag list, which
     * removes it from the index. Errors are logged and swallowed, and refs after the failing one
     * are left unrefreshed.
     */
    void refreshAgents(List<String> agentRefs) {
        if (agentRefs.isEmpty()) {
            return;
        }
        try (var transaction = transactionService.beginRead()) {
            for (var ref : agentRefs) {
                var separator = ref.indexOf('/');
                var file = MiraFilesAndDirectories.getAgentConfigurationFile(ref.substring(0, separator), ref.substring(separator + 1));
                var agent = transaction.isFile(file) ? transaction.readObjectUnsafe(file,
                        com.daltetra.dip.mira.datamodel.KnownAgent.class) : null;
                index.replaceAgentTags(ref, agent == null ? List.of() : MiraTagService.normalizeTags(agent.tags));
            }
        } catch (Exception e) {
            logger.error("Failed to refresh the MIRA tag index after commit", e);
        }
    }

    /**
     * Writes only when an override was actually removed; the write needs an open write
     * transaction.
     */
    void deleteTagColor(String tag) throws java.io.IOException {
        var tagInfo = readTagInfo();
        if (tagInfo.tagColors.remove(tag) != null) {
            writeTagInfo(tagInfo);
        }
    }

    /**
     * An existing override on newTag wins over the given color. For example, if newTag is already
     * stored as red and blue is passed, red is kept. The old tag's entry is always dropped.
     */
    void renameTagColor(String oldTag, String newTag, String color) throws java.io.IOException {
        var tagInfo = readTagInfo();
        tagInfo.tagColors.remove(oldTag);
        setColor(tagInfo, newTag, tagInfo.tagColors.getOrDefault(newTag, color));
        writeTagInfo(tagInfo);
    }

    /**
     * Skips the write when the requested color already applies, whether as an override or as the
     * default.
     */
    void setTagColor(String tag, String color) throws java.io.IOException {
        var tagInfo = readTagInfo();
        if (color.equals(tagInfo.tagColors.getOrDefault(tag, MiraTagService.getDefaultColor(tag)))) {
            return;
        }
        setColor(tagInfo, tag, color);
        writeTagInfo(tagInfo);
    }

    /**
     * Setting a tag back to its default removes its override, so default colors are never written.
     */
    private static void setColor(MiraTagInfo tagInfo, String tag, String color) {
        if (color.equals(MiraTagService.getDefaultColor(tag))) {
            tagInfo.tagColors.remove(tag);
        } else {
            tagInfo.tagColors.put(tag, color);
        }
    }

    private void writeTagInfo(MiraTagInfo tagInfo) throws java.io.IOException {
        TransactionContext.retrieveWrite().writeObject(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE, tagInfo);
    }

    /**
     * A missing file yields an empty color map; this variant serves the methods that write the
     * file back.
     */
    private MiraTagInfo readTagInfo() throws java.io.IOException {
        var transaction = TransactionContext.retrieveRead();
        return transaction.isFile(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE)
                ? transaction.readObject(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE, MiraTagInfo.class)
                : new MiraTagInfo();
    }

    /**
     * Same fallback as readTagInfo, but reads through readObjectUnsafe; used by the read-only tag
     * listings.
     */
    private MiraTagInfo readTagInfoUnsafe() throws java.io.IOException {
        var transaction = TransactionContext.retrieveRead();
        return transaction.isFile(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE)
                ? transaction.readObjectUnsafe(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE, MiraTagInfo.class)
                : new MiraTagInfo();
    }
}
