/*
 * Detects a dataset schema by handing file contents, one at a time, to the plugin's Python code
 * and stopping at the first file whose answer is a real schema. detectSchema walks the split's
 * streams, opening archive entries, decompressing known codecs or reading plain bytes, and passes
 * each resulting stream to doExtractSchema. That method starts a fresh Python kernel, sends one
 * "schema" command over a secret-protected link, then closes the link and kills the kernel, so
 * each candidate file costs one kernel start. The link and kernel fields are overwritten on every
 * attempt.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.input.stream.DecodedInputStreamFactory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CloseShieldInputStream;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class CustomPythonFormatWithSchemaExtractor extends CustomPythonFormatExtractor implements CustomFormatSchemaProvider {

    private static Logger logger = Logger.getLogger("dku.formats.custom.python.input.with_schema");

    public CustomPythonFormatWithSchemaExtractor(AuthCtx authCtx, String projectKey, JsonObject config, LoadedPythonFormat loaded, CustomPythonFormatsService service) {
        super(authCtx, projectKey, config, loaded, service);
    }

    /**
     * Returns null when the split runs out of streams before any file yields a schema, and throws
     * NotImplementedException for a compression type it has no branch for.
     */
    @Override
    public Schema detectSchema(StreamsInputSplit split) throws Exception {
        Schema schema = null;
        // The loop goes on while doExtractSchema returns null, which happens when the Python side
        // answers with the empty-schema sentinel.
        while (schema == null) {
            EnrichedInputStream stream = split.nextStream();
            if (stream != null) {
                if (stream.isArchive()) {
                    try (ArchiveInputStream archiveStream = stream.archiveContent();) {
                        ArchiveEntry entry = null;
                        // Entries are tried in archive order until one yields a schema;
                        // directories and names rejected by isBadFile are skipped without starting
                        // a kernel.
                        while (schema == null && (entry = archiveStream.getNextEntry()) != null) {
                            if (entry.isDirectory()) {
                                continue;
                            }

                            logger.info("  Start archive stream entry : " + stream.desc() + "/" + entry.getName() + " size= " + entry.getSize());

                            if (FSDatasetUtils.isBadFile(entry.getName())) {
                                continue;
                            }

                            // rc is pointed at "archiveName/entryName" before extraction so the
                            // record context names the entry being read.
                            rc.setFile(stream.desc() + "/" + entry.getName());
                            // The shield keeps a close inside the extraction from closing the
                            // archive stream, which must stay open so getNextEntry can move on to
                            // the next entry.
                            schema = doExtractSchema(new CloseShieldInputStream(archiveStream));
                        }
                    }
                } else if (stream.getCompression() == EnrichedInputStream.Compression.GZIP || stream.getCompression() == EnrichedInputStream.Compression.BZIP2
                        || stream.getCompression() == EnrichedInputStream.Compression.SNAPPY || stream.getCompression() == EnrichedInputStream.Compression.DEFLATE
                        || stream.getCompression() == EnrichedInputStream.Compression.LZO) {
                    // With a limit set, only the first maxBytes of the raw stream are read; -1 is
                    // passed when there is no limit.
                    InputStream rawStream = stream.rawHeadStream(limit != null ? limit.maxBytes : -1);
                    InputStream decompressedStream;
                    // If the decoder cannot be built, the raw stream would otherwise be left open,
                    // so it is closed here before the error is rethrown.
                    try {
                        decompressedStream = new DecodedInputStreamFactory().addDecoding(stream.getCompression(), rawStream);
                    } catch (Exception e) {
                        IOUtils.closeQuietly(rawStream);
                        throw e;
                    }
                    try {
                        rc.setFile(stream.desc());
                        schema = doExtractSchema(decompressedStream);
                    } finally {
                        IOUtils.closeQuietly(decompressedStream);
                    }
                } else if (stream.getCompression() == EnrichedInputStream.Compression.NONE) {
                    InputStream rawStream = stream.rawHeadStream(limit != null ? limit.maxBytes : -1);
                    logger.info("Start uncompressed stream : " + stream.desc());
                    try {
                        rc.setFile(stream.desc());
                        schema = doExtractSchema(rawStream);
                    } finally {
                        IOUtils.closeQuietly(rawStream);
                    }
                } else {
                    throw new NotImplementedException();
                }
            } else {
                break;
            }
        }
        return schema;
    }

    /**
     * Returns null for the sentinel answer, which tells detectSchema to try the next file. The
     * kernel is killed in the finally block whatever the outcome, so no worker outlives the call.
     */
    protected Schema doExtractSchema(InputStream is) throws Exception {
        String secret = SecretKeyGenerator.generate(16);
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        // A new random secret is generated for each call, so each link differs from earlier ones.
        link = new SingleCommandKernelLink(secret, dssPortRange);
        String envName = new CodeEnvSelector().selectForCustomPythonRecipe(loaded.ownerPluginId);
        kernel = new CustomFormatPythonKernel(authCtx, link, service.getResourceFolder(loaded.getType()), service.getLibFolder(loaded.getType()), projectKey, envName);
        kernel.start();

        PluginSettingsResolver.ResolvedSettings expandedPluginSettings = service.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
        String code = service.getCode(loaded.getType());

        try {
            // The current schema value is sent with the command together with the user's resolved
            // settings and the plugin-level settings.
            CustomFormatPythonKernel.PythonCommand req = new CustomFormatPythonKernel.PythonCommand("schema", code, schema, expandedPluginSettings.config, expandedPluginSettings.pluginConfig);
            // The input is wrapped in a 1 MiB buffer before being streamed to the kernel.
            Schema detected = link.execute(req, new BufferedInputStream(is, 1024 * 1024), Schema.class, "Failed to detect schema");
            // A single column named "__dku_empty_schema__" is read as "no schema for this file"
            // rather than as a one-column schema.
            if (detected.columns.size() == 1 && "__dku_empty_schema__".equals(detected.columns.get(0).getName())) {
                return null;
            }
            return detected;
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        } finally {
            logger.info("Cleaning up python worker");
            link.close();
            kernel.killWithoutMercy();
        }
    }

}
