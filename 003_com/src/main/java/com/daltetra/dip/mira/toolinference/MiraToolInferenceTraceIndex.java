/*
 * Stores traces and tool-call samples in temporary binary files under one directory, and keeps
 * in-memory offsets to read them back. addInteraction writes one trace record to interactions.bin
 * and one sample record per tool call to a per-tool file. It also updates per-tool counts and the
 * distinct name, type and server sets. listTools and hasTool read only memory, while sample and
 * getTrace seek into the files by stored offset. appendRecord and readRecord write and read each
 * record as a length-prefixed UTF-8 JSON blob, and close deletes the whole directory, so reads
 * must happen before close.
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

/** Temporary disk-backed index of traces and tool call samples. */
public class MiraToolInferenceTraceIndex implements AutoCloseable {
    /**
     * Summary of one tool key built by listTools; callCount is the number of stored samples, and
     * interactionCount is distinct named interactions plus anonymous ones.
     */
    public static class ToolManifestEntry {
        public String toolName;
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

    /**
     * Record stored once per named interaction in interactions.bin and returned by getTrace.
     */
    public static class TraceRecord {
        String interactionId;
        JsonObject trace;
    }

    /**
     * Per-tool bookkeeping: path is the tool's sample file and offsets holds one start position
     * per appended sample, in write order. interactionIds counts each named interaction once, and
     * anonymousInteractionCount counts blank-id addInteraction calls that produced at least one
     * call for this tool.
     */
    private static class ToolFile {
        Path path;
        List<Long> offsets = new ArrayList<>();
        Set<String> interactionIds = new HashSet<>();
        int anonymousInteractionCount;
        Set<String> observedToolNames = new LinkedHashSet<>();
        Set<String> toolTypes = new LinkedHashSet<>();
        Set<String> mcpServerIds = new LinkedHashSet<>();
    }

    private final Path directory;
    private final Path tracesFile;
    /**
     * Keyed by the extractor's toolName; insertion order makes listTools report tools in
     * first-seen order.
     */
    private final Map<String, ToolFile> toolFiles = new LinkedHashMap<>();
    /**
     * Keys are trimmed, non-blank ids, and a key's presence marks an interaction as already added,
     * which is how duplicates are rejected.
     */
    private final Map<String, Long> traceOffsetsByInteractionId = new HashMap<>();

    public MiraToolInferenceTraceIndex(Path directory) throws IOException {
        this.directory = directory;
        Files.createDirectories(directory);
        // Only the path is set here; the file is created by the first appendRecord.
        this.tracesFile = directory.resolve("interactions.bin");
    }

    /** Adds a trace and its TOOL_CALL samples; returns false if the interaction was already added. */
    public boolean addInteraction(String interactionId,
            JsonObject trace,
            List<MiraUnifiedTraceToolCallExtractor.ToolCallObservation> observations) throws IOException {
        // Trimming first makes ids that differ only by surrounding whitespace count as duplicates.
        interactionId = StringUtils.trimToNull(interactionId);
        // A blank id stores no trace and is never de-duplicated, so the same anonymous interaction
        // added twice counts twice.
        if (StringUtils.isBlank(interactionId)) {
            appendToolCallSamples(null, observations);
            return true;
        }

        // Duplicates are rejected before any write, so their samples are not appended again.
        if (traceOffsetsByInteractionId.containsKey(interactionId)) {
            return false;
        }

        TraceRecord traceRecord = new TraceRecord();
        traceRecord.interactionId = interactionId;
        traceRecord.trace = trace.deepCopy();

        // The trace offset is recorded before samples are written, so if a sample write fails the
        // id is already known and a retry returns false.
        long traceOffset = appendRecord(tracesFile, traceRecord);
        traceOffsetsByInteractionId.put(interactionId, traceOffset);

        appendToolCallSamples(interactionId, observations);
        return true;
    }

    private void appendToolCallSamples(String interactionId,
            List<MiraUnifiedTraceToolCallExtractor.ToolCallObservation> observations) throws IOException {
        // Used only for anonymous calls: it tracks which tools this one call already counted, so
        // repeated calls of a tool in one anonymous interaction add one to its anonymous count.
        // Example: observations for tools A, A, B give A and B one each.
        Set<String> anonymousToolsSeen = interactionId == null ? new HashSet<>() : null;

        for (MiraUnifiedTraceToolCallExtractor.ToolCallObservation observation : observations) {
            // The first sight of a tool name creates its bookkeeping and file path; the file
            // itself appears on the first append.
            ToolFile toolFile = toolFiles.computeIfAbsent(observation.toolName, this::newToolFile);

            ToolCallSample sample = new ToolCallSample();
            sample.interactionId = interactionId;
            sample.observedToolName = observation.observedToolName;
            sample.toolType = observation.toolType;
            sample.mcpServerId = observation.mcpServerId;
            sample.spanPath = observation.spanPath;
            sample.span = observation.span.deepCopy();

            // The recorded offset is where this sample's length prefix starts in the tool file.
            long offset = appendRecord(toolFile.path, sample);
            toolFile.offsets.add(offset);

            // Blank values are dropped; the sets keep first-seen order and ignore repeats.
            addIfNotBlank(toolFile.observedToolNames, observation.observedToolName);
            addIfNotBlank(toolFile.toolTypes, observation.toolType);
            addIfNotBlank(toolFile.mcpServerIds, observation.mcpServerId);

            if (interactionId != null) {
                toolFile.interactionIds.add(interactionId);
            } else if (anonymousToolsSeen.add(observation.toolName)) {
                toolFile.anonymousInteractionCount++;
            }
        }
    }

