/*
 * Adds schema detection to the Java format extractor. The streams of a split are tried one at a
 * time until the plugin's detector returns a non-null schema; if the split runs out first, null is
 * returned. Archives are walked entry by entry, compressed streams are decoded first, and
 * uncompressed streams are read as they are. Before each attempt rc is pointed at the current
 * file, and the candidate is wrapped with its path, display name and last-modified supplier.
 * doExtractSchema then loads the format and opens a new detector for that candidate.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.custom.CustomJavaRuntimeDataProvider;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.input.stream.DecodedInputStreamFactory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.plugin.CustomFormat;
import com.daltetra.dip.plugin.CustomFormatSchemaDetector;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CloseShieldInputStream;
import com.google.gson.JsonObject;

import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class CustomJavaFormatWithSchemaExtractor extends CustomJavaFormatExtractor implements CustomFormatSchemaProvider {

	public CustomJavaFormatWithSchemaExtractor(AuthCtx authCtx, String projectKey, JsonObject config, LoadedJavaFormat loaded, CustomJavaRuntimeDataProvider service) {
		super(authCtx, projectKey, config, loaded, service);
	}

	@Override
	public Schema detectSchema(StreamsInputSplit iSplit) throws Exception {

		EnrichedInputStream stream;
		Schema schema = null;
		
		// A null result means "try the next stream", so the loop stops at the first stream that
		// yields a schema.
		while (schema == null) {
			if ((stream = iSplit.nextStream()) == null) {
				break;
			}

			if (stream.isArchive()) {
				try(ArchiveInputStream archiveStream = stream.archiveContent()) {
					ArchiveEntry entry;
					// Entries are tried until one yields a schema. Directories are skipped, and so
					// are entries rejected by isBadFile, though those are logged first.
					while ((schema == null) && ((entry = archiveStream.getNextEntry()) != null)) {
						if (entry.isDirectory()) {
							continue;
						}

						logger.info("  Start archive stream entry : " + stream.desc() + "/" + entry.getName() + " size= " + entry.getSize());

						if(FSDatasetUtils.isBadFile(entry.getName())) {
							continue;
						}
						
						rc.setFile(stream.desc() + "/" + entry.getName());

						// Shield the archive stream so that the detector does not close it
						InputStreamWithContextInfo isn = new InputStreamWithContextInfo(new CloseShieldInputStream(archiveStream),
								stream.getPathWithinProvider() + "/" + entry.getName(),
								stream.desc() + "/" + entry.getName(), null, stream.getLastModifiedSupplier());
						schema = doExtractSchema(isn);
					}
				}
			} else if (stream.getCompression() == EnrichedInputStream.Compression.GZIP
				|| stream.getCompression() == EnrichedInputStream.Compression.BZIP2
				|| stream.getCompression() == EnrichedInputStream.Compression.SNAPPY
				|| stream.getCompression() == EnrichedInputStream.Compression.DEFLATE
				|| stream.getCompression() == EnrichedInputStream.Compression.LZO) {

				// When a limit is set, only the first limit.maxBytes bytes are read; -1 is passed
				// when there is none.
				InputStream rawStream = stream.rawHeadStream(limit != null ? limit.maxBytes : -1);
				InputStream decompressedStream;
				try {
					decompressedStream = new DecodedInputStreamFactory().addDecoding(stream.getCompression(), rawStream);
				} catch(Exception e) {
					// If the decoder cannot be set up, the raw stream is closed here, since
					// nothing else holds it, and the error is rethrown.
					IOUtils.closeQuietly(rawStream);
					throw e;
				}

				try {
					rc.setFile(stream.desc());
					InputStreamWithContextInfo isn = new InputStreamWithContextInfo(decompressedStream,
							stream.getPathWithinProvider(), stream.getFilename(), null, stream.getLastModifiedSupplier());
					schema = doExtractSchema(isn);
				} finally {
					// The decoded stream is closed after detection, whether it succeeded or threw.
					IOUtils.closeQuietly(decompressedStream);
				}
			} else if (stream.getCompression() == EnrichedInputStream.Compression.NONE) {
				InputStream rawStream = stream.rawHeadStream(limit != null ? limit.maxBytes : -1);
				logger.info("Start uncompressed stream : " + stream.desc());
				try {
					rc.setFile(stream.desc());
					InputStreamWithContextInfo isn = new InputStreamWithContextInfo(rawStream,
							stream.getPathWithinProvider(), stream.getFilename(), null, stream.getLastModifiedSupplier());
					schema = doExtractSchema(isn);
				} finally {
					IOUtils.closeQuietly(rawStream);
				}
			} else {
				// Any other compression kind is not supported for detection and fails the whole
				// call.
				throw new NotImplementedException();
			}
		}
		
		return schema;
	}

	/**
	 * Plugin settings are resolved again for each candidate stream, and a new detector is opened
	 * and closed for it.
	 */
	protected Schema doExtractSchema(InputStreamWithContextInfo in) throws Exception {
		ClassLoader classLoader = service.getClassloader(loaded.getType());
		CustomFormat format = (CustomFormat)new PluginClazzLoader(classLoader).loadClazz(((CustomJavaFormatDesc)loaded.getDesc()).formatClass);
		PluginSettingsResolver.ResolvedSettings resolvedSettings = service.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
		try(CustomFormatSchemaDetector detector = format.getDetector(resolvedSettings.config, resolvedSettings.pluginConfig);) {
			return detector.readSchema(in);
		}
	}

	private static Logger logger = Logger.getLogger("dku.formats.custom.java.input.with_schema");
}
