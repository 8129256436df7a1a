/*
 * Builds base container images by running a Python build script with the interpreter named in
 * DKUPYTHONBIN, turning the image type and build options into command-line flags. The process's
 * stdout and stderr go to a sniffer that captures the name of a failing code env, to the logger
 * and to a log tail. A nonzero exit code becomes an error message, or a warning when warningOnly
 * is set. On success, a success message is added and, if pushAfterBuild is set, the image is
 * tagged and pushed and the push messages are copied over. A build runs either directly or in a
 * future thread, and aborting it kills the process.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.containers.exec.ContainerExecCodes;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class BaseImageBuilder {

    private final ImageBuildConfig.BaseImageType imageType;
    private final BaseImageBuildOptions buildOptions;
    private final DKUtils.SmartLogTailBuilder logTailBuilder;
    /**
     * When true, each successful build is followed by a tag-and-push in the same call.
     */
    private final boolean pushAfterBuild;
    /**
     * Reports a failed build as a warning message instead of an error message; the exit code is
     * returned either way.
     */
    private final boolean warningOnly;

    /**
     * py36 has three states, and DEFAULT adds no flag at all. Every other boolean always adds
     * either a with or a without flag.
     */
    public static class BaseImageBuildOptions {

        public enum BuildOptionStatus {
            DEFAULT,
            INSTALL,
            SKIP
        }

        public BaseImageBuildOptions() {}

        /**
         * Only CDE turns R off here. getCmd never reads R for CDE, because that case always adds
         * "--without-r" itself.
         */
        public BaseImageBuildOptions(ImageBuildConfig.BaseImageType imageType) {
            if (imageType == ImageBuildConfig.BaseImageType.CDE) {
                this.R = false;
            }
        }

        public boolean R = true;

        public BuildOptionStatus py36 = BuildOptionStatus.DEFAULT;
        public boolean py37 = false;
        public boolean py38 = false;
        public boolean py39 = true;
        public boolean py310 = false;
        public boolean py311 = false;
        public boolean py312 = true;
        public boolean py313 = false;
        public boolean py314 = false;

        public boolean withoutXGBoostGpuSupport = false;

        public String distrib;
        public String cudaVersion;

        public final String[] AVAILABLE_DISTRIBUTIONS = new String[]{"almalinux9"};
        public final String[] AVAILABLE_CUDA_VERSIONS = new String[]{"11.8"};

        /**
         * Appended verbatim after all generated flags, in list order.
         */
        public List<String> extraOptions = new ArrayList<>();
    }


    /**
     * A null buildOptions or logTailBuilder is replaced by a fresh default. A default
     * BaseImageBuildOptions keeps R true whatever the image type.
     */
    public BaseImageBuilder(ImageBuildConfig.BaseImageType imageType,
                            BaseImageBuildOptions buildOptions,
                            DKUtils.SmartLogTailBuilder logTailBuilder,
                            boolean pushAfterBuild,
                            boolean warningOnly) {
        this.imageType = imageType;
        if (buildOptions == null) {
            this.buildOptions = new BaseImageBuildOptions();
        } else {
            this.buildOptions = buildOptions;
        }
        if (logTailBuilder == null) {
            this.logTailBuilder = new DKUtils.SmartLogTailBuilder();
        } else {
            this.logTailBuilder = logTailBuilder;
        }
        this.pushAfterBuild = pushAfterBuild;
        this.warningOnly = warningOnly;
    }

    public BaseImageBuilder(ImageBuildConfig.BaseImageType imageType,
                            BaseImageBuildOptions buildOptions,
                            boolean pushAfterBuild,
                            boolean warningOnly) {
        this(imageType, buildOptions, new DKUtils.SmartLogTailBuilder(), pushAfterBuild, warningOnly);
    }

    public BaseImageBuilder(ImageBuildConfig.BaseImageType imageType,
                            BaseImageBuildOptions buildOptions,
                            boolean pushAfterBuild) {
        // Same as the four-argument form, with warningOnly false.
        this(imageType, buildOptions, new DKUtils.SmartLogTailBuilder(), pushAfterBuild, false);
    }

    /**
     * Argument order: interpreter, script path, "--type" and its value, type-specific flags,
     * common flags, then extra options. With default options, EXEC gives "--type container-exec
     * --with-r --without-py37 --without-py38 --with-py39 --without-py310 --without-py311
     * --with-py312 --without-py313 --without-py314".
     */
    private List<String> getCmd() {
        List<String> cmd = new ArrayList<>();

        var dkuPythonBin = System.getenv("DKUPYTHONBIN");
        // Assertions run only when enabled, so an unset variable is not caught here otherwise.
        assert StringUtils.isNotBlank(dkuPythonBin);
        cmd.add(dkuPythonBin);
        cmd.add(ApplicationConfigurator
                .getInstallFile("resources", "container-exec", "build-images.py")
                .getAbsolutePath());
        cmd.add("--type");
        switch (imageType) {
            case EXEC:
                cmd.add("container-exec");
                addUserCodeFlags(cmd);
                break;
            case CDE:
                cmd.add("cde");
                cmd.add("--without-r");
                break;
            case CDE_PLUGINS:
                cmd.add("cde-plugins");
                break;
            case SPARK:
                cmd.add("spark");
                addUserCodeFlags(cmd);
                break;
            // Any other type, for example API_DEPLOYER, is rejected before any process starts.
            default:
                throw new IllegalArgumentException("Image type can't be rebuilt: " + imageType);
        }

        addCommonFlags(cmd);

        cmd.addAll(buildOptions.extraOptions);
        return cmd;
    }

    private Map<String, String> getEnv() {
        // Copies the current process environment; a non-blank DSS_DEV also sets DEV_MODE=1 for the
        // script.
        Map<String, String> env = new HashMap<>(System.getenv());
        if (StringUtils.isNotBlank(System.getenv("DSS_DEV"))) {
            env.put("DEV_MODE", "1");
        }
        return env;
    }

    public int build(AuthCtx authCtx, InfoMessage.InfoMessages messages) throws IOException, InterruptedException {
        // Command and environment are rebuilt on each call, so option changes made before the call
        // take effect.
        List<String> cmd = getCmd();
        Map<String, String> env = getEnv();
        return build(authCtx, cmd, env, messages);
    }

    /**
     * The pattern matches any line containing "Failed to rebuild code-env" and captures the rest
     * of the line. For example, "ERROR Failed to rebuild code-env myenv " yields "myenv". A later
     * matching line handled here overwrites an earlier name.
     */
    private static class PluginCodeEnvErrorSniffer extends DKUtils.TagSniffingLineSubscription {
        public String pluginCodeEnvName;

        public PluginCodeEnvErrorSniffer() {
            super(Pattern.compile(".*Failed to rebuild code-env(.*)"));
        }

        @Override
        protected void handleTag(String line, Matcher matcher) {
            super.handleTag(line, matcher);
            if (hasFoundTag()) {
                pluginCodeEnvName = matcher.group(1).trim();
            }
        }
    }
    private int build(AuthCtx authCtx, List<String> cmd, Map<String, String> env,
                      InfoMessage.InfoMessages messages) throws IOException, InterruptedException {
        logger.info("Building image with type " + imageType);
        // A single sniffer instance gets both streams, so a code-env failure is found on either.
        var sniffer = new PluginCodeEnvErrorSniffer();
        DKUtils.ExecBuilder execBuilder = new DKUtils.ExecBuilder()
                .withArgs(cmd)
                .withEnv(env)
                .withCwd(ApplicationConfigurator.getBaseFolderF())
                .withOutputConsumer(sniffer)
                .withErrorConsumer(sniffer)
                .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withOutputConsumer(new DKUtils.TailerLineSubscription(logTailBuilder))
                .withErrorConsumer(new DKUtils.TailerLineSubscription(logTailBuilder));

        // The killer is registered as an abort hook only for the try block. try-with-resources
        // closes the hook on every exit, including exceptions thrown by exec or push.
        var killer = execBuilder.makeNiceThenEvilKiller();
        try (FutureAborter.AutoCloseableAbortHook abort = FutureAborter.pushAutoCloseableHook(new Runnable() {
            public void run() {
                killer.kill();
            }
        })) {
            int rv = execBuilder.exec();
            if (rv != 0) {
                // The first %s takes the exit code. The second %s, added only in the CDE_PLUGINS
                // branch, takes the code-env name.
                var err = "Build failed, docker returned %s.";
                // The code-env name is reported only for CDE_PLUGINS builds; other types get the
                // plain message even if the sniffer matched.
                if (StringUtils.isNotBlank(sniffer.pluginCodeEnvName) && imageType == ImageBuildConfig.BaseImageType.CDE_PLUGINS) {
                    err += " Code-env %s failed to be rebuilt";
                    if (warningOnly) {
                        messages.withWarningV(ContainerExecCodes.ERR_DOCKER_FAILED, err, rv, sniffer.pluginCodeEnvName);
                    } else {
                        messages.withErrorV(ContainerExecCodes.ERR_DOCKER_FAILED, err, rv, sniffer.pluginCodeEnvName);
                    }
                } else {
                    if (warningOnly) {
                        messages.withWarningV(ContainerExecCodes.ERR_DOCKER_FAILED, err, rv);
                    } else {
                        messages.withErrorV(ContainerExecCodes.ERR_DOCKER_FAILED, err, rv);
                    }
                }
                // A failed build returns its exit code and is never pushed.
                return rv;
            }

            messages.withSuccessV(ContainerExecCodes.INFO_CONTAINER_BUILD_OK, "Successfully built %s image", imageType);

            // Push runs after the success message is added, so a push IOException propagates with
            // that message already recorded.
            if (pushAfterBuild) {
                push(messages, authCtx);
            }

            return rv;
        }
    }

    private void push(InfoMessage.InfoMessages messages, AuthCtx authCtx) throws IOException {
        var pusher = new BaseImagesPusher();
        ImageBuilderUtils.ImagePushResult result = pusher.tagAndPushForImageType(authCtx, logTailBuilder, imageType, true);
        // Each push message is copied into the caller's messages, after the build messages.
        for (InfoMessage message: result.messages.messages) {
            messages.addMessage(message);
        }
    }

    /**
     * Command and environment are fixed when the future is created, not when it runs. compute
     * drops the exit code, so the build outcome is carried only by the returned messages.
     */
    public SimpleFutureThread<InfoMessage.InfoMessages> getBuildFuture(final AuthCtx owner) {
        List<String> cmd = getCmd();
        Map<String, String> env = getEnv();

        return new SimpleFutureThread<InfoMessage.InfoMessages>(owner) {
            protected InfoMessage.InfoMessages compute() throws Exception {
                InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
                BaseImageBuilder.this.build(owner, cmd, env, ret);
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("build_base_image", "Build base image for " + imageType);
            }

            @Override
            public SmartLogTail getLog() {
                // Returns the tail that the build's output consumers feed, so the log can be read
                // while the build runs.
                return BaseImageBuilder.this.logTailBuilder.get();
            }
        };
    }

    /**
     * Used only for EXEC and SPARK. A non-blank cudaVersion adds three arguments, for example
     * "--with-cuda --cuda-version 11.8".
     */
    private void addUserCodeFlags(List<String> cmd) {
        if (buildOptions.R) {
            cmd.add("--with-r");
        } else {
            cmd.add("--without-r");
        }

        if (StringUtils.isNotBlank(buildOptions.cudaVersion)) {
            cmd.add("--with-cuda");
            cmd.add("--cuda-version");
            cmd.add(buildOptions.cudaVersion);
        }
    }

    private void addCommonFlags(List<String> cmd) {
        if (StringUtils.isNotBlank(buildOptions.distrib)) {
            cmd.add("--distrib");
            cmd.add(buildOptions.distrib);
        }

        // py36 uses the list overload, which adds nothing for DEFAULT.
        cmd.addAll(addBuildOption(buildOptions.py36, "py36"));
        cmd.add(addBuildOption(buildOptions.py37, "py37"));
        cmd.add(addBuildOption(buildOptions.py38, "py38"));
        cmd.add(addBuildOption(buildOptions.py39, "py39"));
        cmd.add(addBuildOption(buildOptions.py310, "py310"));
        cmd.add(addBuildOption(buildOptions.py311, "py311"));
        cmd.add(addBuildOption(buildOptions.py312, "py312"));
        cmd.add(addBuildOption(buildOptions.py313, "py313"));
        cmd.add(addBuildOption(buildOptions.py314, "py314"));

        // Added only when a CUDA version is set and the flag is true; without CUDA the flag is
        // ignored.
        if (StringUtils.isNotBlank(buildOptions.cudaVersion) && buildOptions.withoutXGBoostGpuSupport) {
            cmd.add("--without-xgboost-gpu-support");
        }
    }

    private String addBuildOption(boolean addToImage, String what) {
        if (addToImage) {
            return "--with-" + what;
        } else {
            return "--without-" + what;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private List<String> addBuildOption(BaseImageBuildOptions.BuildOptionStatus option, String what) {
        if (option == BaseImageBuildOptions.BuildOptionStatus.INSTALL) {
            return List.of("--with-" + what);
        } else if (option == BaseImageBuildOptions.BuildOptionStatus.SKIP) {
            return List.of("--without-" + what);
        }
        return Collections.emptyList();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.base.image.builder");
}
