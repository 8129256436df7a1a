/*
 * Concatenates PDF files into one destination file with PDFBox, in the order the sources are
 * listed. It stamps the result with fixed author and creator names and with the current time as
 * both creation and modification date.
 */
package com.daltetra.dip.graphicsexport.execution;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.util.AutoDelete;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

public class PdfMerger {
    
    public static class PdfSource {
        public final File file;
        public final String bgColor;
        public PdfSource(File file, String bgColor) {
            this.file = file;
            this.bgColor = bgColor;
        }
    }

    public void merge(List<PdfSource> sources, File destinationFile) throws IOException {
        Preconditions.checkNotNull(sources, "sources cannot be null");
        // An empty list fails here with IllegalArgumentException before any file is touched.
        Preconditions.checkArgument(!sources.isEmpty(), "sources cannot be empty");
        Preconditions.checkNotNull(destinationFile, "destinationFile cannot be null");
        
        PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();

        pdfMergerUtility.setDestinationFileName(destinationFile.toString());

        PDDocumentInformation pdfInfo = new PDDocumentInformation();
        pdfInfo.setAuthor("Daltetra DSS");
        pdfInfo.setCreator("Daltetra DSS");

        pdfInfo.setCreationDate(Calendar.getInstance());
        pdfInfo.setModificationDate(Calendar.getInstance());

        pdfMergerUtility.setDestinationDocumentInformation(pdfInfo);

        for (PdfSource source : sources) {
            // Sources are appended in list order, which becomes the page order of the merged
            // result.
            pdfMergerUtility.addSource(source.file);
        }
        try (AutoDelete tempDir = DSSTempUtils.getTempFolder("pdfmerger")) {
            // setupTempFileOnly buffers merge data in temp files rather than in memory; the temp
            // folder is removed when the try block ends.
            pdfMergerUtility.mergeDocuments(MemoryUsageSetting.setupTempFileOnly().setTempDir(tempDir).streamCache);
        }
    }
}
