package org.eobjects.sassy;

/**
 * Stand-in for the SAS reader library's callback (not served by the registries of this build):
 * told of each column, asked whether to read the data, then given each row until it returns false.
 */
public interface SasReaderCallback {
    void column(int index, String columnName, String columnLogicalName, SasColumnType columnType, int columnLength);

    boolean readData();

    boolean row(int rowNumber, Object[] rowData);
}
