/*
 * Reads a SAS data file into rows by driving a SasReader with a local callback. Column callbacks
 * fill a column list indexed by SAS column position, and each row callback turns the cell objects
 * into typed values, emits the row and reports progress. The callback cannot throw checked
 * exceptions, so the first failure is stored on it and rethrown once read returns. META registers
 * the format under "sas", offers only the standard compression choices as options, and has no
 * output formatter.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.math.DoubleMath;

import java.io.InputStream;
import java.util.ArrayList;

import org.eobjects.sassy.SasColumnType;
import org.eobjects.sassy.SasReader;
import org.eobjects.sassy.SasReaderCallback;

public class SASFormatExtractor extends ArchiveCapableFormatExtractor  {
    public static class Config implements FormatParams {
    }

    public static final FormatMeta<SASFormatExtractor, SASFormatExtractor.Config> META = new FormatMeta<SASFormatExtractor, SASFormatExtractor.Config>() {
        @Override
        public String getType () {
            return "sas";
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return SASFormatExtractor.Config.class;
        }

        @Override
        public SASFormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
            return new SASFormatExtractor();
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
            // Writing SAS is not supported, so any request for a formatter throws.
            throw new NotImplementedException();
        }

        @Override
        public String getLabel() {
            return "SAS database";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_VARIABLE_COLUMNS;
        }

        public ParamDesc[] getParams() {
            return new ParamDesc[]{
                    FormatFactory.getStandardCompressionMethods()
            };
        }
    };

    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo isn, final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf, final ArchiveCapableObserver observer) throws Exception {
        InputStream is = isn.getInputStream();

        SasReader reader= new SasReader(is, "SAS File");

        // Column callbacks fill this list and row callbacks read it, so column metadata must
        // arrive before rows. add(index, ...) also needs indices to arrive in order from 0,
        // because an ArrayList throws on an index beyond its current size.
        final ArrayList<Column> columns = new ArrayList<>();

        // callback implementation to read data from the SasReader
        class SASReadData implements SasReaderCallback {
            /**
             * Holds the exception caught in row, since the callback method cannot throw it; the
             * caller reads it after read returns.
             */
            Exception e;
            /**
             * Counts the rows emitted so far. It feeds the limit check, the progress interval and
             * the final onEnd count.
             */
            int rowCount;

            @Override
            public void column(int index, String columnName, String columnLogicalName, SasColumnType sasColumnType,
                               int columnLength) {
                Column column = cf.column(columnName);
                columns.add(index, column);
            }

            @Override
            public boolean readData() {
                return true;
            }

            @Override
            public boolean row(int i, Object[] objects) {
                // The limit is checked against rows already emitted, before any work on the new
                // row. Returning false here leaves e unset, so the method still finishes with
                // onEnd and true.
                if (!observer.checkLimit(rowCount)) {
                    return false;
                }

                try {
                    final Row row = rf.row();
                    for (int j = 0; j < objects.length; j++) {
                        // Cells are matched to columns by position only, so cell j goes to the
                        // j-th reported column.
                        final Column column = columns.get(j);
                        Object o = objects[j];
                        if (o instanceof String) {
                            row.put(column, (String)o);
                        } else if (o instanceof Double) {
                            Double val = (Double) o;
                            // Whole-number doubles (such as 999.0) are stored as longs
                            if (val != null && DoubleMath.isMathematicalInteger(val)) {
                                // For example, 999.0 becomes the long 999, while 2.5 takes the
                                // branch below and stays a double.
                                row.put(column, val.longValue());
                            } else {
                                row.put(column, (double) o);
                            }
                        } else if (o instanceof Integer) {
                            // Smaller integer types keep their own width, so the row receives int,
                            // short or byte values rather than a widened number.
                            row.put(column, (int) o);
                        } else if (o instanceof Short) {
                            row.put(column, (short) o);
                        } else if (o instanceof Byte) {
                            row.put(column, (byte) o);
                        } else if (o == null) {
                            // A missing value leaves the cell empty
                            continue;
                        } else {
                            // Any other cell type makes this throw, which
                            // ends the read below.
                            throw new IllegalArgumentException("Invalid type " + o.getClass());
                        }
                    }
                    // Reached only when every cell has converted, so a row with an unsupported
                    // cell is never emitted in part.
                    out.emitRow(row);
                    rowCount ++;

                    // Progress fires at 500, 1000, 1500 and so on emitted rows.
                    if(rowCount % 500 == 0) {
                        observer.onInterval(rowCount);
                    }

                    return true;
                } catch (Exception e) {
                    this.e = e;
                    return false;
                }

            }
        }

        SASReadData rd = new SASReadData();
        reader.read(rd);

        // Rethrowing here skips onEnd, so a failed read reports no final count.
        if (rd.e != null) throw rd.e;

        // Also reached when the limit check returned false, and then it reports only the rows
        // emitted up to that point.
        observer.onEnd(rd.rowCount);
        return true;
    }
}
