package com.daltetra.dip.docgen.resolver;

import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.BaseExport;

/**
 * What a simple placeholder resolves to.
 */
public abstract class PlaceholderOutput {

    public abstract ResolvedResult toResolvedResult(String name);

    /** A text replacing the placeholder. */
    public static class Text extends PlaceholderOutput {
        public final String value;

        public Text(String value) {
            this.value = value;
        }

        @Override
        public ResolvedResult toResolvedResult(String name) {
            return new ResolvedResult.JsonText(name, value);
        }
    }

    /**
     * A picture made by an export service; the resolver hands it to the ExportOutputExecutor,
     * which runs the export that prepareExport describes.
     */
    public abstract static class Export<T extends BaseExport> extends PlaceholderOutput {

        public abstract BaseExportService<T, ?, ?> getExportService();

        protected abstract T prepareExport();

        @Override
        public ResolvedResult toResolvedResult(String name) {
            throw new IllegalStateException("Export output of " + name + " must go through the export executor");
        }
    }
}
