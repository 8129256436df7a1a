/*
 * Writes pipeline rows to an output stream through a formatter. The first row triggers the header,
 * and each row is then formatted in turn. Completion writes the footer and closes the stream,
 * while cancelling hands the stream to the formatter's cancel step before closing it.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.utils.SingleCallAsserter;

import java.io.OutputStream;

import org.apache.log4j.Logger;

public class OutputStreamFormattingProcessorOutput  implements ProcessorOutput {
	private ColumnFactory cf;
	private OutputStream os;
	private OutputFormatter formatter;
	private boolean headerEmitted;
		
	public OutputStreamFormattingProcessorOutput(OutputStream os, OutputFormatter formatter, ColumnFactory cf) {
		this.os = os;
		this.formatter = formatter;
		this.cf = cf;
	}
	
	@Override
	public void emitRow(Row row) throws Exception {
		// The header is written lazily on the first row, so a run that emits no rows gets a footer
		// but never a header.
		if (!headerEmitted) {
			headerEmitted = true;
			formatter.header(cf, os);
		}
		
		formatter.format(row, cf, os);
	}
	
	private SingleCallAsserter lre = new SingleCallAsserter();
	
	@Override
	public void lastRowEmitted() throws Exception {
		lre.call("processor closed");
		
		formatter.footer(cf, os);
		
		os.close();
	}

	@Override
	public void cancel() throws Exception {
		formatter.cancel(os);
		
		os.close();
	}

	/**
	 * The memory limit is ignored, since this output keeps no rows of its own.
	 */
	@Override
	public void setMaxMemoryUsed(long size) {
	}

	private static Logger logger = Logger.getLogger("dku.datalayer");

}
