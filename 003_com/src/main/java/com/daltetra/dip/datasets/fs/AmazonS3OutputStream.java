/*
 * Streams bytes to a single Amazon S3 object with a multipart upload. The constructor starts the
 * upload and keeps its id. Writes fill an in-memory buffer, and each time the buffer reaches
 * partSize it is sent as the next numbered part. close sends any remainder and completes the
 * upload with the collected part tags. Any failure in flushToS3 aborts the upload and is rethrown
 * as an IOException. Writes and close are synchronized, and writing after close throws.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.sync.RequestBody;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.CompletedPart;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.UploadPartRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.UploadPartResponse;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AmazonS3OutputStream extends OutputStream {

    /**
     * 5 MiB, which is 5,242,880 bytes; S3 requires every part except the last to be at least this
     * size, and the constructor rejects smaller part sizes.
     */
    public static final int MINIMAL_PART_SIZE = 5 * 1024 * 1024;

	private final S3Client s3;
    private final String bucket;
    private final String path;
    private final int partSize;
    /**
     * Holds bytes not yet uploaded and never holds more than partSize bytes; it is replaced by a
     * fresh buffer after each part is sent.
     */
    private ByteArrayInputOutputStream buffer = new ByteArrayInputOutputStream();
    private final List<CompletedPart> completedParts = new ArrayList<CompletedPart>();
    private final String uploadId;
    private boolean closed;

    public AmazonS3OutputStream(S3Client s3,
                                String bucket,
                                String path,
                                ServerSideEncryption sseAlgorithm,
                                String sseKeyId) {
        // Uses the minimum part size and no canned ACL.
        this(s3, bucket, path, MINIMAL_PART_SIZE, false, sseAlgorithm, sseKeyId);
    }

    public AmazonS3OutputStream(S3Client s3,
                                String bucket,
                                String path,
                                int partSize,
                                boolean addCannedACL,
                                ServerSideEncryption sseAlgorithm,
                                String sseKeyId) {
        Preconditions.checkArgument(partSize >= MINIMAL_PART_SIZE, "partSize must be greater or equal to 5 MB");
        this.bucket = bucket;
        this.path = path;
        this.s3 = s3;
        this.partSize = partSize;
        logger.info(String.format("Initiate multipart upload [bucket=%s, path=%s, encrypt=%s].",
                bucket,
                path,
                sseAlgorithm != null ? "yes" : "no"));
        // The upload is created on S3 during construction, so it exists even if nothing is ever
        // written.
        this.uploadId = s3.createMultipartUpload(
                buildCreateMultipartUploadRequest(bucket, path, addCannedACL, sseAlgorithm, sseKeyId)
        ).uploadId();
    }

    @Override
    public synchronized void write(int arg) throws IOException {
        if (this.closed) {
            throw new IOException("Cannot write into an AmazonS3OutputStream that has been closed.");
        }
        this.buffer.write(arg);
        if (this.buffer.size() >= this.partSize) {
            flushToS3(false);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (this.closed) {
            throw new IOException("Cannot write into an AmazonS3OutputStream that has been closed.");
        }
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int bytesToWrite = len;
        int currentOffset = off;
        while (bytesToWrite > 0) {
            // Copies only as much as fits in the current part, so every flushed part except the
            // last is exactly partSize bytes. For example, with partSize 5 MiB, an empty buffer
            // and a 12 MiB write, the loop sends two 5 MiB parts and leaves 2 MiB buffered.
            int bytesCopied = Math.min(bytesToWrite, this.partSize - this.buffer.size());
            buffer.write(b, currentOffset, bytesCopied);
            if (this.buffer.size() >= this.partSize) {
                flushToS3(false);
            }
            bytesToWrite -= bytesCopied;
            currentOffset += bytesCopied;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Only the first successful close uploads and completes; later calls do nothing. If
        // flushToS3 throws, closed stays false.
        if (!this.closed) {
            flushToS3(true);
            this.closed = true;
        }
    }

    private CreateMultipartUploadRequest buildCreateMultipartUploadRequest(
        String bucket,
        String path,
        boolean addCannedACL,
        ServerSideEncryption sseAlgorithm,
        String sseKeyId
    ) {
        CreateMultipartUploadRequest.Builder builder = CreateMultipartUploadRequest.builder().bucket(bucket).key(path);

        if (addCannedACL) {
            builder.acl(ObjectCannedACL.BUCKET_OWNER_FULL_CONTROL);
        }
        if(sseAlgorithm != null) {
            builder.serverSideEncryption(sseAlgorithm.toString());
            // The KMS key id is sent only with the aws:kms algorithm and only when it is
            // non-empty; otherwise it is dropped.
            if(StringUtils.isNotEmpty(sseKeyId) && sseAlgorithm == ServerSideEncryption.AWS_KMS) {
              builder.ssekmsKeyId(sseKeyId);
            }
        }

        return builder.build();
    }

    private void flushToS3(boolean isLast) throws IOException {
        try {
            int buffSize = buffer.size();
            // Empty buffers are skipped, except when closing a stream that has sent no parts.
            // Closing after no writes therefore still uploads one zero-length part, so the
            // complete call has at least one part.
            if (buffSize > 0 || (isLast && completedParts.isEmpty())) {
                UploadPartRequest partRequest = UploadPartRequest.builder().bucket(bucket).key(path)
                        .uploadId(uploadId)
                        .partNumber(1 + completedParts.size())
                        .contentLength((long) buffSize)
                        .build();
                logger.info(String.format("Upload part [bucket=%s, path=%s, partNumber=%d, contentLength=%d].",
                        partRequest.bucket(),
                        partRequest.key(),
                        partRequest.partNumber(),
                        partRequest.contentLength()));
                // The request body wraps the buffer's own array up to its count, without calling
                // toByteArray.
                UploadPartResponse uploadPartResponse = s3.uploadPart(partRequest, RequestBody.fromInputStream(this.buffer.asInputStream(), buffSize));
                CompletedPart part = CompletedPart.builder()
                    .partNumber(partRequest.partNumber())
                    .eTag(uploadPartResponse.eTag())
                    .build();
                this.completedParts.add(part);
                this.buffer = new ByteArrayInputOutputStream();
            }
            if (isLast) {
                logger.info(String.format("Complete multipart upload [bucket=%s, path=%s].", bucket, path));
                // S3 expects parts in ascending part-number order, which completedParts keeps by
                // appending.
                s3.completeMultipartUpload(
                    CompleteMultipartUploadRequest.builder()
                        .bucket(bucket)
                        .key(path)
                        .uploadId(uploadId)
                        .multipartUpload(
                            CompletedMultipartUpload.builder().parts(completedParts).build()
                        ).build()
                );
            }
        } catch (Exception e) {
            // Any exception from a part upload or from the complete call aborts the whole
            // multipart upload before it is rethrown wrapped in an IOException.
            logger.error(String.format("Abort multipart upload [bucket=%s, path=%s].", bucket, path), e);
            AbortMultipartUploadRequest abortMultipartUploadRequest = AbortMultipartUploadRequest.builder()
                .bucket(bucket)
                .key(path)
                .uploadId(uploadId)
                .build();
            s3.abortMultipartUpload(abortMultipartUploadRequest);
            throw new IOException(e);
        }
    }

    /**
     * Exposes ByteArrayOutputStream's protected buf and count so a buffered part can be read back
     * in place.
     */
    private static final class ByteArrayInputOutputStream extends ByteArrayOutputStream {
        ByteArrayInputStream asInputStream() {
            return new ByteArrayInputStream(buf, 0, count);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fs.s3.upload");
}
