/*
 * Writes JSON rows to one BigQuery table through pending Storage Write API streams. The expected
 * order of calls is createJSONArrayWorker, append batches at explicit offsets, finalizeStream,
 * commit, then close. A single BigQueryWriteClient and table name are shared by the writer and all
 * of its workers. Not-found failures at each step are turned into WriteStreamNotFoundException and
 * other failures into IOException. validateFieldNames is a separate static check of column names.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.rpc.NotFoundException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.BatchCommitWriteStreamsRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.BatchCommitWriteStreamsResponse;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.BigQueryWriteClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.CreateWriteStreamRequest;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.Exceptions;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.JsonStreamWriter;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.TableName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.WriteStream;
import com.daltetra.dss.shadelibgcp.com.google.protobuf.Descriptors;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

/**
 * Writes rows to a BigQuery table through the Storage Write API. Each worker appends to its own
 * pending write stream; rows become visible only when the finalized streams are committed
 * together. A stream or table that the API does not find yet gives a WriteStreamNotFoundException,
 * on which RetryingWriter starts over.
 */
public class BasicWriter implements Writer<BasicWriter.JSONArrayWorker> {
    private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery.client.native");

    /** Longest column name that BigQuery accepts. */
    private static final int MAX_FIELD_NAME_LENGTH = 300;
    /** Column name prefixes that BigQuery reserves. */
    private static final String[] RESERVED_FIELD_NAME_PREFIXES = {"_TABLE_", "_FILE_", "_PARTITION", "_ROW_TIMESTAMP", "__ROOT__", "_COLIDENTIFIER"};

    /**
     * Shared by every worker: the inner class uses it to finalize its own stream, and the writer
     * uses it for the batch commit.
     */
    private final BigQueryWriteClient client;
    private final TableName tableName;

    BasicWriter(BigQueryWriteClient client, TableName tableName) {
        this.client = client;
        this.tableName = tableName;
    }

    /**
     * Fails on a name that BigQuery would refuse as a column name: blank, too long, with a
     * reserved prefix, or equal to another one without regard to case.
     */
    public static void validateFieldNames(List<String> fieldNames) {
        // Names are stored uppercased, so "Id" and "ID" count as duplicates; Locale.ROOT keeps the
        // result independent of the default locale.
        Set<String> seen = new HashSet<>();
        for (String name : fieldNames) {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Column name cannot be empty");
            }
            // The length is counted in UTF-16 chars, as String.length returns.
            if (name.length() > MAX_FIELD_NAME_LENGTH) {
                throw new IllegalArgumentException("Column name is longer than " + MAX_FIELD_NAME_LENGTH + " characters: " + name);
            }
            String upper = name.toUpperCase(Locale.ROOT);
            // The uppercased name is tested, so "_table_x" is refused as well as "_TABLE_X".
            for (String prefix : RESERVED_FIELD_NAME_PREFIXES) {
                if (upper.startsWith(prefix)) {
                    throw new IllegalArgumentException("Column name " + name + " uses the reserved prefix " + prefix);
                }
            }
            if (!seen.add(upper)) {
                throw new IllegalArgumentException("Duplicate column name (case-insensitive): " + name);
            }
        }
    }

    /**
     * A gax NotFoundException comes from the RPC calls, and StreamNotFound from the stream writer
     * library; both count as not found.
     */
    private static boolean isNotFound(Throwable t) {
        return t instanceof NotFoundException || t instanceof Exceptions.StreamNotFound;
    }

    @Override
    public JSONArrayWorker createJSONArrayWorker() throws IOException {
        WriteStream writeStream;
        try {
            // A PENDING stream keeps its rows invisible until a batch commit; its parent is the
            // table path.
            writeStream = client.createWriteStream(CreateWriteStreamRequest.newBuilder()
                    .setParent(tableName.toString())
                    .setWriteStream(WriteStream.newBuilder().setType(WriteStream.Type.PENDING).build())
                    .build());
        } catch (NotFoundException e) {
            // Only a not-found failure is translated here; other runtime failures from the call
            // propagate unchanged.
            throw new WriteStreamNotFoundException(e);
        }
        try {
            // The writer is built from the table schema returned with the new stream, so appended
            // JSON rows are converted against that schema.
            JsonStreamWriter streamWriter = JsonStreamWriter.newBuilder(writeStream.getName(), writeStream.getTableSchema(), client).build();
            logger.debug("Created pending write stream " + writeStream.getName());
            return new JSONArrayWorker(writeStream.getName(), streamWriter);
        } catch (Descriptors.DescriptorValidationException e) {
            throw new IOException("Unable to write to " + tableName + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an IOException
            // subtype.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while opening write stream " + writeStream.getName());
        }
    }

    /**
     * Non-static so that finalizeStream can reach the outer client, and commit reads streamName
     * directly.
     */
    public class JSONArrayWorker implements Writer.JSONArrayWorker {
        private final String streamName;
        private final JsonStreamWriter streamWriter;

        private JSONArrayWorker(String streamName, JsonStreamWriter streamWriter) {
            this.streamName = streamName;
            this.streamWriter = streamWriter;
        }

        /**
         * Waits until BigQuery has acknowledged the rows. The offset is the index in the stream of
         * the first of these rows.
         */
        @Override
        public void append(JSONArray records, long offset) throws IOException {
            try {
                // The shaded writer takes its own relocated copy of the JSON classes
                streamWriter.append(new com.daltetra.dss.shadelibgcp.org.json.JSONArray(records.toString()), offset).get();
            } catch (ExecutionException e) {
                // Unwraps the future's failure, falling back to the ExecutionException itself when
                // it has no cause.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (isNotFound(cause)) {
                    throw new WriteStreamNotFoundException(cause);
                }
                throw new IOException("Unable to append rows to " + streamName + ": " + cause.getMessage(), cause);
            } catch (Descriptors.DescriptorValidationException e) {
                throw new IOException("Unable to append rows to " + streamName + ": " + e.getMessage(), e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while appending rows to " + streamName);
            } catch (RuntimeException e) {
                if (isNotFound(e)) {
                    throw new WriteStreamNotFoundException(e);
                }
                throw e;
            }
        }

        @Override
        public void finalizeStream() throws IOException {
            try {
                // Once finalized, the stream takes no more appends and can be committed.
                client.finalizeWriteStream(streamName);
            } catch (NotFoundException e) {
                throw new WriteStreamNotFoundException(e);
            }
        }

        @Override
        public void close() {
            streamWriter.close();
        }
    }

    @Override
    public void commit(JSONArrayWorker worker) throws IOException {
        // A single worker is committed through the batch path.
        commit(Collections.singletonList(worker));
    }

    /**
     * Commits the finalized streams of all workers at once, so their rows appear together or not
     * at all.
     */
    @Override
    public void commit(Iterable<JSONArrayWorker> workers) throws IOException {
        // Only stream names are sent, so every worker passed in should already be finalized.
        List<String> streamNames = new ArrayList<>();
        for (JSONArrayWorker worker : workers) {
            streamNames.add(worker.streamName);
        }
        BatchCommitWriteStreamsResponse response = client.batchCommitWriteStreams(BatchCommitWriteStreamsRequest.newBuilder()
                .setParent(tableName.toString())
                .addAllWriteStreams(streamNames)
                .build());
        // A response without a commit time means nothing was committed; the per-stream errors go
        // into the message.
        if (!response.hasCommitTime()) {
            throw new IOException("Unable to commit write streams to " + tableName + ": " + response.getStreamErrorsList());
        }
        logger.info("Committed " + streamNames.size() + " write stream(s) to " + tableName);
    }
}
