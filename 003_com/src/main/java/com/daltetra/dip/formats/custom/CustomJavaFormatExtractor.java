/*
 * Reads one input stream through a Java plugin format. The format class is loaded from the
 * plugin's classloader, and its reader is given the resolved settings, the expected schema and the
 * warnings context before it writes rows into the output. When an observer is given, rows go
 * through a counting wrapper that asks the observer about the row limit and reports progress.
 * Passing the limit throws a private exception that ends the read, and doExtractStream then
 * returns false instead of true.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.custom.CustomJavaRuntimeDataProvider;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.formats.ArchiveCapableFormatExtractor;
import com.daltetra.dip.plugin.CustomFormat;
import com.daltetra.dip.plugin.CustomFormatInput;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

public class CustomJavaFormatExtractor extends ArchiveCapableFormatExtractor {
	protected final LoadedJavaFormat loaded;
	protected final CustomJavaRuntimeDataProvider service;
	protected final JsonObject config;
	protected final String projectKey;
	protected final AuthCtx authCtx;

	public CustomJavaFormatExtractor(AuthCtx authCtx, String projectKey, JsonObject config, LoadedJavaFormat loaded, CustomJavaRuntimeDataProvider service) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.config = config;
		this.loaded = loaded;
		this.service = service;
	}

	@Override
	public boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput outputp, ColumnFactory cf, RowFactory rf, ArchiveCapableObserver observerArg) throws Exception {
		ClassLoader classLoader = service.getClassloader(loaded.getType());
		// The format is loaded again on every call, by the formatClass named in the descriptor,
		// and the descriptor is cast to CustomJavaFormatDesc.
		CustomFormat format = (CustomFormat)new PluginClazzLoader(classLoader).loadClazz(((CustomJavaFormatDesc)loaded.getDesc()).formatClass);

		ProcessorOutput output = outputp;
		// Without an observer, rows go straight to the caller's output with no limit and no
		// progress reports.
		if (observerArg != null) {
			output = new LimitCheckerProcessorOutput(output, observerArg);
		}
		
		PluginSettingsResolver.ResolvedSettings resolvedSettings = service.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
		// Try-with-resources closes the reader both on a normal end and when the limit exception
		// escapes run.
		try(CustomFormatInput reader = format.getReader(resolvedSettings.config, resolvedSettings.pluginConfig)) {
			reader.setSchema(schema, allowExtraColumns);
			reader.setWarningsContext(warnContext);
			reader.run(isn, output, cf, rf);
		} catch(LimitCheckerProcessorOutputException e) {
			// Row limit reached: stop reading
			return false;
		}
		return true;
	}
	
	private class LimitCheckerProcessorOutputException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	private class LimitCheckerProcessorOutput extends FilteringProcessorOutput {

		private final ArchiveCapableObserver observer;
		/**
		 * Counts every row offered, including a row the limit then rejects.
		 */
		private int readRows = 0;

		public LimitCheckerProcessorOutput(ProcessorOutput downstream, ArchiveCapableObserver observer) {
			super(downstream);
			this.observer = observer;
		}

		@Override
		public void emitRow(Row row) throws Exception {
			readRows++;

			// The check sees the count including this row, and a rejected row is never forwarded
			// downstream.
			if (!observer.checkLimit(readRows)) {
				throw new LimitCheckerProcessorOutputException();
			} else {
				// Progress is reported at 1000, 2000 and so on, before that row is forwarded.
				if (readRows % 1000 == 0) {
					observer.onInterval(readRows);
				}
				downstream.emitRow(row);
			}
		}

		@Override
		public void lastRowEmitted() throws Exception {
			// The observer gets the final count before the end signal is passed downstream.
			observer.onEnd(readRows);
			super.lastRowEmitted();
		}
	}	
}
