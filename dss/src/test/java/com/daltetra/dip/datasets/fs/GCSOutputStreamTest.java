package com.daltetra.dip.datasets.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dss.shadelibgcp.com.google.api.client.http.GenericUrl;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.Test;

/**
 * A resumable upload of unknown size (as the GCS provider writes) must end with a request that
 * finalizes the object, also when the bytes written end exactly on a part boundary.
 */
class GCSOutputStreamTest {
    /**
     * Answers as the storage service does: a chunk of a not yet finished upload gets 308 with the
     * bytes received so far, the finalizing one gets 200. The Content-Range of each chunk is kept.
     */
    static class RecordingClient extends GCSclient {
        final List<Object> ranges = new ArrayList<>();

        @Override
        protected InitUploadResponse initUpload(String body, Map<String, String> queryParams, Map<String, Object> headers) {
            return new InitUploadResponse(200, "http://127.0.0.1/upload-session");
        }

        @Override
        protected UploadChunkResponse uploadChunk(GenericUrl url, byte[] data, int offset, int length, Map<String, Object> headers) {
            String range = ((List<?>) headers.get("Content-Range")).get(0).toString();
            ranges.add(range);
            if (range.endsWith("/*")) {
                long end = Long.parseLong(range.substring(range.indexOf('-') + 1, range.indexOf('/')));
                return new UploadChunkResponse(308, "Resume Incomplete", Range.between(0L, end));
            }
            return new UploadChunkResponse(200, "OK", null);
        }
    }

    @Test
    void closeFinalizesAnUploadOfUnknownSizeEndingOnAPartBoundary() throws IOException {
        RecordingClient client = new RecordingClient();
        GCSclient.GCSBlobFile blob = new GCSclient.GCSBlobFile();
        blob.bucket = "bucket";
        blob.name = "out/data.csv";
        blob.setClient(client);
        int partSize = 256 * 1024;

        try (GCSOutputStream out = new GCSOutputStream(blob, 0L, partSize, false)) {
            out.write(new byte[partSize]);
        }

        assertEquals(List.of("bytes 0-262143/*", "bytes */262144"), client.ranges);
    }
}
