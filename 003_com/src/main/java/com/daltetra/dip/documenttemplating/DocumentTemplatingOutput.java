package com.daltetra.dip.documenttemplating;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.docextraction.common.InputRefs;

/**
 * Result of one render. On the DOCX-to-PDF path, ok is true only once documentRef is set.
 */
public class DocumentTemplatingOutput {
    public boolean ok;

    public SerializedError error;

    /*
     * For INLINE destination: an InlineDocumentRef holding the content.
     * For FOLDER_REF destination: will contain managedFolderRef and filePath of written document
     */
    public InputRefs.DocumentRef documentRef;

}