    public List<ToolManifestEntry> listTools() {
        List<ToolManifestEntry> result = new ArrayList<>();
        for (Map.Entry<String, ToolFile> entry : toolFiles.entrySet()) {
            ToolManifestEntry item = new ToolManifestEntry();
            item.toolName = entry.getKey();
            item.callCount = entry.getValue().offsets.size();
            // Example: ids x and y plus two anonymous calls give interactionCount 4, even if x was
            // seen in many calls.
            item.interactionCount = entry.getValue().interactionIds.size() + entry.getValue().anonymousInteractionCount;
            item.observedToolNames.addAll(entry.getValue().observedToolNames);
            item.toolTypes.addAll(entry.getValue().toolTypes);
            item.mcpServerIds.addAll(entry.getValue().mcpServerIds);
            result.add(item);
        }
        return result;
    }

    public boolean hasTool(String toolName) {
        return toolFiles.containsKey(toolName);
    }

    /**
     * Returns up to count samples chosen at random without repeats: a copy of the offsets is
     * shuffled, leaving the stored order untouched, then the first min(count, size) are read.
     * Example: 3 stored calls and count 5 return all 3 in random order. An unknown tool, or a
     * count of zero or less, throws IllegalArgumentException.
     */
    public List<ToolCallSample> sample(String toolName, int count) throws IOException {
        ToolFile toolFile = toolFiles.get(toolName);
        if (toolFile == null) {
            throw new IllegalArgumentException("Unknown observed tool: " + toolName);
        }

        if (count <= 0) {
            throw new IllegalArgumentException("Sample size must be greater than zero");
        }

        List<Long> offsets = new ArrayList<>(toolFile.offsets);
        Collections.shuffle(offsets);

        List<ToolCallSample> result = new ArrayList<>();
        for (long offset : offsets.subList(0, Math.min(count, offsets.size()))) {
            result.add(readRecord(toolFile.path, offset, ToolCallSample.class));
        }

        return result;
    }

    /**
     * Lookup uses the id exactly as given, while addInteraction stores trimmed ids; anonymous
     * interactions have no trace and throw IllegalArgumentException.
     */
    public TraceRecord getTrace(String interactionId) throws IOException {
        Long offset = traceOffsetsByInteractionId.get(interactionId);
        if (offset == null) {
            throw new IllegalArgumentException("Unknown interaction ID: " + interactionId);
        }

        return readRecord(tracesFile, offset, TraceRecord.class);
    }

    @Override
    public void close() throws IOException {
        DKUFileUtils.deleteDirectory(directory.toFile());
    }

    private ToolFile newToolFile(String toolName) {
        ToolFile toolFile = new ToolFile();
        // Hashing the name gives a fixed-length hex file name whatever characters the tool name
        // holds.
        toolFile.path = directory.resolve("tool-" + DigestUtils.sha256Hex(toolName) + ".bin");
        return toolFile;
    }

    private static void addIfNotBlank(Set<String> values, String value) {
        if (StringUtils.isNotBlank(value)) {
            values.add(value);
        }
    }

    /**
     * Appends a 4-byte big-endian length followed by the UTF-8 JSON bytes, and returns the file
     * size before writing, which is the record's start. Example: appending 20 bytes of JSON to a
     * 100-byte file returns 100 and grows the file to 124.
     */
    private static long appendRecord(Path file, Object record) throws IOException {
        byte[] bytes = JSON.json(record).getBytes(StandardCharsets.UTF_8);
        long offset = Files.exists(file) ? Files.size(file) : 0;
        try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(
                file,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND)) ) {
            output.writeInt(bytes.length);
            output.write(bytes);
        }
        return offset;
    }

    /**
     * Reads one record written by appendRecord at offset. A negative length, or one longer than
     * the bytes left after the prefix, throws EOFException instead of allocating or reading past
     * the end. A file is opened per read, so no handle stays open between calls.
     */
    private static <T> T readRecord(Path file, long offset, Class<T> type) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
            input.seek(offset);
            int length = input.readInt();
            if (length < 0 || length > input.length() - input.getFilePointer()) {
                throw new EOFException("Invalid temporary trace-index record length");
            }

            byte[] bytes = new byte[length];
            input.readFully(bytes);
            return JSON.parse(new String(bytes, StandardCharsets.UTF_8), type);
        }
    }
}
