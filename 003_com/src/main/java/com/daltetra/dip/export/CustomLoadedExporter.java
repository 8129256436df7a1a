/*
 * Base for custom exporters built around a loaded descriptor; it exposes the descriptor's type,
 * behavior and mime type, and leaves subclasses to create the output. The descriptor sits in the
 * protected field loaded and is read again on every call.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.export.output.ExportOutput;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.io.OutputStream;

public abstract class CustomLoadedExporter<LoadedDesc extends LoadedExporter<? extends CustomExporterDesc>> {
	protected LoadedDesc loaded;
	
	public CustomLoadedExporter(LoadedDesc loaded) {
		this.loaded = loaded;
	}

	public String getType() {
		return loaded.exporterType;
	}
	
	public CustomExporterDesc.ExportBehavior getBehavior() {
		return loaded.desc.exportBehavior;
	}
	
	/**
	 * Compression overrides the declared mime: gzip gives .gz, dir-to-zip gives .zip, and null
	 * falls back to desc.mime. Check getBehavior first, since MANAGES_OUTPUT exporters throw here.
	 */
	public MimeTypeUtils.MimeType getMimeType(ExportParams params) {
		if (loaded.desc.exportBehavior == CustomExporterDesc.ExportBehavior.OUTPUT_TO_FILE) {
			if (loaded.desc.compression == CustomExporterDesc.ExportCompression.FILE_OR_STREAM_TO_GZIP) {
				return new MimeTypeUtils.MimeType("application/x-gzip", ".gz");
			} else if (loaded.desc.compression == CustomExporterDesc.ExportCompression.DIR_TO_ZIP) {
				return new MimeTypeUtils.MimeType("application/x-zip", ".zip");
			} else {
				return loaded.desc.mime;
			}
		} else {
			throw new IllegalArgumentException("Managed output exporters don't provide an extension");
		}
	}
	
	public abstract ExportOutput create(AuthCtx authCtx, ExportStatus status, ExportParams params, OutputStream os) throws IOException;

    /**
     * Wraps loaded in an anonymous IPluginifiedMeta, so the returned view points at this same
     * descriptor object.
     */
    public IPluginifiedMeta getPluginifiedMeta() {
        return new IPluginifiedMeta() {
            @Override
            public IElementLoadedDesc getLoadedDesc() {
                return loaded;
            }
        };
    }

}
