package com.daltetra.dip.formats.excel.sxssf;

import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.streaming.SXSSFWorkbook;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.streaming.SheetDataWriter;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;

/**
 * A streaming-specific version of XSSFWorkbook implementation which allows to write very large files without running out of memory.
 * When a shared strings table is used, sheets are written by a SheetDataWriterEx bounded by sharedStringsTableMaxSize.
 */
public class SXSSFWorkbookEx extends SXSSFWorkbook {
    private final long sharedStringsTableMaxSize;

    /**
     * sharedStringsTableMaxSize is kept for sheet data writers that createSheetDataWriter creates
     * later.
     */
    public SXSSFWorkbookEx(XSSFWorkbook workbook, int rowAccessWindowSize, boolean compressTmpFiles, boolean useSharedStringsTable, long sharedStringsTableMaxSize) {
        super(workbook, rowAccessWindowSize, compressTmpFiles, useSharedStringsTable);
        this.sharedStringsTableMaxSize = sharedStringsTableMaxSize;
    }

    @Override
    protected SheetDataWriter createSheetDataWriter() throws IOException {
        // Without a shared strings table the stock writer is used, so sharedStringsTableMaxSize
        // only has an effect when a shared strings table is enabled.
        if (_sharedStringSource == null) {
            return super.createSheetDataWriter();
        }
        return new SheetDataWriterEx(_sharedStringSource, sharedStringsTableMaxSize);
    }
}
