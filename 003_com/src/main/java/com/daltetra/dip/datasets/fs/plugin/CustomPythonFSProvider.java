/*
 * Gives access to a file system whose operations are carried out by Python code from a plugin,
 * which runs in separate kernel processes reached over socket links. Metadata operations (browse,
 * enumerate, stat, set-modified, delete, move) share one control kernel that initKernelIfNeeded
 * starts on first use and that close or releaseControlResources stops. Each read or write instead
 * starts its own kernel, with a fresh API ticket, a single-command link and a temporary work
 * folder, and hands them to a stream wrapper that releases them when the caller closes the stream.
 * Reads are deferred: read() only builds an enriched stream, and a kernel starts only once the
 * basic or head input stream is requested.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.fs.AbstractFSEnumerationResult;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.PythonSecretProtectedKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkEarlyStopException;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * An instance that has served any metadata call holds a live control kernel until close is called.
 * Read and write streams own their own kernels and only take copies of the settings references
 * held here.
 */
public class CustomPythonFSProvider extends CustomLoadedFSProvider<LoadedPythonFSProvider> implements FSProvider {

    private final AuthCtx authCtx;
    private final String projectKey;
    private final String root;
    private final JsonObject config;
    private final CustomPythonFSProvidersService customPythonFSProvidersService;

    /**
     * These three stay null until the first metadata call and are set and reset together. A
     * non-null controlLink marks the control kernel as started, and it is the only field
     * initKernelIfNeeded and close test.
     */
    private ResponderKernelLink controlLink;
    private AutoDelete controlWorkDir;
    private CustomFSProviderPythonKernel controlKernel;

    /**
     * Wraps the three outcomes of an enumeration: an error, a list of paths, or a prefix that does
     * not exist (the no-argument constructor). The private factories keep enumerateRecursive free
     * of constructor details.
     */
    static class CustomPythonFSEnumerationResult extends AbstractFSEnumerationResult {

        public CustomPythonFSEnumerationResult() {
            super();
        }

        public CustomPythonFSEnumerationResult(List<FSPath> paths) {
            super(paths);
        }

        public CustomPythonFSEnumerationResult(Throwable error) {
            super(error);
        }

        private static CustomPythonFSEnumerationResult fromError(Throwable error) {
            return new CustomPythonFSEnumerationResult(error);
        }

        private static CustomPythonFSEnumerationResult fromPaths(List<FSPath> paths) {
            return new CustomPythonFSEnumerationResult(paths);
        }

        private static CustomPythonFSEnumerationResult fromNonExistingPrefix() {
            return new CustomPythonFSEnumerationResult();
        }
    }


    /**
     * Reads the pipe that the read kernel's async command fills. Closing it also collects the
     * command's outcome, acknowledges the call and then releases the link, the kernel and the work
     * folder it was given ownership of.
     */
    private static class PipedStreamFromKernel extends FilterInputStream {

        private SingleCommandKernelLink.IOCallable<Void> commandResult;
        private PythonSecretProtectedKernel<SingleCommandKernelLink> kernel;
        private SingleCommandKernelLink link;
        private AutoDelete workDir;

        PipedStreamFromKernel(InputStream is, SingleCommandKernelLink.IOCallable<Void> commandResult, PythonSecretProtectedKernel<SingleCommandKernelLink> kernel, SingleCommandKernelLink link, AutoDelete workDir) {
            super(is);
            this.commandResult = commandResult;
            this.kernel = kernel;
            this.link = link;
            this.workDir = workDir;
        }

        @Override
        public void close() throws IOException {
            // The pipe is closed before the command's outcome is collected. A kernel that is still
            // writing, for instance after the caller read only a head, then gets a write error and
            // can end early, and the early-stop exception caught below is ignored.
            super.close();
            try {
                if (commandResult != null) commandResult.call();
                if (link != null) link.acknowledgeLastCall(kernel, null, "Failed to stream data");
            } catch (SocketBlockLinkEarlyStopException e) {
            } catch (SocketBlockLinkKernelException e) {
                // Kernel-side failures reach the caller of close, while other I/O errors are only
                // logged. In both cases the finally block still releases everything.
                throw e;
            } catch (IOException e) {
                logger.warn("Error while closing connection", e);
            } finally {
                // Release order is link, then kernel, then work folder, and each field is nulled
                // once handled. A second close therefore only closes the pipe again and skips
                // every other step.
                if (link != null) {
                    try {
                        link.close();
                    } catch (IOException e) {
                        logger.warn("Unable to close link to kernel", e);
                    } finally {
                        link = null;
                    }
                }
                commandResult = null;
                try {
                    if (kernel != null) kernel.killWithoutMercy();
                } catch (Exception e) {
                    logger.warn("Failure during kernel shutdown", e);
                } finally {
                    kernel = null;
                }
                if (workDir != null) {
                    workDir.close();
                    workDir = null;
                }
            }
        }
    }

