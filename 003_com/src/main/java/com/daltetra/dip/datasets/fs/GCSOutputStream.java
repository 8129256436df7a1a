package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.GenericUrl;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * This class implements the resumable upload protocol of the Google Cloud Storage.
 *
 * The OutputStream can be used to upload data of unknown size (see the fileSize
 * constructor parameter).
 */
public class GCSOutputStream extends OutputStream {

    public static final int DEFAULT_PART_SIZE = 4 * 1024 * 1024; // 4 MB

    private final static DKULogger logger = DKULogger.getLogger("dku.gcs.client.upload");

    private static final int MAX_ATTEMPTS = 10;

    // ceiling on the total amount of time for a single backoff: 32 seconds
    private static final int MAXIMUM_BACK_OFF_TIMEOUT = 32 * 1000;

    private final GCSclient.GCSBlobFile blobFile;

    /**
     * A value of 0 or less means the size is unknown; the total is then sent as "*" until the last
     * chunk.
     */
    private final long fileSize;

    private final int partSize;

    private final boolean waitBetweenRetries;

    private final byte[] buffer;

    /* Offset into the object indicating where the next byte of data
     * sent to GCS will be placed. */
    private long gcsUploadIndex;

    /* Number of bytes held in the buffer. When this reaches
     * partSize bytes it will be flushed to GCS. */
    private int bufferCount;

    private String resumableSessionUri;

    private boolean initialized;

    private boolean closed;

    /**
     * Construct a GCS output stream to upload a file of the given size.
     */
    public GCSOutputStream(GCSclient.GCSBlobFile blobFile, long fileSize) {
        this(blobFile, fileSize, DEFAULT_PART_SIZE, true);
    }

    /**
     * Construct a GCS output stream to upload a file that will be divided into
     * partSize parts
     * @param partSize number of bytes that should be sent in each partial upload
     */
    public GCSOutputStream(GCSclient.GCSBlobFile blobFile, long fileSize, int partSize) {
        this(blobFile, fileSize, partSize, true);
    }

    /**
     * Construct a GCS output stream to upload a file of the given size.
     */
    public GCSOutputStream(GCSclient.GCSBlobFile blobFile, long fileSize, int partSize, boolean waitBetweenRetries) {
        // GCS accepts non-final resumable chunks only in multiples of 256 KiB. Every full buffer
        // is sent as such a chunk.
        Preconditions.checkArgument(partSize > 0 && partSize % (256 * 1024) == 0, "partSize must be a multiple of 256 KB");
        this.blobFile = Preconditions.checkNotNull(blobFile, "blobFile cannot be null");
        this.fileSize = fileSize;
        this.partSize = partSize;
        this.waitBetweenRetries = waitBetweenRetries;
        buffer = new byte[partSize];
    }

