package com.daltetra.dip.formats.excel.xssfb;

import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import com.daltetra.dss.shadelibpoi.org.apache.poi.openxml4j.opc.OPCPackage;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBParseException;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBParser;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.eventusermodel.XSSFBReader;

import java.io.IOException;
import java.io.InputStream;

public class XSSFBWorkbookReader extends XSSFBReader {

    public final boolean use1904Dates;

    /**
     * Creates a new reader for the given package and reads
     * whether the workbook uses the 1904 date system.
     *
     * @param pkg The OOXML package to read
     */
    public XSSFBWorkbookReader(OPCPackage pkg)
            throws IOException, OpenXML4JException {
        super(pkg);
        // The workbook part is parsed fully in the handler's constructor, so use1904Dates is set
        // before any sheet is read.
        try (InputStream is = workbookPart.getInputStream()) {
            use1904Dates = new XSSFBWorkbookHandler(is).use1904Dates;
        }
    }

    /**
     * Returns an Iterator which will let you get at all the
     * different Sheets in turn.
     */
    public XSSFBReader.SheetIterator getSheetsIterator()
            throws IOException, InvalidFormatException {
        // If getSheetsData returned another iterator type, this cast would throw
        // ClassCastException.
        return (XSSFBReader.SheetIterator) super.getSheetsData();
    }

    private static class XSSFBWorkbookHandler extends XSSFBParser {

        private boolean use1904Dates;

        public XSSFBWorkbookHandler(InputStream is) throws IOException {
            super(is);
            parse();
        }

        @Override
        public void handleRecord(int id, byte[] data) throws XSSFBParseException {

            // Every other record is ignored. Without a BrtWbProp record, use1904Dates stays false.
            if (id == XSSFBWorkbookRecordType.BrtWbProp.getId()) {
                handleWorkbookProperties(data);
            }
        }

        /**
         * Expects at least one byte of data; an empty array throws ArrayIndexOutOfBoundsException.
         */
        private void handleWorkbookProperties(byte[] data) {
            // bit 0 of the flags: 1904 date system
            use1904Dates = (data[0] & 1) != 0;
        }
    }
}
