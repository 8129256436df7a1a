/*
 * Streams a dataframe out of a binary header followed by CSV text. The header is read by
 * initializeImpl, which must run before streamImpl because it creates the CSV parser that
 * streamImpl reads from. The header holds a column count, a name and type string per column, and
 * an int recorded as the input size. streamImpl then turns each CSV record into a row keyed by the
 * columns built from those names and passes it to the Sampler. close releases the shared stream.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.server.services.ITaggingService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class JupyterExportStream extends AbstractSampledExport {

	private Schema schema;
	private DataInputStream is;
	/**
	 * Stays -1 until initializeImpl reads the header.
	 */
	private int inputSize = -1;
	private ExportInput.InputDescription description = new ExportInput.InputDescription();
	private RFC4180CSVParser csvParser;
	private ArrayList<Column> columns = new ArrayList<>();
	private ArrayList<String> cellBuffer = new ArrayList<String>();

	public JupyterExportStream(InputStream is) {
		this.is = new DataInputStream(is);
		description.name = "Pandas dataframe";
		description.description = "";
	}

	/**
	 * Strings are length-prefixed: a big-endian int byte count, then that many UTF-8 bytes, read
	 * in full or failing at end of stream.
	 */
	private String readString() throws IOException {
		int len = readInt();
		byte[] b = new byte[len];
		is.readFully(b);
		String s = new String(b, "utf8");
		return s;
	}
	
	private int readInt() throws IOException {
		return is.readInt();
	}
	
	@Override
	public Schema getSchema() throws Exception {
		return schema;
	}

	@Override
	public void close() {
		// Clearing the field makes a second close a no-op.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				logger.error("Unable to close input stream", e);
			}
			is = null;
		}
	}
	

	private static final Logger logger = Logger.getLogger(JupyterExportStream.class);
	@Override
	protected void streamImpl(Sampler output) throws Exception {
		description.status = "Streaming dataframe from Jupyter...";
		while (csvParser.next(cellBuffer)) {
			// A record whose cell count differs from the header's column count aborts the whole
			// stream rather than padding or truncating.
			if (cellBuffer.size() != columns.size()) {
				throw new Exception("Invalid CSV schema");
			}
			Row row = new StreamRow();
			for (int i = 0; i < columns.size(); i++) {
				row.put(columns.get(i), cellBuffer.get(i));
			}
			output.emitRow(row);
		}
		// Called once after the parser runs out of records, so the sampler can finish even if no
		// row matched.
		output.lastRowEmitted();
	}
	@Override
	public long getInputSize() {
		return inputSize;
	}

	@Override
	public ExportInput.InputDescription describe() {
		return description;
	}

	@Override
	public FuturePayload.FuturePayloadTarget getSource() {
		return new FuturePayload.FuturePayloadTarget("pandas", ITaggingService.TaggableType.JUPYTER_NOTEBOOK.name());
	}

	@Override
	protected void initializeImpl(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf)
			throws Exception {
		description.status = "Initializing...";
		int nbCol = readInt();
		schema = new Schema();
		for (int i = 0; i < nbCol; i++) {
			String name = readString();
			String type = readString();
			// Columns keep header order, and streamImpl relies on that order to pair the i-th cell
			// with the i-th column.
			schema.addColumn(name, Type.forName(type));
			columns.add(cf.column(name));
		}
		inputSize = readInt();

		// The parser continues on the same stream right after the header bytes, so the header must
		// be fully consumed first.
		csvParser = new RFC4180CSVParser(new InputStreamLineReader(is, "utf8"), ',');
	}
}
