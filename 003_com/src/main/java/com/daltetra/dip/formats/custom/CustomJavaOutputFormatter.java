/*
 * Writes dataset rows through a writer that a Java plugin format supplies. setOutputSchema, and
 * optionally setWarningsContext, must be called before header. header loads the plugin class,
 * builds the writer from the expanded settings and hands it the stored schema and warnings
 * context. format then forwards each row to that writer, and footer or cancel closes it and drops
 * the reference.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.custom.CustomJavaRuntimeDataProvider;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.CustomFormat;
import com.daltetra.dip.plugin.CustomFormatOutput;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CustomJavaOutputFormatter implements OutputFormatter {

	private final JsonObject config;
	private final LoadedJavaFormat loaded;
	private final CustomJavaRuntimeDataProvider service;
	private final AuthCtx authCtx;
	private final String projectKey;

    /**
     * Read in header, where a null schema fails on getColumns.
     */
    private Schema schema;
    private WarningsContext warningsContext;

    /**
     * Null until header runs and null again after footer or cancel; format dereferences it
     * directly, so it needs header to have run.
     */
    private CustomFormatOutput writer;
    private List<Column> headerColumns;

	public CustomJavaOutputFormatter(AuthCtx authCtx, String projectKey, JsonObject config, LoadedJavaFormat loaded, CustomJavaRuntimeDataProvider service) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.config = config;
        this.loaded = loaded;
        this.service = service;
	}

	public String getExtension() {
        // Uses the descriptor's mime extension when it is present and non-blank; otherwise ".bin"
        // is used.
        if (((CustomJavaFormatDesc)this.loaded.getDesc()).mime != null && StringUtils.isNotBlank(((CustomJavaFormatDesc)this.loaded.getDesc()).mime.extension)) {
            return (((CustomJavaFormatDesc)this.loaded.getDesc()).mime.extension);
        }
        return ".bin";
	}

	@SuppressWarnings("unchecked")
    @Override
	public void header(ColumnFactory cf, OutputStream os) throws Exception {
        // Loads the configured formatClass through the class loader registered for this format
        // type and casts it to CustomFormat; a class of any other type fails here with a
        // ClassCastException.
        ClassLoader classLoader = this.service.getClassloader(loaded.getType());
        CustomFormat format = (CustomFormat) new PluginClazzLoader(classLoader).loadClazz(((CustomJavaFormatDesc)this.loaded.getDesc()).formatClass);
        // Expands the settings with the caller's auth context and project, which yields both the
        // format config and the plugin-level config the writer is built from.
        PluginSettingsResolver.ResolvedSettings resolvedSettings = this.service.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
        this.writer = format.getWriter(resolvedSettings.config, resolvedSettings.pluginConfig);
        // Schema and warnings context are handed over before the writer's own header is written,
        // so the writer already has them when its header runs.
        this.writer.setOutputSchema(this.schema);
        this.writer.setWarningsContext(this.warningsContext);
        logger.info("Created custom format output");
        this.writer.header(cf, os);
        // Looks up one column per schema column, by name and in schema order, in the column
        // factory.
        headerColumns = Lists.newArrayList();
        for (SchemaColumn c : schema.getColumns()) {
            headerColumns.add(cf.column(c.getName()));
        }
	}

	@Override
	public void format(Row row, ColumnFactory cf, OutputStream os) throws Exception {
	    this.writer.format(row, cf, os);
	}

	@Override
	public void footer(ColumnFactory cf, OutputStream os) throws Exception {
	    // The null check makes footer a no-op when header never ran or the writer was already
	    // closed. Clearing the field stops a later footer or cancel from closing the writer twice.
	    if (this.writer != null) {
	        this.writer.footer(cf, os);
	        this.writer.close();
	        this.writer = null;
	    }
	}

	@Override
	public void cancel(OutputStream os) throws Exception {
        // Closes the writer without writing a footer.
        if (this.writer != null) {
            this.writer.close();
            this.writer = null;
        }
	}

	@Override
	public void setOutputSchema(Schema schema) {
	    this.schema = schema;
	}

    @Override
    public void setWarningsContext(WarningsContext ctx) {
        this.warningsContext = ctx;
    }

    private static Logger logger = Logger.getLogger("dku.formats.custom.output");
}
