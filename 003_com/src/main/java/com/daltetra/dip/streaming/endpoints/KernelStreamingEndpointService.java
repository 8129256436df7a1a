/*
 * Turns a push-driven stream of rows into a line-based HTTP response. The given pusher calls back
 * into a consumer, which writes each row as a "record:" line holding one JSON object and each new
 * checkpoint as a "state:" line. The columns come from the request, or from the endpoint schema
 * when the request names none, and the same schema decides each value's JSON type. A client
 * disconnect surfacing as EofException ends the stream with an info log instead of an error.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dss.shadelib.org.eclipse.jetty.io.EofException;
import com.google.common.collect.Lists;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class KernelStreamingEndpointService {
	/**
	 * Request options: previousState is handed to the pusher as its starting point, and an empty
	 * columns list means every schema column.
	 */
	public static class StreamingEndpointStreamingRequestSettings {
		public String previousState;
		public List<String> columns = Lists.newArrayList();
	}
	
	public void streamEndpointToHttp(HttpServletResponse resp, StreamingEndpointStreamingRequestSettings settings, final StreamingEndpoint se, StreamingEndpointSimplePusher driver) throws IOException, Exception {
		List<String> columns = Lists.newArrayList();
		if (settings.columns.isEmpty()) {
			for (SchemaColumn sc : se.schema.columns) {
				columns.add(sc.getName());
			}
		} else {
			columns.addAll(settings.columns);
		}
		
		final ColumnFactory cf = new StreamColumnFactory();
		final RowFactory rf = new StreamRowFactory();

		final StringBasedFormats.JSONLineFormatSerializer serializer = new StringBasedFormats.JSONLineFormatSerializer(cf, se.schema, columns);
		
		// Headers and status are set before the output stream is written to, since the servlet
		// container ignores changes once the response is committed.
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_OK);
		final ServletOutputStream output = resp.getOutputStream();
		final byte [] eol = "\n".getBytes(StandardCharsets.UTF_8);
		
		StreamingEndpointSimpleConsumer consumer = new StreamingEndpointSimpleConsumer() {
			String lastState = null;
			@Override
			public void onRow(Row row) throws Exception {
				output.write("record:".getBytes(StandardCharsets.UTF_8));
				output.write(serializer.serialize(row).getBytes(StandardCharsets.UTF_8));
				output.write(eol);
				// Flushing after each line lets the client read rows as they arrive instead of
				// when the buffer fills.
				output.flush();
			}

			@Override
			public void onNewState(String state) throws Exception {
				// Repeated identical states are written only once; lastState starts null, so the
				// first non-null state always goes out.
				if (!StringUtils.equals(state, lastState)) {
					output.write("state:".getBytes(StandardCharsets.UTF_8));
					output.write(state.getBytes(StandardCharsets.UTF_8));
					output.write(eol);
					
					output.flush();
					lastState = state;
				}
			}
		};

		try {
			driver.run(consumer, settings.previousState, cf, rf, se.schema);
		} catch (EofException e) {
			logger.info("Stream stopped on receiving end");
		}
	}
	
	private static Logger logger = Logger.getLogger("dip.streaming-endpoints.service");
}
