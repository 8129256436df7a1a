/*
 * Contract for a templating backend: asynchronous rendering and variable extraction, access to a
 * kernel log, and close inherited from Closeable.
 */
package com.daltetra.dip.documenttemplating;

import com.daltetra.dip.utils.SmartLogTail;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;

public interface DocumentTemplatingServerAPI extends Closeable {
    CompletableFuture<DocumentTemplatingOutput> renderAsync(DocumentTemplatingInput renderInput);

    CompletableFuture<DocumentTemplatingVariableExtractionOutput> extractTemplateVariablesAsync(DocumentTemplatingVariableExtractionInput extractionInput);

    SmartLogTail getKernelLog();
}
