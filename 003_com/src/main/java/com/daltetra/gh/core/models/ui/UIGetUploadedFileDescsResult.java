/*
 * Splits a list of uploaded-file lookups into found descriptors and errors for the UI. build makes
 * two passes over the Either list. Right values become uploadedFileDescs, and Left failures become
 * UploadedFileDescAPIError entries keyed by uploaded file id. Each list keeps the input order of
 * its kind. The private constructor copies both into mutable lists and turns null into empty.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.common.server.APIError;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UIGetUploadedFileDescsResult {

    public final List<UploadedFileDesc> uploadedFileDescs;
    public final List<UploadedFileDescAPIError> errors;

    /**
     * The parameter named uiArtifacts holds UploadedFileDesc values and fills uploadedFileDescs.
     */
    private UIGetUploadedFileDescsResult(final @Nullable List<UploadedFileDesc> uiArtifacts,
                                         final @Nullable List<UploadedFileDescAPIError> errors) {
        this.uploadedFileDescs = uiArtifacts != null ? new ArrayList<>(uiArtifacts) : new ArrayList<>();
        this.errors = errors != null ? new ArrayList<>(errors) : new ArrayList<>();
    }

    public static UIGetUploadedFileDescsResult build(final List<Either<UploadedFileDescException, UploadedFileDesc>> uploadedFileDescOrExceptions) {
        // Example: for [R1, L1, L2], uploadedFileDescs is [R1] and errors holds entries from L1
        // then L2. Empty input yields two empty lists.
        final List<UploadedFileDesc> uiArtifacts = uploadedFileDescOrExceptions.stream()
                                                                               .filter(Either::isRight)
                                                                               .map(Either::getRight)
                                                                               .toList();
        final List<UploadedFileDescAPIError> errors = uploadedFileDescOrExceptions.stream()
                                                                                  .filter(Either::isLeft)
                                                                                  .map(item -> UploadedFileDescAPIError.build(item.getLeft()))
                                                                                  .toList();
        return new UIGetUploadedFileDescsResult(uiArtifacts, errors);
    }

    public static class UploadedFileDescAPIError {

        public final String uploadedFileId;
        public final APIError error;

        /**
         * The exception is wrapped into an APIError, with the uploaded file id stored beside it to
         * identify which file failed.
         */
        private UploadedFileDescAPIError(final String uploadedFileId, final Exception exception) {
            this.uploadedFileId = uploadedFileId;
            this.error = new APIError(exception, false);
        }

        public static UploadedFileDescAPIError build(final UploadedFileDescException uploadedFileDescException) {
            return new UploadedFileDescAPIError(uploadedFileDescException.uploadedFileId, uploadedFileDescException.exception);
        }
    }
}
