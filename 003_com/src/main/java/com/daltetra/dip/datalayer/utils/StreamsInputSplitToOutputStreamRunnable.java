/*
 * Copies one input split to an output stream. The extractor parses the split into rows built by
 * fresh row and column factories. An OutputStreamFormattingProcessorOutput then formats each row
 * onto the stream.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.output.OutputFormatter;

import java.io.OutputStream;

public class StreamsInputSplitToOutputStreamRunnable implements FlowRunnable  {
	StreamsInputSplit split;
	OutputStream pos;
	OutputFormatter outputFormatter;
	FormatExtractor inputExtractor;
	
	public StreamsInputSplitToOutputStreamRunnable(StreamsInputSplit split, OutputStream pos, OutputFormatter formatter, FormatExtractor inputExtractor) {
		this.split = split;
		this.pos = pos;
		this.outputFormatter = formatter;
		this.inputExtractor = inputExtractor;
	}
	
	public void run() throws Exception {
		StreamRowFactory srf = new StreamRowFactory();
		StreamColumnFactory scf = new StreamColumnFactory();
		// The output gets the same column factory instance that is passed to the extractor below.
		OutputStreamFormattingProcessorOutput pout = new OutputStreamFormattingProcessorOutput(pos, outputFormatter, scf);

		inputExtractor.run(split, pout, scf, srf);
		
		// This runs only after the extractor returns, to mark the end of the rows. If the
		// extractor throws, this call is skipped and the exception goes to the caller.
		pout.lastRowEmitted();
	}

}
