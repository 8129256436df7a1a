/*
 * Stores interaction traces and per-tool call samples as length-prefixed JSON records in files
 * under one directory, keeping only byte offsets and aggregate counts in memory. addInteraction
 * appends the trace to a shared traces file and each tool call to a file chosen by its tool name.
 * listTools reports the in-memory aggregates, while sample and getTrace seek back to recorded
 * offsets to re-read records. Offsets exist only in this instance's maps, so the files are
 * readable only through the instance that wrote them, until close hands the directory to deletion.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class MiraToolInferenceTraceIndex implements AutoCloseable {
    private final Path directory;
    private final Path tracesFile;
    /**
     * Keyed by the grouping tool name; insertion order makes listTools report tools in the order
     * they were first seen.
     */
    private final Map<String, ToolFile> toolFiles = new LinkedHashMap<>();
    /**
     * Doubles as the duplicate check in addInteraction; holds only trimmed, non-null IDs.
     */
    private final Map<String, Long> traceOffsetsByInteractionId = new HashMap<>();

    public static class ToolManifestEntry {
        public String toolName;
        public Long lastSeenAt;
        public int callCount;
        public int interactionCount;
        public List<String> observedToolNames = new ArrayList<>();
        public List<String> toolTypes = new ArrayList<>();
        public List<String> mcpServerIds = new ArrayList<>();
    }

    public static class ToolCallSample {
        public String interactionId;
        public String observedToolName;
        public String toolType;
        public String mcpServerId;
        public String spanPath;
        public JsonObject span;
    }

    public static class TraceRecord {
        String interactionId;
        JsonObject trace;
    }

    /**
     * One entry is appended to offsets per stored sample, so its size is the call count;
     * interactionIds plus anonymousInteractionCount gives the interaction count.
     */
    private static class ToolFile {
        Path path;
        Long lastSeenAt;
        List<Long> offsets = new ArrayList<>();
        Set<String> interactionIds = new HashSet<>();
        /**
         * Anonymous interactions cannot be deduplicated by ID, so each ID-less addInteraction that
         * calls this tool at least once adds one here.
         */
        int anonymousInteractionCount;
        Set<String> observedToolNames = new LinkedHashSet<>();
        Set<String> toolTypes = new LinkedHashSet<>();
        Set<String> mcpServerIds = new LinkedHashSet<>();
    }

    /**
     * Only the directory is created here; the traces file appears on the first appendRecord.
     */
    public MiraToolInferenceTraceIndex(Path directory) throws IOException {
        this.directory = directory;
        Files.createDirectories(directory);
        this.tracesFile = directory.resolve("interactions.bin");
    }

    /**
     * Adds a trace and its tool calls to the index. A blank or null interaction ID
     * only records the tool calls, without storing the trace. Returns false, and
     * records nothing, when the interaction ID has already been indexed.
     */
    public boolean addInteraction(String externalInteractionId, JsonObject trace,
            List<MiraUnifiedTraceToolCallExtractor.ToolCallObservation> toolCalls) throws IOException {
        // Trimming first makes " abc" and "abc" the same interaction, and turns blank IDs into
        // null, which appendToolCallSamples treats as anonymous.
        externalInteractionId = StringUtils.trimToNull(externalInteractionId);
        if (StringUtils.isBlank(externalInteractionId)) {
            appendToolCallSamples(null, toolCalls);
            return true;
        }
        // Checked before anything is written, so a repeated ID leaves every file and count
        // unchanged.
        if (traceOffsetsByInteractionId.containsKey(externalInteractionId)) {
            return false;
        }

        TraceRecord traceRecord = new TraceRecord();
        traceRecord.interactionId = externalInteractionId;
        traceRecord.trace = trace.deepCopy();
        long traceOffset = appendRecord(tracesFile, traceRecord);
        // Registered only after the append returns, so if writing throws, a retry with the same ID
        // is not rejected as a duplicate.
        traceOffsetsByInteractionId.put(externalInteractionId, traceOffset);

        appendToolCallSamples(externalInteractionId, toolCalls);
        return true;
    }

    private void appendToolCallSamples(String externalInteractionId,
            List<MiraUnifiedTraceToolCallExtractor.ToolCallObservation> toolCalls) throws IOException {
        // For an anonymous interaction calling tool X three times, X's anonymous count rises once,
        // not three times; the immutable empty set is never written because the named branch is
        // taken first.
        Set<String> anonymousToolsSeen = externalInteractionId == null ? new HashSet<>() : Set.of();
        for (MiraUnifiedTraceToolCallExtractor.ToolCallObservation toolCall : toolCalls) {
            ToolFile toolFile = toolFiles.computeIfAbsent(toolCall.toolName, this::newToolFile);
            // Keeps the latest timestamp; calls without one are ignored, so lastSeenAt stays null
            // if no call carries a timestamp.
            if (toolCall.lastSeenAt != null) {
                toolFile.lastSeenAt = toolFile.lastSeenAt == null
                        ? toolCall.lastSeenAt
                        : Math.max(toolFile.lastSeenAt, toolCall.lastSeenAt);
            }

            ToolCallSample sample = new ToolCallSample();
            sample.interactionId = externalInteractionId;
            sample.observedToolName = toolCall.observedToolName;
            sample.toolType = toolCall.toolType;
            sample.mcpServerId = toolCall.mcpServerId;
            sample.spanPath = toolCall.spanPath;
            sample.span = toolCall.span.deepCopy();
            toolFile.offsets.add(appendRecord(toolFile.path, sample));

            // Blank values are dropped and duplicates collapse, with first-seen order kept.
            addIfNotBlank(toolFile.observedToolNames, toolCall.observedToolName);
            addIfNotBlank(toolFile.toolTypes, toolCall.toolType);
            addIfNotBlank(toolFile.mcpServerIds, toolCall.mcpServerId);
            if (externalInteractionId != null) {
                toolFile.interactionIds.add(externalInteractionId);
            } else if (anonymousToolsSeen.add(toolCall.toolName)) {
                toolFile.anonymousInteractionCount++;
            }
        }
    }

    public List<ToolManifestEntry> listTools() {
        List<ToolManifestEntry> result = new ArrayList<>();
        for (Map.Entry<String, ToolFile> fileEntry : toolFiles.entrySet()) {
            ToolManifestEntry entry = new ToolManifestEntry();
            entry.toolName = fileEntry.getKey();
            entry.lastSeenAt = fileEntry.getValue().lastSeenAt;
            entry.callCount = fileEntry.getValue().offsets.size();
            // For example, IDs {a, b} plus one anonymous interaction gives an interactionCount of
            // 3.
            entry.interactionCount = fileEntry.getValue().interactionIds.size()
                    + fileEntry.getValue().anonymousInteractionCount;
            entry.observedToolNames.addAll(fileEntry.getValue().observedToolNames);
            entry.toolTypes.addAll(fileEntry.getValue().toolTypes);
            entry.mcpServerIds.addAll(fileEntry.getValue().mcpServerIds);
            result.add(entry);
        }
        return result;
    }

    public boolean hasTool(String toolName) {
        return toolFiles.containsKey(toolName);
    }

    public List<ToolCallSample> sample(String toolName, int sampleSize) throws IOException {
        ToolFile toolFile = toolFiles.get(toolName);
        if (toolFile == null) {
            throw new IllegalArgumentException("Unknown observed tool: " + toolName);
        }
        if (sampleSize <= 0) {
            throw new IllegalArgumentException("Sample size must be greater than zero");
        }

        // Shuffling a copy leaves the stored offset order intact; taking a prefix samples without
        // replacement, so asking for 10 of 4 calls returns all 4 in random order.
        List<Long> offsets = new ArrayList<>(toolFile.offsets);
        Collections.shuffle(offsets);
        List<ToolCallSample> result = new ArrayList<>();
        for (long offset : offsets.subList(0, Math.min(sampleSize, offsets.size()))) {
            result.add(readRecord(toolFile.path, offset, ToolCallSample.class));
        }
        return result;
    }

    public TraceRecord getTrace(String interactionId) throws IOException {
        // A null or never-stored ID finds no offset, because only non-null IDs are put into the
        // map.
        Long offset = traceOffsetsByInteractionId.get(interactionId);
        if (offset == null) {
            throw new IllegalArgumentException("Unknown interaction ID: " + interactionId);
        }
        return readRecord(tracesFile, offset, TraceRecord.class);
    }

    @Override
    public void close() throws IOException {
        // The in-memory maps are not cleared, so hasTool and listTools still report tools whose
        // files were handed to deletion.
        DKUFileUtils.deleteDirectory(directory.toFile());
    }

    private ToolFile newToolFile(String toolName) {
        ToolFile toolFile = new ToolFile();
        // Hashing gives a fixed 64-character hex name whatever characters the tool name contains,
        // so names never become path segments.
        toolFile.path = directory.resolve("tool-" + DigestUtils.sha256Hex(toolName) + ".bin");
        return toolFile;
    }

    private static void addIfNotBlank(Set<String> values, String value) {
        if (StringUtils.isNotBlank(value)) {
            values.add(value);
        }
    }

    /**
     * Each record is a 4-byte big-endian length from writeInt followed by UTF-8 JSON; the returned
     * offset is the file size before writing, e.g. a 10-byte first record sits at 0 and the next
     * at 14.
     */
    private static long appendRecord(Path file, Object record) throws IOException {
        byte[] bytes = JSON.json(record).getBytes(StandardCharsets.UTF_8);
        long offset = Files.exists(file) ? Files.size(file) : 0;
        try (DataOutputStream output = new DataOutputStream(
                Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
            output.writeInt(bytes.length);
            output.write(bytes);
        }
        return offset;
    }

    private static <T> T readRecord(Path file, long offset, Class<T> clazz) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
            input.seek(offset);
            int length = input.readInt();
            // Rejects a length that runs past the end of the file, so a bad offset or truncated
            // file raises EOFException instead of allocating a huge buffer.
            if (length < 0 || length > input.length() - input.getFilePointer()) {
                throw new EOFException("Invalid temporary trace-index record length");
            }
            byte[] bytes = new byte[length];
            input.readFully(bytes);
            return JSON.parse(new String(bytes, StandardCharsets.UTF_8), clazz);
        }
    }
}
