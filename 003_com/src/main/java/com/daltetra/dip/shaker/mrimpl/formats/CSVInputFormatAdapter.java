/*
 * Reads CSV text files as rows for a MapReduce job. Hadoop's TextInputFormat does the splitting
 * and line reading. Each record reader wraps that line reader and parses one line per call with a
 * parser chosen by the configured CSV style. It then normalises each cell by its schema column's
 * type, checks it against the storage type and emits a row together with the column and row
 * factories. For most styles the wrapper itself is the parser's line source and hands over the
 * current line just once.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.formats.csv.CSVDeserializer;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVParser;
import com.daltetra.dip.input.formats.csv.EscapingOnlyCSVParser;
import com.daltetra.dip.input.formats.csv.NoEscapeNoQuoteCSVParser;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.formats.csv.UNIXStyleCSVParser;
import com.daltetra.dip.input.stream.LineReader;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class CSVInputFormatAdapter extends FileInputFormat<Void, RowWithFactories> {
    private static final DKULogger logger = DKULogger.getLogger(CSVInputFormatAdapter.class);

    private final TextInputFormat inputFormat;
    private final CSVFormatConfig csvFormatParams;
    private final ColumnFactory columnFactory;
    private final RowFactory rowFactory;
    /**
     * There is one column handle per schema column, in schema order, so cell i of a parsed line
     * maps to schemaColumns.get(i) and columns.get(i).
     */
    private final List<Column> columns;
    private final WarningsContext warningsContext;
    private final List<SchemaColumn> schemaColumns;
    private final CSVDeserializer deserializer;
    /**
     * One verifier is shared by every record reader this format creates.
     */
    private StorageTypeVerifier storageTypeVerifier = new StorageTypeVerifier();
    
    public CSVInputFormatAdapter(ColumnFactory cf, RowFactory rf, DatasetConfig inputConf, WarningsContext warningsContext) {
        this.rowFactory = rf;
        this.columnFactory = cf;
        this.inputFormat = new TextInputFormat();
        this.warningsContext = Preconditions.checkNotNull(warningsContext);
        this.csvFormatParams = (CSVFormatConfig) inputConf.dataset.getFormatParams();
        this.schemaColumns = inputConf.dataset.getSchema().getColumns();
        this.deserializer = new CSVDeserializer(csvFormatParams, warningsContext, null/* fmt*/);
        this.columns = new ArrayList<Column>();
        for (SchemaColumn sc : schemaColumns) {
            columns.add(cf.column(sc.getName()));            
        }
    }

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException {
        // The splits are exactly those of TextInputFormat, so a file may be cut into several
        // splits, and each record is one text line.
        return inputFormat.getSplits(job);
    }

    @Override
    public RecordReader<Void, RowWithFactories> createRecordReader( 
            InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        // The text reader is not initialised here. initialize forwards to it later.
        RecordReader<LongWritable, Text> realRecordReader = inputFormat.createRecordReader(inputSplit, taskAttemptContext);
        return new InternalRecordReader(realRecordReader);
    }
    
    private class InternalRecordReader extends RecordReader<Void, RowWithFactories> implements LineReader {
        private final RecordReader<LongWritable, Text> realRecordReader;
        private final List<String> cellBuffer = new ArrayList<String>();
        private final CSVParser parser;
        private String currentLine;
        private boolean endReached;
        private RowWithFactories currentRow;
        
        public InternalRecordReader(RecordReader<LongWritable, Text> realRecordReader) {
            this.realRecordReader = realRecordReader;
            // The escape-only, Excel and no-quote parsers pull their input from this object
            // through readLine. UNIX gets a new parser per line in nextKeyValue, and any other
            // style fails at construction.
            switch (csvFormatParams.style) {
                case ESCAPE_ONLY_NO_QUOTE:
                    parser = new EscapingOnlyCSVParser(this, csvFormatParams.getSeparatorChar(), csvFormatParams.getEscapeChar());
                    break;
                case EXCEL:
                    parser = new RFC4180CSVParser(this, csvFormatParams.getSeparatorChar());
                    break;
                case NO_ESCAPE_NO_QUOTE:
                    parser = new NoEscapeNoQuoteCSVParser(this, csvFormatParams.getSeparatorChar());
                    break;
                case UNIX:
                    // Special case for UNIX which doesn't use a parser, done outside this switch
                    parser = null;
                    break;
                default:
                    throw new RuntimeException("Unsupported CSV style: " + csvFormatParams.style);
            }
        }
        
        @Override
        public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
            this.realRecordReader.initialize(inputSplit, taskAttemptContext);
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            // These are reset first so that, after the end, getCurrentValue returns null and
            // readLine has no stale line to hand out.
            currentLine = null;
            currentRow = null;
            
            // Once the end has been reached, the reader stays ended and does not touch the text
            // reader again.
            if (endReached) {
                return false;
            }
            
            cellBuffer.clear();
            
            if (realRecordReader.nextKeyValue()) {
                long currentOffset = realRecordReader.getCurrentKey().get();
                // The key is the line's byte offset in the file, and only the split starting at
                // byte 0 sees offset 0. So the header is skipped once per file, not once per
                // split. A file holding only a header yields no rows.
                if (currentOffset == 0 && csvFormatParams.parseHeaderRow) {
                    // Skip the header row
                    if (!realRecordReader.nextKeyValue()) {
                        endReached = true;
                        return false;
                    }
                }
                
                currentLine = realRecordReader.getCurrentValue().toString();
                // These are read again because the header skip above may have moved to the next
                // line.
                currentOffset = realRecordReader.getCurrentKey().get();            
                
                CSVParser currentParser = parser;
                // The UNIX parser reads from a StringReader over this one line only, so a quoted
                // field here cannot run across lines.
                if (csvFormatParams.style == CSVFormatConfig.CSVStyle.UNIX) {
                    // Create a new parser for the current line.
                    // TODO : avoid this.
                    currentParser = new UNIXStyleCSVParser(new StringReader(currentLine),
                            csvFormatParams.getSeparatorChar(),
                            csvFormatParams.getQuoteChar(),
                            csvFormatParams.getEscapeChar());
                }
                assert(currentParser != null): "The parser cannot be null";
                                
                // When the parser reports no record, it is treated as the end of input even if the
                // text reader still has lines.
                if (currentParser.next(cellBuffer)) {
                    sanityCheck(currentOffset, cellBuffer);
                    
                    Row row = rowFactory.row();
                    for (int i = 0; i < columns.size(); i++) {
                        SchemaColumn sc = schemaColumns.get(i);
                        // The loop runs over schema columns, so extra cells past the schema are
                        // ignored and a short line leaves its trailing columns unset. For example,
                        // with a 4-column schema, the line "a,b" fills columns 0 and 1, leaves 2
                        // and 3 absent, and sanityCheck warns that the line has 2 columns against
                        // 4.
                        if (cellBuffer.size() <= i) {
                            break;
                        }
                        String value = cellBuffer.get(i);
                        // Complex, date, boolean, float and double values go through the
                        // deserializer first. Other primitive types go straight to verification.
                        if (!sc.getType().isPrimitive()) {
                            value = deserializer.parseComplex(value, sc);
                        } else if (sc.getType() == Type.DATE) {
                            value = deserializer.parseDate(value, sc);
                        } else if (sc.getType() == Type.BOOLEAN) {
                            value = deserializer.parseBoolean(value, sc);
                        } else if (sc.getType() == Type.FLOAT || sc.getType() == Type.DOUBLE) {
                            value = deserializer.parseDouble(value, sc);
                        }

                        // verify may change the value, depending on the configured behavior when
                        // the data type does not match.
                        value = storageTypeVerifier.verify(value, sc, csvFormatParams.readDataTypeMismatchBehavior, warningsContext, null//fmt
                                );

                        if (i < cellBuffer.size()) {
                            row.put(columns.get(i), value);
                        }
                    }
                    // Each row gets a new wrapper, which carries the factories so that writers can
                    // reuse the reader's column factory.
                    currentRow = new RowWithFactories(columnFactory, rowFactory, row);
                    return true;
                } else {
                    endReached = true;
                    return false;
                }
            } else {
                endReached = true;
                return false;
            }
        }

        /**
         * This only adds warnings and never rejects a line. The column count check is skipped when
         * the schema has no columns. A cell over 500,000 characters is reported with at most its
         * first 500 characters.
         */
        private void sanityCheck(long offset, List<String> line) {
            if (columns.size() > 0 && line.size() != columns.size()) {
                warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_NBCOLS, "Line has an unexpected number of columns, line has " + line.size() + " columns, extractor has " + columns.size(), logger);
            }
            for (String cell: line) {
                if (cell.length() > 500 * 1000) {
                    warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_VERY_LONG, "Unusually large column (quoting issue ?) : >>>>>>" + cell.substring(0, Math.min(500 * 1000, 500)) + "<<<<<<", logger);
                }
            }
        }

        @Override
        public Void getCurrentKey() throws IOException, InterruptedException {
            // Keys carry no meaning here, and the byte offset is not exposed.
            return null;
        }

        @Override
        public RowWithFactories getCurrentValue() throws IOException, InterruptedException {
            return currentRow;
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            // Progress is the text reader's progress through the split.
            return this.realRecordReader.getProgress();
        }

        @Override
        public void close() throws IOException {
            realRecordReader.close();
        }

        @Override
        public String readLine() throws IOException {
            // Hands out the current line only once
            String s = currentLine;
            currentLine = null;
            return s;
        }        
    }
}
