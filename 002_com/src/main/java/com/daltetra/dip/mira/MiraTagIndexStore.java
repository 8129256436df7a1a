/*
 * Keeps an in-memory, two-way index between MIRA agent refs ("infra/agentDir") and their
 * normalized tags, and reads and writes the per-tag color settings file. The index is built from
 * every agent configuration file when DSS starts, if agent management is enabled. rebuildIndex
 * replaces it wholesale, while refreshAgents patches single agents in place afterwards. Listing
 * methods read the current index and merge in stored colors, falling back to each tag's default
 * color. Methods using TransactionContext need a read transaction already open on the calling
 * thread, and the color setters also need a write transaction for writeTagInfo.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonParseException;

import java.io.IOException;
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
     * Orders tags case-insensitively, then by exact string to break ties, so "banana", "apple",
     * "Apple" sort as Apple, apple, banana, because uppercase precedes lowercase in natural order.
     */
    private static final Comparator<String> TAG_COMPARATOR = Comparator
            .comparing((String t) -> t.toLowerCase(Locale.ROOT))
            .thenComparing(Comparator.naturalOrder());

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    /**
     * Volatile so that an index swapped in by rebuildIndex is seen by all threads at once; readers
     * use either the whole old index or the whole new one. It starts empty and stays empty if
     * startup initialization fails.
     */
    private volatile MiraTagIndex index = new MiraTagIndex();

    /**
     * Shape of the tag definitions file: tag name to color, holding only colors that differ from
     * the tag's default (see setColor).
     */
    static class MiraTagInfo {
        public Map<String, String> tagColors = new LinkedHashMap<>();
    }

    /**
     * Two concurrent maps kept as mirrors: each tag to the agent refs carrying it, and each agent
     * ref to its tag set. Neither map keeps an entry whose set is empty.
     */
    static final class MiraTagIndex {
        final ConcurrentMap<String, Set<String>> agentRefsByTag = new ConcurrentHashMap<>();
        final ConcurrentMap<String, Set<String>> tagsByAgentRef = new ConcurrentHashMap<>();

        /**
         * Runs inside compute on tagsByAgentRef, so updates for the same agent ref are serialized,
         * and Set.copyOf drops duplicate tags. Example: previous {a, b}, new [b, c]: the ref is
         * removed from a's set, and a is dropped if that empties it, then the ref is added to b
         * and c. An empty list removes the agent entirely.
         */
        void replaceAgentTags(String agentRef, List<String> tags) {
            Set<String> next = Set.copyOf(tags);
            // The lambda's first parameter is the agent ref itself, and it is the value added to
            // or removed from the per-tag sets.
            tagsByAgentRef.compute(agentRef, (ignored, previous) -> {
                if (previous != null) {
                    for (String tag : previous) {
                        if (!next.contains(tag)) {
                            agentRefsByTag.computeIfPresent(tag, (ignoredTag, refs) -> {
                                refs.remove(ignored);
                                // Returning null deletes the tag key, so tags left with no agents
                                // disappear from listings.
                                return refs.isEmpty() ? null : refs;
                            });
                        }
                    }
                }
                for (String tag : next) {
                    agentRefsByTag.compute(tag, (ignoredTag, refs) -> {
                        if (refs == null) {
                            refs = ConcurrentHashMap.newKeySet();
                        }
                        refs.add(ignored);
                        return refs;
                    });
                }
                return next.isEmpty() ? null : next;
            });
        }
    }

    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        // Only with agent management enabled; otherwise the index stays empty.
        if (!ApplicationConfigurator.isAgentManagement()) {
            return;
        }
        long start = System.nanoTime();
        // Opens the read transaction that rebuildIndex reaches through TransactionContext. Any
        // failure is logged and not rethrown, and the empty initial index is kept.
        try (Transaction tx = transactionService.beginRead()) {
            rebuildIndex();
            // Dividing nanoseconds by 1,000,000 gives milliseconds; for example, 2,500,000 ns logs
            // 2 ms.
            logger.infoV("Initialized MIRA tag index in %d ms", (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            logger.error("Failed to initialize MIRA tag index after DSS startup", e);
        }
    }

    /**
     * Pairs each normalized given tag with its stored or default color without consulting the
     * index, so the tags need not be used by any agent.
     */
    List<MiraTagService.TagInfo> listTagDefinitions(@Nullable List<String> defaultTags) throws IOException {
        Map<String, String> tagColors = readTagInfoUnsafe().tagColors;
        return MiraTagService.normalizeTags(defaultTags).stream()
            .map(t -> new MiraTagService.TagInfo(t, tagColors.getOrDefault(t, MiraTagService.getDefaultColor(t))))
            .toList();
    }

    /**
     * Sorted by TAG_COMPARATOR, each tag with its color and sorted agent refs. A tag whose set is
     * empty at the moment it is copied is skipped.
     */
    List<MiraTagService.TagInfo> listAllTags() throws IOException {
        Map<String, String> tagColors = readTagInfoUnsafe().tagColors;
        return index.agentRefsByTag.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(TAG_COMPARATOR))
            .map(e -> new MiraTagService.TagInfo(
                e.getKey(), tagColors.getOrDefault(e.getKey(), MiraTagService.getDefaultColor(e.getKey())),
                sortedRefs(e.getValue())))
            .filter(tag -> !tag.agentRefs.isEmpty())
            .toList();
    }

    /**
     * Returns null when the tag is unknown or its set is empty when copied; the colors file is
     * read only when the tag is found.
     */
    MiraTagService.@Nullable TagInfo getTag(String name) throws IOException {
        Set<String> refs = index.agentRefsByTag.get(name);
        if (refs == null) {
            return null;
        }
        List<String> snapshot = sortedRefs(refs);
        return snapshot.isEmpty()
            ? null
            : new MiraTagService.TagInfo(
                name, readTagInfoUnsafe().tagColors.getOrDefault(name, MiraTagService.getDefaultColor(name)), snapshot);
    }

    /**
     * Copies the live concurrent set before sorting, giving a snapshot that later index changes do
     * not affect.
     */
    private static List<String> sortedRefs(Set<String> refs) {
        List<String> list = new ArrayList<>(refs);
        list.sort(Comparator.naturalOrder());
        return list;
    }

    /**
     * Scans each infra's agent configurations directory in the current read transaction, skipping
     * missing directories and non-directory entries. A null or unparsable agent file aborts the
     * rebuild with an IOException. The previous index then stays in place, because the swap
     * happens only at the end.
     */
    void rebuildIndex() throws IOException {
        TransactionRef tx = TransactionContext.retrieveRead();
        MiraTagIndex next = new MiraTagIndex();
        for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
            RelFile infraDir = MiraFilesAndDirectories.getInfraAgentConfigurationsDirectory(infra.name);
            if (!tx.isDirectory(infraDir)) {
                continue;
            }
            for (RelFile agentDir : tx.listFiles(infraDir)) {
                if (!tx.isDirectory(agentDir)) {
                    continue;
                }
                RelFile agentFile = MiraFilesAndDirectories.getAgentConfigurationFile(infra.name, agentDir.getLeafName());
                try {
                    KnownAgent agent = tx.readObjectUnsafe(agentFile, KnownAgent.class);
                    if (agent == null) {
                        throw new IOException("Failed to read MIRA agent while reconstructing tags: " + agentFile);
                    }
                    next.replaceAgentTags(infra.name + "/" + agentDir.getLeafName(), MiraTagService.normalizeTags(agent.tags));
                } catch (JsonParseException e) {
                    throw new IOException("Failed to parse MIRA agent while reconstructing tags: " + agentFile, e);
                }
            }
        }
        index = next;
    }

    /**
     * Re-reads only the listed agents in its own read transaction and updates the live index in
     * place. Each ref must contain '/' between the infra name and the agent directory, as
     * rebuildIndex builds it. A missing file or a null read clears the agent's tags. Errors are
     * logged, and refs after the failing one are not processed.
     */
    void refreshAgents(List<String> agentRefs) {
        if (agentRefs.isEmpty()) {
            return;
        }
        try (Transaction tx = transactionService.beginRead()) {
            for (String ref : agentRefs) {
                int slash = ref.indexOf('/');
                RelFile file = MiraFilesAndDirectories.getAgentConfigurationFile(ref.substring(0, slash), ref.substring(slash + 1));
                KnownAgent agent = tx.isFile(file) ? tx.readObjectUnsafe(file, KnownAgent.class) : null;
                index.replaceAgentTags(ref, agent == null ? List.of() : MiraTagService.normalizeTags(agent.tags));
            }
        } catch (Exception e) {
            logger.error("Failed to refresh the MIRA tag index after commit", e);
        }
    }

    /**
     * Writes only when a custom color was actually stored for the tag.
     */
    void deleteTagColor(String name) throws IOException {
        MiraTagInfo tagInfo = readTagInfo();
        if (tagInfo.tagColors.remove(name) != null) {
            writeTagInfo(tagInfo);
        }
    }

    /**
     * The old tag's custom color is dropped, not carried over; the new tag keeps its own custom
     * color or receives defaultColor, which setColor stores only if it differs from that tag's
     * default.
     */
    void renameTagColor(String oldTag, String newTag, String defaultColor) throws IOException {
        MiraTagInfo tagInfo = readTagInfo();
        tagInfo.tagColors.remove(oldTag);
        // The destination tag may already carry a custom color; keep it in that case.
        setColor(tagInfo, newTag, tagInfo.tagColors.getOrDefault(newTag, defaultColor));
        writeTagInfo(tagInfo);
    }

    void setTagColor(String name, String color) throws IOException {
        MiraTagInfo tagInfo = readTagInfo();
        // No write when the color equals the tag's current effective color, stored or default.
        if (color.equals(tagInfo.tagColors.getOrDefault(name, MiraTagService.getDefaultColor(name)))) {
            return;
        }
        setColor(tagInfo, name, color);
        writeTagInfo(tagInfo);
    }

    /**
     * A default color is stored as the absence of an entry, so the file holds only overrides.
     */
    private static void setColor(MiraTagInfo tagInfo, String tagName, String color) {
        if (color.equals(MiraTagService.getDefaultColor(tagName))) {
            tagInfo.tagColors.remove(tagName);
        } else {
            tagInfo.tagColors.put(tagName, color);
        }
    }

    private void writeTagInfo(MiraTagInfo tagInfo) throws IOException {
        // Rewrites the whole color map through the write transaction held in TransactionContext.
        TransactionContext.retrieveWrite().writeObject(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE, tagInfo);
    }

    private MiraTagInfo readTagInfo() throws IOException {
        TransactionRef tx = TransactionContext.retrieveRead();
        // A missing file yields an empty map, so every tag uses its default color.
        return tx.isFile(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE)
            ? tx.readObject(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE, MiraTagInfo.class)
            : new MiraTagInfo();
    }

    private MiraTagInfo readTagInfoUnsafe() throws IOException {
        TransactionRef tx = TransactionContext.retrieveRead();
        return tx.isFile(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE)
            ? tx.readObjectUnsafe(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE, MiraTagInfo.class)
            : new MiraTagInfo();
    }
}
