/*
 * Keeps a stored tag index file that maps each normalized tag to a color and a sorted list of
 * agent refs of the form "infra/id", read and written through the current transaction context.
 * Reads normalize the file and flag it for rebuild when it has no tags section or still holds
 * legacy tagColors. A rebuild derives the whole map from a list of agents and keeps known colors.
 * Incremental updates edit a deep copy of the stored map and rewrite the whole file. A separate
 * in-memory two-way index of tags and agent refs is refreshed from agent configuration files and
 * backs getTag.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.springframework.beans.factory.annotation.Autowired;

@Service
public class MiraTagIndexStore {

	/**
	 * Orders tags by their lowercase form, then by natural order to break ties, so keys that
	 * differ only in case stay distinct and in a fixed order. For example, "beta", "apple", "Beta"
	 * sort as apple, Beta, beta, because 'B' sorts before 'b'.
	 */
	private static final Comparator<String> CASE_INSENSITIVE_TAG_COMPARATOR = Comparator
			.comparing((String tag) -> tag.toLowerCase(Locale.ROOT))
			.thenComparing(Comparator.naturalOrder());

	/**
	 * Holds the stored file as read with readObject and written with writeObject. tags is the
	 * current section and tagColors is the legacy color-only section.
	 */
	static class FileData {
		public Map<String, TagDefinition> tags;
		public Map<String, String> tagColors;
	}

	static class TagDefinition {
		public String color;
		public List<String> agentRefs;
	}

	/**
	 * Holds the normalized view of the file. hasModernIndex records whether the file had a tags
	 * section at all.
	 */
	static class StoredTagIndex {
		final Map<String, TagDefinition> tags;
		final Map<String, String> legacyColors;
		final boolean hasModernIndex;

		StoredTagIndex(
				@NonNull final Map<String, TagDefinition> tags,
				@NonNull final Map<String, String> legacyColors,
				final boolean hasModernIndex
		) {
			this.tags = tags;
			this.legacyColors = legacyColors;
			this.hasModernIndex = hasModernIndex;
		}

		/**
		 * For example, a file whose tags section is present but whose tagColors still yields {"x":
		 * a valid color} after normalization reports true. Legacy entries that normalize away do
		 * not count.
		 */
		boolean needsRebuild() {
			return !this.hasModernIndex || !this.legacyColors.isEmpty();
		}
	}

	/**
	 * Reads the file again on every call; nothing here is cached.
	 */
	boolean needsRebuild() throws IOException {
		return readIndex().needsRebuild();
	}

	@NonNull
	List<MiraTagService.TagInfo> listAllTags() throws IOException {
		return toTagInfoList(readIndex().tags);
	}

	@NonNull
	List<MiraTagService.TagInfo> buildTagInfoWithoutPersisting(@NonNull final List<KnownAgent> agents) throws IOException {
		return toTagInfoList(buildIndexDefinitions(agents, readIndex()));
	}

	@NonNull
	private List<MiraTagService.TagInfo> toTagInfoList(@NonNull final Map<String, TagDefinition> tags) {
		// Copies each ref list and maps a null list to an empty one, so callers get lists detached
		// from the map.
		return tags.entrySet().stream()
				.sorted(Map.Entry.<String, TagDefinition>comparingByKey(CASE_INSENSITIVE_TAG_COMPARATOR))
				.map(entry -> new MiraTagService.TagInfo(
						entry.getKey(),
						entry.getValue().color,
						new ArrayList<>(entry.getValue().agentRefs == null ? List.<String>of() : entry.getValue().agentRefs)))
				.toList();
	}

	@NonNull
	StoredTagIndex readIndex() throws IOException {
		// A missing or empty file gives an empty index with hasModernIndex false, so needsRebuild
		// is true until the first write.
		TransactionRef tr = TransactionContext.retrieveRead();
		if (!tr.isFile(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE)) {
			return new StoredTagIndex(new LinkedHashMap<>(), new LinkedHashMap<>(), false);
		}
		FileData file = tr.readObject(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE, FileData.class);
		if (file == null) {
			return new StoredTagIndex(new LinkedHashMap<>(), new LinkedHashMap<>(), false);
		}
		Map<String, String> legacyColors = normalizeLegacyColors(file.tagColors);
		Map<String, TagDefinition> tags = normalizeTagDefinitions(file.tags);
		// The file counts as current whenever tags is non-null, even if normalization dropped
		// every entry.
		return new StoredTagIndex(tags, legacyColors, file.tags != null);
	}

	void rebuildIndex(@NonNull final List<KnownAgent> agents) throws IOException {
		StoredTagIndex stored = readIndex();
		writeIndex(buildIndexDefinitions(agents, stored));
	}

	/**
	 * Unlike the methods that use requireInitializedIndex, this returns silently on an index that
	 * needs a rebuild and leaves the file unchanged.
	 */
	void replaceAgentTagsIfInitialized(
			@NonNull final String infraName,
			@NonNull final String agentId,
			@Nullable final List<String> previousTags,
			@Nullable final List<String> nextTags
	) throws IOException {
		StoredTagIndex stored = readIndex();
		if (stored.needsRebuild()) {
			return;
		}

		List<String> normalizedPreviousTags = MiraTagService.normalizeTags(previousTags);
		List<String> normalizedNextTags = MiraTagService.normalizeTags(nextTags);
		// Equal normalized lists cause no write.
		if (normalizedPreviousTags.equals(normalizedNextTags)) {
			return;
		}

		String agentRef = toAgentRef(infraName, agentId);
		if (agentRef == null) {
			return;
		}

		// Works on a copy so the stored index read above is not changed if a later step throws.
		Map<String, TagDefinition> tags = copyTags(stored.tags);
		LinkedHashSet<String> previousTagSet = new LinkedHashSet<>(normalizedPreviousTags);
		LinkedHashSet<String> nextTagSet = new LinkedHashSet<>(normalizedNextTags);

		// Applies only the difference. For example, previous [a, b] and next [b, c] remove the ref
		// from a, add it to c and leave b untouched.
		for (String tag : previousTagSet) {
			if (!nextTagSet.contains(tag)) {
				removeAgentRef(tags, tag, agentRef);
			}
		}

		for (String tag : nextTagSet) {
			if (!previousTagSet.contains(tag)) {
				// needsRebuild being false means legacyColors is empty here, so a newly created
				// tag gets its color from resolveColor's default.
				addAgentRef(tags, tag, agentRef, stored.legacyColors.get(tag));
			}
		}

		writeIndex(tags);
	}

	void deleteTagDefinition(@NonNull final String tag) throws IOException {
		// Matches the tag key exactly; a missing tag causes no write.
		StoredTagIndex stored = requireInitializedIndex();
		if (!stored.tags.containsKey(tag)) {
			return;
		}
		Map<String, TagDefinition> tags = copyTags(stored.tags);
		tags.remove(tag);
		writeIndex(tags);
	}

	void renameTagDefinition(
			@NonNull final String oldTag,
			@NonNull final String newTag,
			@NonNull final String color
	) throws IOException {
		StoredTagIndex stored = requireInitializedIndex();
		// When oldTag equals newTag, the entry is removed, then recreated empty and refilled with
		// the old refs, so the call acts as a recolor.
		Map<String, TagDefinition> tags = copyTags(stored.tags);
		TagDefinition oldDefinition = tags.remove(oldTag);
		// If oldTag is absent but newTag exists, the method still runs so that newTag is
		// recolored.
		if (oldDefinition == null && !tags.containsKey(newTag)) {
			return;
		}

		TagDefinition targetDefinition = tags.get(newTag);
		if (targetDefinition == null) {
			targetDefinition = new TagDefinition();
			targetDefinition.color = resolveColor(color, newTag);
			targetDefinition.agentRefs = new ArrayList<>();
			tags.put(newTag, targetDefinition);
		}

		// Merges the old refs into the target without duplicates and keeps them sorted, for
		// example target [x/1] plus old [a/2, x/1] gives [a/2, x/1].
		if (oldDefinition != null && oldDefinition.agentRefs != null) {
			LinkedHashSet<String> mergedRefs = new LinkedHashSet<>(normalizeAgentRefs(targetDefinition.agentRefs));
			mergedRefs.addAll(normalizeAgentRefs(oldDefinition.agentRefs));
			targetDefinition.agentRefs = new ArrayList<>(mergedRefs);
			targetDefinition.agentRefs.sort(Comparator.naturalOrder());
		}
		// Applies the given color on both paths, also overwriting an existing target's color.
		targetDefinition.color = resolveColor(color, newTag);

		// Drops a target left without refs, so the file never keeps an empty tag.
		if (targetDefinition.agentRefs == null || targetDefinition.agentRefs.isEmpty()) {
			tags.remove(newTag);
		}

		writeIndex(tags);
	}

	void removeAgentRefsFromTag(@NonNull final String tag, @NonNull final List<String> agentRefs) throws IOException {
		// Trims, deduplicates and drops blank refs before any read, so an all-blank input returns
		// without checking the index state.
		List<String> normalizedAgentRefs = normalizeAgentRefs(agentRefs);
		if (normalizedAgentRefs.isEmpty()) {
			return;
		}

		StoredTagIndex stored = requireInitializedIndex();
		TagDefinition currentDefinition = stored.tags.get(tag);
		if (currentDefinition == null || currentDefinition.agentRefs == null || currentDefinition.agentRefs.isEmpty()) {
			return;
		}

		Map<String, TagDefinition> tags = copyTags(stored.tags);
		TagDefinition definition = tags.get(tag);
		// Changes only the copy; the tag is dropped if no refs remain.
		definition.agentRefs.removeAll(normalizedAgentRefs);
		if (definition.agentRefs.isEmpty()) {
			tags.remove(tag);
		}
		writeIndex(tags);
	}

	void setTagColor(@NonNull final String tag, @NonNull final String color) throws IOException {
		StoredTagIndex stored = requireInitializedIndex();
		TagDefinition currentDefinition = stored.tags.get(tag);
		// Compares the raw argument with the stored color. resolveColor below falls back to the
		// tag's default color when the argument does not normalize.
		if (currentDefinition == null || color.equals(currentDefinition.color)) {
			return;
		}

		Map<String, TagDefinition> tags = copyTags(stored.tags);
		TagDefinition definition = tags.get(tag);
		definition.color = resolveColor(color, tag);
		writeIndex(tags);
	}

	@NonNull
	private StoredTagIndex requireInitializedIndex() throws IOException {
		StoredTagIndex stored = readIndex();
		// Guards the mutators that need a current index; callers must run rebuildIndex first.
		if (stored.needsRebuild()) {
			throw new IllegalStateException("Mira tag index must be rebuilt before being updated");
		}
		return stored;
	}

	/**
	 * Every write stores a non-null tags section and an empty tagColors map, so the index read
	 * back afterward no longer needs a rebuild.
	 */
	private void writeIndex(@NonNull final Map<String, TagDefinition> tags) throws IOException {
		RWTransactionRef tr = TransactionContext.retrieveWrite();
		FileData file = new FileData();
		file.tags = sortTags(tags);
		file.tagColors = new LinkedHashMap<>();
		tr.writeObject(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE, file);
	}

	@NonNull
	private Map<String, String> normalizeLegacyColors(@Nullable final Map<String, String> legacyColors) {
		Map<String, String> normalized = new LinkedHashMap<>();
		if (legacyColors == null) {
			return normalized;
		}
		legacyColors.forEach((rawTag, rawColor) -> {
			String tag = MiraTagService.normalizeSingleTag(rawTag);
			String color = MiraTagService.normalizeSingleColor(rawColor);
			if (tag != null && color != null) {
				normalized.put(tag, color);
			}
		});
		return sortByTag(normalized);
	}

	@NonNull
	private Map<String, TagDefinition> normalizeTagDefinitions(@Nullable final Map<String, TagDefinition> rawTags) {
		Map<String, TagDefinition> normalized = new LinkedHashMap<>();
		if (rawTags == null) {
			return normalized;
		}

		rawTags.forEach((rawTag, rawDefinition) -> {
			String tag = MiraTagService.normalizeSingleTag(rawTag);
			if (tag == null) {
				return;
			}

			List<String> agentRefs = normalizeAgentRefs(rawDefinition == null ? null : rawDefinition.agentRefs);
			if (agentRefs.isEmpty()) {
				return;
			}

			TagDefinition definition = new TagDefinition();
			definition.color = resolveColor(rawDefinition == null ? null : rawDefinition.color, tag);
			definition.agentRefs = agentRefs;
			normalized.put(tag, definition);
		});

		return sortTags(normalized);
	}

	@NonNull
	private Map<String, TagDefinition> buildIndexDefinitions(
			@NonNull final List<KnownAgent> agents,
			@NonNull final StoredTagIndex stored
	) {
		// Stored tag colors override legacy ones. For example, legacy {a: red} with a stored a
		// colored blue gives blue for a.
		Map<String, String> preferredColors = new LinkedHashMap<>(stored.legacyColors);
		stored.tags.forEach((tag, definition) -> preferredColors.put(tag, definition.color));

		Map<String, TagDefinition> rebuilt = new LinkedHashMap<>();
		for (KnownAgent agent : agents) {
			String agentRef = toAgentRef(agent.infrastructureName, agent.id);
			// Agents with a blank infrastructure name or id contribute no refs.
			if (agentRef == null) {
				continue;
			}
			for (String tag : MiraTagService.normalizeTags(agent.tags)) {
				addAgentRef(rebuilt, tag, agentRef, preferredColors.get(tag));
			}
		}
		return sortTags(rebuilt);
	}

	@NonNull
	private List<String> normalizeAgentRefs(@Nullable final List<String> rawAgentRefs) {
		LinkedHashSet<String> normalized = new LinkedHashSet<>();
		if (rawAgentRefs == null) {
			return new ArrayList<>();
		}
		for (String rawAgentRef : rawAgentRefs) {
			String agentRef = StringUtils.trimToNull(rawAgentRef);
			if (agentRef != null) {
				normalized.add(agentRef);
			}
		}
		List<String> sorted = new ArrayList<>(normalized);
		sorted.sort(Comparator.naturalOrder());
		return sorted;
	}

	private void addAgentRef(
			@NonNull final Map<String, TagDefinition> tags,
			@NonNull final String tag,
			@NonNull final String agentRef,
			@Nullable final String preferredColor
	) {
		// A preferred color is used only when the tag is created. An existing definition keeps its
		// color, which is only normalized again below.
		TagDefinition definition = tags.computeIfAbsent(tag, ignored -> {
			TagDefinition created = new TagDefinition();
			created.color = resolveColor(preferredColor, tag);
			created.agentRefs = new ArrayList<>();
			return created;
		});
		if (definition.agentRefs == null) {
			definition.agentRefs = new ArrayList<>();
		}
		if (!definition.agentRefs.contains(agentRef)) {
			definition.agentRefs.add(agentRef);
			// Sorting after each insert keeps refs in natural order, matching what
			// normalizeAgentRefs produces.
			definition.agentRefs.sort(Comparator.naturalOrder());
		}
		definition.color = resolveColor(definition.color, tag);
	}

	private void removeAgentRef(
			@NonNull final Map<String, TagDefinition> tags,
			@NonNull final String tag,
			@NonNull final String agentRef
	) {
		TagDefinition definition = tags.get(tag);
		if (definition == null || definition.agentRefs == null) {
			return;
		}
		// Removes a single occurrence. A tag left with no refs is dropped so no empty definition
		// is stored.
		definition.agentRefs.remove(agentRef);
		if (definition.agentRefs.isEmpty()) {
			tags.remove(tag);
		}
	}

	@NonNull
	private Map<String, TagDefinition> copyTags(@NonNull final Map<String, TagDefinition> source) {
		Map<String, TagDefinition> copy = new LinkedHashMap<>();
		source.forEach((tag, definition) -> {
			TagDefinition copiedDefinition = new TagDefinition();
			copiedDefinition.color = resolveColor(definition.color, tag);
			copiedDefinition.agentRefs = new ArrayList<>(normalizeAgentRefs(definition.agentRefs));
			copy.put(tag, copiedDefinition);
		});
		return copy;
	}

	@NonNull
	private Map<String, TagDefinition> sortTags(@NonNull final Map<String, TagDefinition> tags) {
		Map<String, TagDefinition> sorted = new LinkedHashMap<>();
		tags.entrySet().stream()
				.sorted(Map.Entry.<String, TagDefinition>comparingByKey(CASE_INSENSITIVE_TAG_COMPARATOR))
				.forEach(entry -> sorted.put(entry.getKey(), entry.getValue()));
		return sorted;
	}

	@NonNull
	private Map<String, String> sortByTag(@NonNull final Map<String, String> values) {
		Map<String, String> sorted = new LinkedHashMap<>();
		values.entrySet().stream()
				.sorted(Map.Entry.<String, String>comparingByKey(CASE_INSENSITIVE_TAG_COMPARATOR))
				.forEach(entry -> sorted.put(entry.getKey(), entry.getValue()));
		return sorted;
	}

	@NonNull
	private String resolveColor(@Nullable final String preferredColor, @NonNull final String tag) {
		String normalizedColor = MiraTagService.normalizeSingleColor(preferredColor);
		return normalizedColor != null ? normalizedColor : MiraTagService.getDefaultColor(tag);
	}

	@Nullable
	private String toAgentRef(@Nullable final String infraName, @Nullable final String agentId) {
		if (StringUtils.isBlank(infraName) || StringUtils.isBlank(agentId)) {
			return null;
		}
		return infraName + "/" + agentId;
	}

	/**
	 * Each ref must contain a slash. The text before the first slash is the infrastructure name
	 * and the rest is the agent id. Any exception ends the loop and is logged rather than thrown.
	 */
	void refreshAgents(List<String> agentRefs) {
		if (agentRefs.isEmpty()) {
			return;
		}
		try (Transaction tx = transactionService.beginRead()) {
			for (String ref : agentRefs) {
				int slash = ref.indexOf('/');
				RelFile file = MiraFilesAndDirectories.getAgentConfigurationFile(ref.substring(0, slash), ref.substring(slash + 1));
				// A missing agent configuration file gives an empty tag list, which removes that
				// agent from the in-memory index.
				KnownAgent agent = tx.isFile(file) ? tx.readObjectUnsafe(file, KnownAgent.class) : null;
				index.replaceAgentTags(ref, agent == null ? List.of() : MiraTagService.normalizeTags(agent.tags));
			}
		} catch (Exception e) {
			logger.error("Failed to refresh the MIRA tag index after commit", e);
		}
	}
	private static final DKULogger logger = DKULogger.getLogger("dku.mira.tags");

	@Autowired
	private TransactionService transactionService;

	/**
	 * volatile makes any replacement of the instance visible to all threads; the maps inside are
	 * concurrent.
	 */
	private volatile MiraTagIndex index = new MiraTagIndex();

	/**
	 * Holds two maps that are kept in step for each agent by running all updates inside the
	 * compute call on tagsByAgentRef.
	 */
	static final class MiraTagIndex {
		final ConcurrentMap<String, Set<String>> agentRefsByTag = new ConcurrentHashMap<>();
		final ConcurrentMap<String, Set<String>> tagsByAgentRef = new ConcurrentHashMap<>();

		void replaceAgentTags(String agentRef, List<String> tags) {
			// Set.copyOf removes duplicate tags before the diff.
			Set<String> next = Set.copyOf(tags);
			// The lambda's first parameter is the agent ref. For example, previous {a, b} and tags
			// [b, c] remove the ref from a (dropping a if it becomes empty), add it to b and c,
			// and store {b, c}. An empty list removes the agent's entry.
			tagsByAgentRef.compute(agentRef, (ignored, previous) -> {
				if (previous != null) {
					for (String tag : previous) {
						if (!next.contains(tag)) {
							agentRefsByTag.computeIfPresent(tag, (ignoredTag, refs) -> {
								refs.remove(ignored);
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

	/**
	 * Takes the refs from the in-memory index and returns null when none are present. The color
	 * comes from the stored tag definition, else from legacy tagColors, else from the default
	 * color.
	 */
	MiraTagService.@Nullable TagInfo getTag(String name) throws IOException {
		Set<String> refs = index.agentRefsByTag.get(name);
		if (refs == null) {
			return null;
		}
		// Copies the refs into a sorted list, so the returned list does not change when the
		// concurrent set changes.
		List<String> snapshot = sortedRefs(refs);
		if (snapshot.isEmpty()) {
			return null;
		}
		TagDefinition definition = readIndex().tags.get(name);
		return new MiraTagService.TagInfo(
				name,
				definition != null
					? definition.color
					: readTagInfoUnsafe().tagColors.getOrDefault(name, MiraTagService.getDefaultColor(name)),
				snapshot);
	}

	private static List<String> sortedRefs(Set<String> refs) {
		List<String> list = new ArrayList<>(refs);
		list.sort(Comparator.naturalOrder());
		return list;
	}

	/**
	 * Reads only the legacy color section. A missing file gives an empty map.
	 */
	private MiraTagInfo readTagInfoUnsafe() throws IOException {
		TransactionRef tx = TransactionContext.retrieveRead();
		return tx.isFile(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE)
			? tx.readObjectUnsafe(MiraFilesAndDirectories.TAG_DEFINITIONS_CONFIGURATION_FILE, MiraTagInfo.class)
			: new MiraTagInfo();
	}

	static class MiraTagInfo {
		public Map<String, String> tagColors = new LinkedHashMap<>();
	}
}
