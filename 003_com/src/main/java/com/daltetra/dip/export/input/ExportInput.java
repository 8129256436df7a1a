/*
 * Defines what an export source must provide. A caller initializes it with the job, the selection
 * and a column factory, can query its description, schema and size, streams its rows to a
 * ProcessorOutput, and then closes it. Every implementation shown ends stream with lastRowEmitted.
 * InputDescription is a plain holder with value equality over its four string fields.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.FuturePayload;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public interface ExportInput extends AutoCloseable {
    /**
     * The fields default to empty strings, and equals compares all four with the null-safe
     * StringUtils.equals.
     */
    public static class InputDescription {
        public String projectKey = "";
        public String name = "";
        public String description = "";
        public String status = "";

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof InputDescription) {
                InputDescription id = (InputDescription) obj;
                return StringUtils.equals(projectKey, id.projectKey)
                        && StringUtils.equals(name, id.name)
                        && StringUtils.equals(description, id.description)
                        && StringUtils.equals(status, id.status);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash is built from the same four fields as equals, so equal descriptions have
            // equal hash codes.
            return new HashCodeBuilder()
                    .append(projectKey)
                    .append(name)
                    .append(description)
                    .append(status)
                    .toHashCode();
        }
    }

    void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) throws Exception;

    /**
     * The implementations shown return -1 when they do not count rows ahead of time;
     * CachedQueryExporter returns its number of cached rows.
     */
    long getInputSize();

    InputDescription describe();

    Schema getSchema() throws Exception;

    void stream(ProcessorOutput output) throws Exception;

    FuturePayload.FuturePayloadTarget getSource();

    /**
     * Redeclared without throws Exception, so try-with-resources on an ExportInput needs no
     * checked-exception handling for close.
     */
    @Override
    void close();
}