    @Override
    public synchronized void write(int b) throws IOException {
        initialize();
        buffer[bufferCount++] = (byte) b;
        if (bufferCount >= partSize)
            flushToGCS(false);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        initialize();
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0) ||
                ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }

        int bytesToWrite = len;
        int currentOffset = off;
        while (bytesToWrite > 0) {
            // Copies at most the space left in the buffer, so each full buffer is sent before more
            // bytes are copied in.
            int bytesCopied = Math.min(bytesToWrite, partSize - bufferCount);
            System.arraycopy(b, currentOffset, buffer, bufferCount, bytesCopied);
            bufferCount += bytesCopied;
            if (bufferCount >= partSize)
                flushToGCS(false);

            bytesToWrite -= bytesCopied;
            currentOffset += bytesCopied;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            // Initializing here means a stream closed without any write still creates an (empty)
            // object.
            initialize();
            flushToGCS(true);
            closed = true;
        }
    }

    private void initialize() throws IOException {
        if (closed)
            throw new IOException("Cannot write into an GCSOutputStream that has been closed.");

        if (!initialized) {
            sendInitiationRequest();
            initialized = true;
        }
    }

    private void sendInitiationRequest() throws IOException {
        final String body = "{'name': '" + blobFile.name + "'}";
        Map<String,Object> headers = new HashMap<>();
        headers.put("Content-Length", Collections.singletonList((long) body.length()));
        headers.put("Accept-Encoding", Collections.singletonList("gzip"));

        Map<String, String> queryParameter = new HashMap<>();
        queryParameter.put("bucket", blobFile.bucket);
        queryParameter.put("uploadType", "resumable");
        queryParameter.put("name", blobFile.name);
        GCSclient.InitUploadResponse response = blobFile.getClient().initUpload(body, queryParameter, headers);
        // Only 200 is accepted. Without a session URI no chunk can be sent.
        if (response.statusCode != 200) {
            throw new IOException(String.format("Fail to initialize upload to '%s', response code = %d", blobFile.name, response.statusCode));
        }
        this.resumableSessionUri = response.resumableSessionUri;
    }

    private void flushToGCS(boolean isLast) throws IOException {
        try {
            // Empty buffers are skipped, except on close when nothing was ever sent or the size is
            // unknown. That request finalizes the object so the upload still completes.
            if (bufferCount > 0 || (isLast && (gcsUploadIndex == 0 || fileSize <= 0))) {
                uploadToGcs(isLast);
                // The buffer is cleared only after the chunk is accepted, so retries resend the
                // same bytes.
                bufferCount = 0;
            }
        } catch (IOException ioe) {
            // Any failure abandons the whole session and marks the stream closed. Later writes
            // then throw instead of resuming.
            cancelGCSUpload();
            throw ioe;
        } catch (Exception e) {
            cancelGCSUpload();
            throw new IOException(String.format("An unexpected error occurred while uploading [bucket=%s, path=%s] to GCS.", blobFile.bucket, blobFile.name), e);
        }
    }

    private void uploadToGcs(boolean isLastChunk) throws IOException {
        long rangeBegin = gcsUploadIndex;
        long rangeEnd = rangeBegin + bufferCount - 1;

        if (!isLastChunk) {
            // With a known size, the chunk that reaches fileSize is finalized as the last one even
            // before close(). It is then expected to get a 200/201 rather than a 308.
            if (fileSize > 0 && (rangeBegin + bufferCount >= fileSize)) {
                isLastChunk = true;
            }
        }

        String contentRange = getContentRange(rangeBegin, rangeEnd, isLastChunk);
        Map<String, Object> uploadHeaders = buildUploadHeaders(bufferCount, contentRange);
        int retryCount = 0;
        boolean chunkUploaded = false;
        logger.infoV("Uploading chunk %s into [bucket=%s, name=%s] with content-length=%d, content-range=%s", contentRange, blobFile.bucket, blobFile.name, bufferCount, contentRange);

        GCSclient.UploadChunkResponse response = blobFile.getClient().uploadChunk(new GenericUrl(resumableSessionUri), buffer, 0, bufferCount, uploadHeaders);
        while (retryCount <= MAX_ATTEMPTS && !chunkUploaded) {
            switch (response.statusCode) {
            case 200:
            case 201:
                if (isLastChunk) {
                    chunkUploaded = true;
                    gcsUploadIndex = rangeEnd + 1;
                    logger.infoV("Upload successful for [bucket=%s, name=%s]", blobFile.bucket, blobFile.name);
                } else {
                    // 200/201 means GCS finalized the object, so any later chunk would be lost.
                    throw new IOException("Upload is not complete. Received 200/201 response for a chunk that is not the last one.");
                }
                break;
            case 308: { // Resume Incomplete
                // A 308 confirms the bytes received so far. The chunk counts as accepted only when
                // the confirmed range ends exactly at rangeEnd; anything shorter resends the whole
                // buffer.
                if (response.range == null || response.range.getMaximum() != rangeEnd) {
                    // The chunk was not fully received. Resend the whole chunk
                    retryCount++;
                    if (retryCount > MAX_ATTEMPTS) break;
                    logger.infoV("Retry last chunk upload: received only partial range: %s but was expecting [%d..%d]", response.range, rangeBegin, rangeEnd);
                    waitBeforeNextAttempt(retryCount, rangeBegin, rangeEnd);
                    response = blobFile.getClient().uploadChunk(new GenericUrl(resumableSessionUri), buffer, 0, bufferCount, uploadHeaders);
                } else if (isLastChunk) {
                    throw new IOException("Upload is not complete. Received 308 Resume Incomplete response for last chunk.");
                } else {
                    chunkUploaded = true;
                    gcsUploadIndex = rangeEnd + 1;
                    retryCount = 0;
                }
                break;
            }
            case 500:
            case 502:
            case 503:
            case 504:
                retryCount++;
                if (retryCount > MAX_ATTEMPTS) break;
                logger.infoV("Received %d response when uploading chunk. Resuming upload", response.statusCode);
                response = blobFile.getClient().resumeUpload(new GenericUrl(resumableSessionUri), buildUploadHeaders(0, "*/*"));
                break;
            default:
                throw new IOException(String.format("Unexpected status code %d - %s received while uploading into bucket=%s, name=%s", response.statusCode, response.statusMessage, blobFile.bucket, blobFile.name));
            }
            // This has no effect while retryCount is 0, so a successful chunk returns without
            // sleeping.
            waitBeforeNextAttempt(retryCount, rangeBegin, rangeEnd);
        }

        // Going past MAX_ATTEMPTS means the loop ended without the chunk being confirmed.
        if (retryCount > MAX_ATTEMPTS) {
            throw new IOException(String.format("Unable to upload chunk [%d..%d] after %d retries", rangeBegin, rangeEnd, MAX_ATTEMPTS));
        }
    }

    private void waitBeforeNextAttempt(int retryCount, long rangeBegin, long rangeEnd) throws IOException {
        if (waitBetweenRetries && retryCount > 0 && retryCount < MAX_ATTEMPTS) {
            try {
                long timeOut = exponentialBackOffTimeOut(retryCount);
                logger.infoV("Waiting for %d ms before retrying", timeOut);
                Thread.sleep(timeOut); // Exponential backoff
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers further up can still see it.
                Thread.currentThread().interrupt();
                throw new IOException(String.format("Unable to upload chunk [%d..%d] after %d retries. Interrupted while waiting before trying again.", rangeBegin, rangeEnd, retryCount));
            }
        }
    }


    private Map<String, Object> buildUploadHeaders(int contentLength, String contentRange) {
        Map<String, Object> result = new HashMap<>();
        if (fileSize > 0) {
            // This is sent only when the size is known. An unknown size is left out rather than
            // sent as 0 or a negative value.
            result.put("X-Upload-Content-Length", fileSize);
        }
        result.put("X-Upload-Content-Type", "application/octet-stream");
        result.put("Content-Type", ImmutableList.of("application/octet-stream"));
        result.put("Content-Length", ImmutableList.of(String.valueOf(contentLength)));
        if (contentRange != null) {
            result.put("Content-Range", ImmutableList.of("bytes " + contentRange));
        }
        return result;
    }

    /*
     * If the file size is known, the returned range is of the form "rangeBegin-rangeEnd/totalLength".
     * Otherwise the total length is "*" until the last chunk, where it is computed from the bytes sent.
     */
    private String getContentRange(long rangeBegin, long rangeEnd, boolean isLast) {
        String contentRange = null;

        if (fileSize > 0) {
            // On an empty final chunk, rangeEnd is rangeBegin - 1, which is -1 for an empty
            // object. It is clamped so the header never holds a negative number.
            contentRange = String.format("%d-%d/%d", rangeBegin, Math.max(0, rangeEnd), fileSize);
        } else {
            // With an unknown size and an empty final chunk, the range is "*/total" once bytes were
            // sent; for an empty object this stays null and no Content-Range header is sent.
            if (isLast) {
                if (bufferCount > 0)
                    contentRange = String.format("%d-%d/%d", rangeBegin, Math.max(0, rangeEnd), rangeBegin + bufferCount);
                else if (rangeBegin > 0)
                    contentRange = String.format("*/%d", rangeBegin);
            } else {
                contentRange = String.format("%d-%d/*", rangeBegin, Math.max(0, rangeEnd));
            }
        }
        return contentRange;
    }

    private void cancelGCSUpload() {
        logger.info(String.format("Cancelling upload [bucket=%s, path=%s]", blobFile.bucket, blobFile.name));

        try {
            HttpResponse response = blobFile.getClient().cancelUpload(new GenericUrl(resumableSessionUri));
            if (response != null && !response.isSuccessStatusCode()) {
                logger.debug(String.format("Unable to cancel upload. Details: %s", response.parseAsString()));
            }
        } catch (Exception e) {
            logger.debug("Unable to cancel upload", e);
        }
        // Set even when the cancel request fails, so close() will not try to flush again.
        closed = true;
    }

    private static long exponentialBackOffTimeOut(int retryCount) {
        final Random rand = new Random();
        int randomSeconds = rand.nextInt(1000);
        // The delay is in milliseconds: 2 << n is 2^(n+1), so retry 1 gives 250*4 = 1000 ms, retry
        // 2 gives 2000, retry 5 gives 16000, and retry 6 reaches the 32000 ms cap even before the
        // random 0..999 ms is added.
        int seconds = retryCount <= 0 ? 0 : (250 * (2 << Math.min(MAX_ATTEMPTS, retryCount)));
        logger.infoV("n=%d => seconds=%d, random=%d", retryCount, seconds, randomSeconds);
       return Math.min(seconds + randomSeconds, MAXIMUM_BACK_OFF_TIMEOUT);
    }
}