    /**
     * Forwards every byte to the stream returned by the write kernel's async command. A link
     * failure is enriched with the kernel's log tail and turned into whatever exception the kernel
     * picks.
     */
    private static class PipedStreamToKernel extends OutputStream {

        private SingleCommandKernelLink link;
        private PythonSecretProtectedKernel<SingleCommandKernelLink> kernel;
        private AutoDelete workDir;
        private OutputStream os;

        PipedStreamToKernel(OutputStream os, SingleCommandKernelLink link, PythonSecretProtectedKernel<SingleCommandKernelLink> kernel, AutoDelete workDir) {
            this.os = os;
            this.link = link;
            this.kernel = kernel;
            this.workDir = workDir;
        }

        @Override
        public void write(int b) throws IOException {
            // The byte is wrapped in a one-element array so that single-byte writes take the same
            // error-translating path as bulk writes.
            write(new byte[]{(byte) (b&0xFF)}, 0, 1);
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                os.write(b, off, len);
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                // maybeRethrowAsProcessDied returns the exception to throw, either a process-died
                // report or the original one. The throw here makes the method always exit with it.
                throw kernel.maybeRethrowAsProcessDied(e);
            }
        }

        @Override
        public void flush() throws IOException {
            try {
                os.flush();
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            }
        }
        @Override
        public void close() throws IOException {
            try {
                // The finally block releases the link, the kernel and the work folder even if
                // closing the data stream fails. It nulls each one, so a repeated close does not
                // kill the kernel or delete the folder twice.
                os.close();
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            } finally {
                try {
                    if (link != null) link.close();
                } catch (Exception e) {
                    logger.warn("Failure during kernel shutdown", e);
                } finally {
                    link = null;
                }
                try {
                    if (kernel != null) kernel.killWithoutMercy();
                } catch (Exception e) {
                    logger.warn("Failure during kernel shutdown", e);
                } finally {
                    kernel = null;
                    if (workDir != null) {
                        workDir.close();
                        workDir = null;
                    }
                }
            }
        }
    }


    /**
     * Deferred stream over one file of the provider. It keeps everything needed to start a read
     * kernel later, and, for the last-modified time, to build a throwaway provider that runs a
     * stat.
     */
    public static class CustomProviderEnrichedInputStream extends AutoEnrichedInputStream {

        private final AuthCtx authCtx;
        private final String projectKey;
        public final String file;
        public final LoadedPythonFSProvider loaded;
        public final JsonObject config;
        public final CustomPythonFSProvidersService customPythonFSProvidersService;
        public final String root;

        public CustomProviderEnrichedInputStream(AuthCtx authCtx,
                                                 String projectKey,
                                                 String file,
                                                 String filename,
                                                 String desc,
                                                 LoadedPythonFSProvider loaded,
                                                 JsonObject config,
                                                 String root,
                                                 CustomPythonFSProvidersService customPythonFSProvidersService) {
            // The size is passed as -1 because nothing is known before a kernel runs. The supplier
            // calls getLastModifiedTime, which starts and closes a whole control kernel on every
            // call.
            super(-1,
                file,
                filename,
                desc,
                () -> {
                    return getLastModifiedTime(authCtx, projectKey, file, loaded, config, root, customPythonFSProvidersService);
                });
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.file = file;
            this.loaded = loaded;
            this.config = config;
            this.root = root;
            this.customPythonFSProvidersService = customPythonFSProvidersService;
        }

        /**
         * limit is forwarded to the Python side in the start request: -1 for the full content, or
         * a caller's bound for a head read. Every resource set up here is either handed to the
         * returned stream or released in the catch blocks.
         */
        private InputStream openStream(long limit) throws IOException {
            // Open a ticket.
            SingleCommandKernelLink link = null;
            CustomFSProviderReadPythonKernel kernel = null;
            // The random suffix gives concurrent reads of the same project distinct ticket names.
            String ticketIdentifier = SecretKeyGenerator.generateSmall();
            APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
            // The ticket is created before the try block, so if this call fails nothing else
            // exists yet and there is nothing to clean up.
            APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "custom-provider-read-" + projectKey + "-" + ticketIdentifier, null);
            AutoDelete workDir = null;

            try {
                String secret =  SecretKeyGenerator.generate(16);
                PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
                // The link exists before the kernel because the kernel is built around it. The
                // per-link secret is given only to that link.
                link = new SingleCommandKernelLink(secret, dssPortRange);

                String resourceFolder = customPythonFSProvidersService.getResourceFolder(loaded.getType());
                String libFolder = customPythonFSProvidersService.getLibFolder(loaded.getType());
                String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(loaded.ownerPluginId);
                workDir = FlowJobUtils.getTmpFolder("custom-fs-provider", "read");

                kernel = new CustomFSProviderReadPythonKernel(link, authCtx, workDir, resourceFolder, libFolder, projectKey, envName, ticket);
                kernel.start();

                PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customPythonFSProvidersService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
                String code = customPythonFSProvidersService.getCode(loaded.getType());
                CustomFSProviderReadPythonKernel.StartServerRequest command =
                    new CustomFSProviderReadPythonKernel.StartServerRequest(code, expandedPluginSettings.config, expandedPluginSettings.pluginConfig, root, file, limit);
                // A 1 * 1024 * 1024 = 1,048,576-byte buffer lets the kernel run up to 1 MiB ahead
                // of the reader, after which its writes block until the caller reads more.
                PipedInputStream pis = new PipedInputStream(1 * 1024 * 1024);
                PipedOutputStream pos = new PipedOutputStream(pis);

                // Hand over this connection and ticket to python stream.
                SingleCommandKernelLink.IOCallable<Void> commandResult = link.executeStreamAsync(command, pos);
                // From here on, the returned stream owns the link, the kernel and the work folder,
                // and its close releases them.
                return new PipedStreamFromKernel(pis, commandResult, kernel, link, workDir);
            } catch (SocketBlockLinkException e) {
                // If kernel is still null, the failure happened before the kernel was built, so
                // there is no log tail and a plain IOException is raised. Otherwise the kernel's
                // log tail is attached and the kernel chooses the final exception.
                cleanupReadResources(link, kernel, apiTicketService, ticket);
                if (workDir != null) workDir.close();
                if (kernel != null) {
                    e.withLogTail(kernel);
                    throw kernel.maybeRethrowAsProcessDied(e);
                } else {
                    throw new IOException("Failed to start kernel", e);
                }
            } catch (Exception e) {
                cleanupReadResources(link, kernel, apiTicketService, ticket);
                if (workDir != null) workDir.close();
                throw new IOException("Failed to start kernel", e);
            }
        }

        /**
         * Each release is guarded on its own so that a failing close or kill is only logged. The
         * ticket is expired in every case, as the last step.
         */
        private void cleanupReadResources(SingleCommandKernelLink link, CustomFSProviderReadPythonKernel kernel, APITicketService apiTicketService, APITicketService.Ticket ticket) {
            if (link != null) {
                try {
                    link.close();
                } catch (IOException e) {
                    logger.warn("Unable to close link to python kernel", e);
                }
            }
            if (kernel != null) {
                try {
                    kernel.killWithoutMercy();
                } catch (IOException | InterruptedException e) {
                    logger.warn("Unable to clean python kernel", e);
                }
            }
            apiTicketService.expireTicket(ticket);
        }

        @Override
        protected InputStream getBasicInputStream() throws IOException {
            // The full read passes -1 as its limit, while the head variant below passes the
            // caller's limit through unchanged.
            return openStream(-1);
        }

        @Override
        protected InputStream getBasicHeadInputStream(long limit) throws IOException {
            return openStream(limit);
        }
    
        /**
         * A file that stat reports as missing (null), and any IOException, both give 0L.
         * Try-with-resources closes the throwaway provider, which stops the control kernel that
         * stat started.
         */
        private static long getLastModifiedTime(AuthCtx authCtx,
                                                String projectKey,
                                                String file,
                                                LoadedPythonFSProvider loaded,
                                                JsonObject config,
                                                String root,
                                                CustomPythonFSProvidersService customPythonFSProvidersService) {
            try (CustomPythonFSProvider provider = new CustomPythonFSProvider(authCtx, projectKey, loaded, config, root, customPythonFSProvidersService)) {
                FSPathOrDirectory stat = provider.stat(file);
                return stat != null ?
                    stat.getLastModified() :
                    0L;
            } catch (IOException ioE) {
                return 0L;
            }
        }
    }

    /**
     * Nothing is started here; the control kernel waits for the first metadata call.
     */
    public CustomPythonFSProvider(AuthCtx authCtx,
                                  String projectKey,
                                  LoadedPythonFSProvider loaded,
                                  JsonObject config,
                                  String root,
                                  CustomPythonFSProvidersService customPythonFSProvidersService) {
        super(loaded);
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.config = config;
        this.root = root;
        this.customPythonFSProvidersService = customPythonFSProvidersService;
    }

    /**
     * Running it again is harmless once controlLink is set. On success the ticket stays live for
     * the kernel's lifetime. On any failure the ticket is expired and all control fields are
     * released, so the next call starts over from scratch.
     */
    private void initKernelIfNeeded() throws IOException {
        if (controlLink == null) {
            // Open a ticket.
            String ticketIdentifier = SecretKeyGenerator.generateSmall();
            APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
            APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "custom-provider-ctrl-" + projectKey + "-" + ticketIdentifier, null);
            try {
                String secret =  SecretKeyGenerator.generate(16);
                PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
                controlLink = new ResponderKernelLink(secret, dssPortRange);

                String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(loaded.ownerPluginId);
                String resourceFolder = customPythonFSProvidersService.getResourceFolder(loaded.getType());
                String libFolder = customPythonFSProvidersService.getLibFolder(loaded.getType());
                controlWorkDir = FlowJobUtils.getTmpFolder("custom-fs-provider", "control");
                controlKernel = new CustomFSProviderPythonKernel(controlLink, authCtx, controlWorkDir, resourceFolder, libFolder, projectKey, envName, ticket);
                controlKernel.start();

                PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customPythonFSProvidersService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
                String code = customPythonFSProvidersService.getCode(loaded.getType());
                CustomFSProviderPythonKernel.StartServerRequest command =
                    new CustomFSProviderPythonKernel.StartServerRequest(code, expandedPluginSettings.config, expandedPluginSettings.pluginConfig, root);
                // The start request has to succeed before any other request is sent. A false ok is
                // thrown as an IOException, which the generic catch below wraps once more as
                // "Failed to start kernel" with the reason in the cause.
                CustomFSProviderPythonKernel.StartServerResponse commandResult = controlLink.execute(command, CustomFSProviderPythonKernel.StartServerResponse.class, "Failed to init FS provider");
                if (!commandResult.ok) {
                    throw new IOException("Failed to start kernel : " + commandResult.reason);
                }
            } catch (SocketBlockLinkException e) {
                // Immediately expire leased ticket if we failed to set up the kernel
                apiTicketService.expireTicket(ticket);
                try {
                    // The log tail and the rethrow are taken from controlKernel before the finally
                    // block runs, because releaseControlResources sets that field to null.
                    e.withLogTail(controlKernel);
                    throw controlKernel.maybeRethrowAsProcessDied(e);
                } finally {
                    releaseControlResources();
                }
            } catch (Exception e) {
                // Immediately expire leased ticket if we failed to set up the kernel
                apiTicketService.expireTicket(ticket);
                releaseControlResources();
                throw new IOException("Failed to start kernel", e);
            }
        }
    }

    /**
     * Each resource is released in its own try block so that one failure does not skip the others.
     * The fields are nulled afterwards, so initKernelIfNeeded builds a fresh kernel on its next
     * call.
     */
    private void releaseControlResources() {
        try {
            if (controlLink != null) controlLink.close();
        } catch (Exception e) {
            logger.warn("Failure during link shutdown (closing)", e);
        }
        try {
            if (controlKernel != null) controlKernel.killWithoutMercy();
        } catch (Exception e) {
            logger.warn("Failure during kernel shutdown", e);
        }
        try {
            if (controlWorkDir != null) controlWorkDir.close();
        } catch (Exception e) {
            logger.warn("Failure during work folder cleanup", e);
        }
        controlKernel = null;
        controlLink = null;
        controlWorkDir = null;
    }

    @Override
    public void close() throws IOException {
        // Runs only if the control kernel was started. It asks the Python side to close, sends a
        // null command, closes the link, kills the process and deletes the work folder, and
        // failures in the first four steps are only logged.
        if (controlLink != null) {
            logger.info("Closing control connection");
            try {
                CustomFSProviderPythonKernel.CloseResponse commandResult = controlLink.execute(new CustomFSProviderPythonKernel.CloseRequest(), CustomFSProviderPythonKernel.CloseResponse.class);
                logger.info("Provider closed with result " + JSON.prettyLog(commandResult));
            } catch (Exception e) {
                logger.warn("Failure during remote provider shutdown", e);
            }
            try {
                controlLink.sendNullCommand();
            } catch (Exception e) {
                logger.warn("Failure during link shutdown (sending null command)", e);

            }
            try {
                controlLink.close();
            } catch (Exception e) {
                logger.warn("Failure during link shutdown (closing)", e);
            }
            try {
                controlKernel.killWithoutMercy();
            } catch (Exception e) {
                logger.warn("Failure during kernel shutdown", e);
            }
            if (this.controlWorkDir != null) {
                this.controlWorkDir.close();
            }
            controlKernel = null;
            controlLink = null;
            controlWorkDir = null;
        }
    }

    /**
     * Mutates rawPath in place and recurses into its children. Example: fullPath "/a//b/" splits
     * on "/+" into ["", "a", "b"], since Java drops trailing empty strings. Blank entries are
     * removed, giving [a, b], and the leading slash adds "", giving ["", "a", "b"] with name "b".
     * For "/", split returns no entries, so pathElts becomes [""] and name is null.
     */
    private FSBrowsePath prepare(FSBrowsePath rawPath) {
        // Build pathelts from full path.
        if (rawPath.fullPath != null) {
            String[] elts = rawPath.fullPath.split("/+"); // this might create empty entries.
            rawPath.pathElts = Lists.newArrayList();
            for (String elt : elts) {
                if (StringUtils.isNotBlank(elt)) {
                    rawPath.pathElts.add(elt);
                }
            }
            if (rawPath.fullPath.startsWith("/")) {
                rawPath.pathElts.add(0, "");
            }
            rawPath.name = rawPath.pathElts.size() > 0 ? rawPath.pathElts.get(rawPath.pathElts.size() - 1) : null;
            if (StringUtils.isEmpty(rawPath.name)) rawPath.name = null;
        }
        if (rawPath.children != null) {
            for (FSBrowsePath child : rawPath.children) {
                prepare(child);
            }
        }
        return rawPath;
    }

    @Override
    public FSBrowsePath browse(String path, FSBrowseStrategy strategy) throws IOException {
        initKernelIfNeeded();
        try {
            FSBrowsePath rawPath = controlLink.execute(new CustomFSProviderPythonKernel.BrowseRequest(path), FSBrowsePath.class, "Failed to stat path '" + path + "'");
            FSBrowsePath ret = prepare(rawPath);
            // When the entry's kind does not match the strategy, such as a directory when FILE is
            // requested, an empty FSBrowsePath is returned rather than an error.
            if ((ret.directory && strategy == FSBrowseStrategy.FILE)
                    || (!ret.directory && strategy == FSBrowseStrategy.DIRECTORY)) {
                return new FSBrowsePath();
            }
            return ret;
        } catch (SocketBlockLinkException e) {
            e.withLogTail(controlKernel);
            throw controlKernel.maybeRethrowAsProcessDied(e);
        } catch (Exception e) {
            throw new IOException("Failed to stat path '" + path + "'", e);
        }
    }

    @Override
    public FSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings enumerationSettings) {
        try {
            initKernelIfNeeded();
            CustomFSProviderPythonKernel.EnumerateResponse resp =
                controlLink.execute(
                    new CustomFSProviderPythonKernel.EnumerateRequest(prefix, enumerationSettings),
                    CustomFSProviderPythonKernel.EnumerateResponse.class,
                    "Failed to enumerate path '" + prefix + "'");
            // The checks run in order: a non-blank error message wins, then a missing prefix, then
            // a null path list, which becomes an empty list. Only a present list is passed through
            // the settings' filter.
            if (StringUtils.isNotBlank(resp.errorMessage)) {
                return CustomPythonFSEnumerationResult.fromError(new Exception(resp.errorMessage));
            }
            if (!resp.enumerationPrefixExists) {
                return CustomPythonFSEnumerationResult.fromNonExistingPrefix();
            }
            if (resp.paths == null) {
                return CustomPythonFSEnumerationResult.fromPaths(new ArrayList<FSPath>());
            }
            return CustomPythonFSEnumerationResult.fromPaths(enumerationSettings.filter(resp.paths));
        } catch (SocketBlockLinkException e) {
            // Unlike the other operations, a link failure here keeps the log tail on the cause but
            // is not passed through maybeRethrowAsProcessDied.
            e.withLogTail(controlKernel);
            return CustomPythonFSEnumerationResult.fromError(new IOException("Failed to enumerate path '" + prefix + "'", e));
        } catch (Exception e) {
            return CustomPythonFSEnumerationResult.fromError(new IOException("Failed to enumerate path '" + prefix + "'", e));
        }
    }

    @Override
    public FSPathOrDirectory stat(String path) throws IOException {
        initKernelIfNeeded();
        try {
            CustomFSProviderPythonKernel.StatResponse resp = controlLink.execute(new CustomFSProviderPythonKernel.StatRequest(path), CustomFSProviderPythonKernel.StatResponse.class, "Failed to stat path '" + path + "'");
            // Whatever the Python side reports is returned as is; getLastModifiedTime treats a
            // null here as a missing file.
            return resp.fspath;
        } catch (SocketBlockLinkException e) {
            e.withLogTail(controlKernel);
            throw controlKernel.maybeRethrowAsProcessDied(e);
        } catch (Exception e) {
            throw new IOException("Failed to stat path '" + path + "'", e);
        }
    }

    @Override
    public void setLastModified(String path, long lastModified) throws IOException {
        initKernelIfNeeded();
        try {
            CustomFSProviderPythonKernel.SetLastModifiedResponse modified = controlLink.execute(new CustomFSProviderPythonKernel.SetLastModifiedRequest(path, lastModified), CustomFSProviderPythonKernel.SetLastModifiedResponse.class, "Failed to set modification time of path '" + path + "'");
            // A failed change is only logged; the caller sees no exception unless the request
            // itself failed.
            logger.info("Change of modification time : " + (modified.done ? "success" : "failed"));
        } catch (SocketBlockLinkException e) {
            e.withLogTail(controlKernel);
            throw controlKernel.maybeRethrowAsProcessDied(e);
        } catch (Exception e) {
            throw new IOException("Failed to set modification time of path '" + path + "'", e);
        }
    }

    @Override
    public void deleteRecursive(String path) throws IOException {
        initKernelIfNeeded();
        try {
            CustomFSProviderPythonKernel.DeleteResponse deleted = controlLink.execute(new CustomFSProviderPythonKernel.DeleteRequest(path), CustomFSProviderPythonKernel.DeleteResponse.class, "Failed to delete recursively from path '" + path + "'");
            // The count reported by the Python side is logged and not returned.
            logger.info("Deleted " + deleted.count + " files");
        } catch (SocketBlockLinkException e) {
            e.withLogTail(controlKernel);
            throw controlKernel.maybeRethrowAsProcessDied(e);
        } catch (Exception e) {
            throw new IOException("Failed to delete recursively from path '" + path + "'", e);
        }
    }

    @Override
    public boolean deleteFile(String path) throws IOException {
        // Both delete variants share the recursive request and return true whenever it raised no
        // exception, whatever count was reported.
        deleteRecursive(path);
        return true;
    }

    @Override
    public boolean deleteDirectory(String path) throws IOException {
        deleteRecursive(path);
        return true;
    }

    private void move(String from, String to) throws IOException {
        initKernelIfNeeded();
        try {
            CustomFSProviderPythonKernel.MoveResponse moved = controlLink.execute(new CustomFSProviderPythonKernel.MoveRequest(from, to), CustomFSProviderPythonKernel.MoveResponse.class, "Failed to move from path '" + from + "' to '" + to + "'");
            // A false done becomes an exception, which the generic catch below wraps into an
            // IOException naming both paths.
            if (!moved.done) throw new Exception("Failed to move from path '" + from + " : no such file");
        } catch (SocketBlockLinkException e) {
            e.withLogTail(controlKernel);
            throw controlKernel.maybeRethrowAsProcessDied(e);
        } catch (Exception e) {
            throw new IOException("Failed to move from path '" + from + "' to '" + to + "'", e);
        }
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException {
        move(from, to);
    }

    @Override
    public void moveFile(String from, String to) throws IOException {
        move(from, to);
    }

    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, DKUSecurityException {
        // A new empty map is returned whatever withSensitiveInfo is.
        return Maps.newHashMap();
    }

    @Override
    public EnrichedInputStream read(String pathWithinProvider) throws IOException {
        // The basename serves as the file name, and the full path is used both to locate the file
        // and as its description.
        String filename = PathUtils.splitBasename(pathWithinProvider).second;
        return new CustomProviderEnrichedInputStream(authCtx, projectKey, pathWithinProvider, filename, pathWithinProvider, loaded, config, root, customPythonFSProvidersService);
    }

    @Override
    public OutputStream write(String path) throws IOException {
        // Open a ticket.
        String ticketIdentifier = SecretKeyGenerator.generateSmall();
        APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
        APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "custom-provider-write-" + projectKey + "-" + ticketIdentifier, null);
        SingleCommandKernelLink link = null;
        CustomFSProviderWritePythonKernel kernel = null;
        AutoDelete workDir = null;
        try {
            String secret =  SecretKeyGenerator.generate(16);
            PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
            link = new SingleCommandKernelLink(secret, dssPortRange);

            String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(loaded.ownerPluginId);
            String resourceFolder = customPythonFSProvidersService.getResourceFolder(loaded.getType());
            String libFolder = customPythonFSProvidersService.getLibFolder(loaded.getType());
            workDir = FlowJobUtils.getTmpFolder("custom-fs-provider", "write");
            kernel = new CustomFSProviderWritePythonKernel(link, authCtx, workDir, resourceFolder, libFolder, projectKey, envName, ticket);
            kernel.start();

            PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customPythonFSProvidersService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
            String code = customPythonFSProvidersService.getCode(loaded.getType());
            CustomFSProviderWritePythonKernel.StartServerRequest command =
                new CustomFSProviderWritePythonKernel.StartServerRequest(code, expandedPluginSettings.config, expandedPluginSettings.pluginConfig, root, path);
            SingleCommandKernelLink.IOCallable<OutputStream> commandResult = link.executeWithAsyncStreamAsync(command, OutputStream.class);

            // commandResult.call() yields the stream to write into. The wrapper takes ownership of
            // the link, the kernel and the work folder and releases them on close.
            return new PipedStreamToKernel(commandResult.call(), link, kernel, workDir);
        } catch (SocketBlockLinkException e) {
            cleanupWriteResources(link, kernel, apiTicketService, ticket);
            if (workDir != null) workDir.close();
            if (kernel != null) {
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            }
            throw new IOException("Failed to start kernel", e);
        } catch (Exception e) {
            cleanupWriteResources(link, kernel, apiTicketService, ticket);
            if (workDir != null) workDir.close();
            throw new IOException("Failed to start kernel", e);
        }
    }

    /**
     * Same steps as cleanupReadResources, applied to a write kernel: failures while closing or
     * killing are logged, and the ticket is always expired.
     */
    private void cleanupWriteResources(SingleCommandKernelLink link, CustomFSProviderWritePythonKernel kernel, APITicketService apiTicketService, APITicketService.Ticket ticket) {
        if (link != null) {
            try {
                link.close();
            } catch (IOException e) {
                logger.warn("Unable to close link to python kernel", e);
            }
        }
        if (kernel != null) {
            try {
                kernel.killWithoutMercy();
            } catch (IOException | InterruptedException e) {
                logger.warn("Unable to clean python kernel", e);
            }
        }
        apiTicketService.expireTicket(ticket);
    }

    /**
     * Static so that the nested static stream classes can log through it as well.
     */
    private static Logger logger = Logger.getLogger("dip.dataset.fsprovider.custom");
}
