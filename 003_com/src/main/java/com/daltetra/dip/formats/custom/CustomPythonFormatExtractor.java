/*
 * Reads one input stream through a Python plugin format, starting a dedicated Python kernel on
 * each call. The raw input is streamed to the kernel along with a "read" command carrying the
 * plugin code, the schema and the resolved settings. The kernel's output comes back as UTF-8 CSV
 * through a pipe and is parsed record by record into rows. Each record maps to schema columns by
 * position or, without a schema, comes from one JSON object. The link and kernel fields are
 * replaced on each call; once the read loop is entered, the link is closed and the kernel killed
 * however the call ends.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.formats.ArchiveCapableFormatExtractor;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CustomPythonFormatExtractor extends ArchiveCapableFormatExtractor {
	
	protected final AuthCtx authCtx;
	protected final String projectKey;
	protected final LoadedPythonFormat loaded;
	protected final CustomPythonFormatsService service;
	protected final JsonObject config;
	protected SingleCommandKernelLink link;
	protected CustomFormatPythonKernel kernel;
	
	public CustomPythonFormatExtractor(AuthCtx authCtx, String projectKey, JsonObject config, LoadedPythonFormat loaded, CustomPythonFormatsService service) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.config = config;
		this.loaded = loaded;
		this.service = service;
	}
	
	private static class EarlyKillException extends Exception {
		private static final long serialVersionUID = 4876123295102331785L;
	}

	@Override
	protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput rows, ColumnFactory cf, RowFactory rf, ArchiveCapableObserver observer) throws Exception {
		
		InputStream is = isn.getInputStream();

		// start the worker
		String secret = SecretKeyGenerator.generate(16);
		PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
		link = new SingleCommandKernelLink(secret, dssPortRange);
		// The code environment is the one chosen for the plugin that owns this format.
		String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(loaded.ownerPluginId);
		kernel = new CustomFormatPythonKernel(
				authCtx,
				link,
				service.getResourceFolder(loaded.getType()),
				service.getLibFolder(loaded.getType()),
				projectKey,
				envName);
		kernel.start();
		
		// setup the stream
		PipedOutputStream pos = new PipedOutputStream();
		// Kernel output written to pos becomes readable here. Piped streams need the writer and
		// the reader on different threads, so the command runs asynchronously while this thread
		// parses.
		PipedInputStream csvInputStream = new PipedInputStream(pos);
		RFC4180CSVParser csvReader = new RFC4180CSVParser(new InputStreamLineReader(csvInputStream, "utf8"), ',');
		
		// Perform actual request
		PluginSettingsResolver.ResolvedSettings expandedPluginSettings = service.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
		String code = service.getCode(loaded.getType());
		CustomFormatPythonKernel.PythonCommand req = new CustomFormatPythonKernel.PythonCommand("read", code, schema, expandedPluginSettings.config, expandedPluginSettings.pluginConfig);
		// The input is buffered with 1 MiB (1024 * 1024 bytes) and sent to the kernel while its
		// output goes into the pipe; the returned callable gives the command's outcome later.
		SingleCommandKernelLink.IOCallable<Void> commandResult = link.<Void>executeStreamAsync(req, new BufferedInputStream(is, 1024 * 1024), pos);

		try {

			// Without a schema each record must hold one JSON object; with a schema, fields map to
			// the schema columns by position.
			CsvRowToRow translator = (schema == null) ? new FreeSchemaCsvRowToRow(cf) : new SchemaConstrainedCsvRowToRow(cf, schema, allowExtraColumns);
			int readRows = 0;
			// The same list is passed to the parser for every record.
			List<String> out = new ArrayList<String>();
			while(csvReader.next(out)) {
				Row r = rf.row();
				translator.translate(out, r);
				readRows++;

				// The count includes the current row, and a row rejected by the limit is never
				// emitted; progress is reported every 1000 rows.
				if (observer != null) {
					if (!observer.checkLimit(readRows)) {
						throw new EarlyKillException();
					} else {
						if (readRows % 1000 == 0) {
							observer.onInterval(readRows);
						}
					}
				}

				rows.emitRow(r);
			}

			// Reached only when the CSV stream ends, not when the limit stops the read.
			if (observer != null) {
				observer.onEnd(readRows);
			}

			// Clean close, we do not need to abort the process
			try {
				// this will throw if the command fails
				commandResult.call();
			} finally {
				// ACK to the backend that we did everything
				SecretProtectedKernelLink.AcknowledgeResponse ack = link.acknowledgeLastCall(kernel, null, "Failed during remote read");
				logger.info("Read " + ack.count + " records");
			}
			
			return true;

		} catch(EarlyKillException e) {
			logger.info("Aborting python worker");
			return false;

		} catch(SocketBlockLinkException e) {
			// Socket errors are given the kernel's log tail and rethrown, possibly as a
			// process-died error.
			e.withLogTail(kernel);
			throw kernel.maybeRethrowAsProcessDied(e);

		} finally {
			logger.info("Cleaning up python worker");
			// Cleanup runs alike on success, early stop and failure.
			link.close();
			kernel.killWithoutMercy();
		}
	}


	private interface CsvRowToRow {
		void translate(List<String> out, Row row);
	}

	private class FreeSchemaCsvRowToRow implements CsvRowToRow {

		private final ColumnFactory cf;

		public FreeSchemaCsvRowToRow(ColumnFactory cf) {
			this.cf = cf;
		}

		@Override
		public void translate(List<String> out, Row row) {
			// A record with more or fewer than one field adds nothing to the row.
			if(out.size() == 1) {
				for (Map.Entry<Column, String> e: getDataFromJson(cf, out.get(0)).entrySet()) {
					row.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	private class SchemaConstrainedCsvRowToRow implements CsvRowToRow {

		private final List<Column> schemaColumns;
		private final ColumnFactory cf;
		private final boolean allowExtra;

		public SchemaConstrainedCsvRowToRow(ColumnFactory cf, Schema schema, boolean allowExtra) {
			this.cf = cf;
			this.allowExtra = allowExtra;
			this.schemaColumns = Lists.newArrayList();
			for (SchemaColumn column : schema.getColumns()) {
				Column c = cf.column(column.getName());
				schemaColumns.add(c);
			}
		}

		@Override
		public void translate(List<String> out, Row row) {
			// Each schema column takes the field at its position, so a record shorter than the
			// schema fails with an index error.
			for (int i = 0; i < schemaColumns.size(); ++i){
				row.put(schemaColumns.get(i), out.get(i));
			}

			// An extra trailing field holds the non-schema columns as a JSON object
			if (out.size() == schemaColumns.size() + 1 && StringUtils.isNotBlank(out.get(out.size() - 1)) && allowExtra) {
				for (Map.Entry<Column, String> e: getDataFromJson(cf, out.get(out.size() - 1)).entrySet()) {
					row.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	private Map<Column, String> getDataFromJson(ColumnFactory cf, String json) {
		Map<Column, String> data = Maps.newHashMap();
		// The text must parse as a JSON object; its keys become columns through the factory.
		JsonObject jo = (JsonObject) JSON.parse(json, JsonObject.class);
		for (Map.Entry<String, JsonElement> entry: jo.entrySet()) {
			Column c = cf.column(entry.getKey());
			// Handle not supported type in the json conversion
			if (entry.getValue() != null && entry.getValue().isJsonPrimitive()){
				data.put(c, entry.getValue().getAsString());
			} else if (entry.getValue() != null) {
				data.put(c, entry.getValue().toString());
			}
		}
		return data;
	}
	
	private static Logger logger = Logger.getLogger("dku.formats.custom.input");

}
