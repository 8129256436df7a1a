/*
 * Builds a base container image by running a Python build script as a child process, then reports
 * the outcome into InfoMessages and, on success, can push the image through BaseImagesPusher.
 * getCmd turns the image type and BaseImageBuildOptions into the script's argument list, and
 * getEnv supplies a copy of the server environment. The private build runs that command, feeding
 * stdout and stderr to a code-env error sniffer, the logger and a shared log tail, and turns the
 * exit code into a success, error or warning message. getBuildFuture fixes the command and
 * environment when it is called, then runs the same build on a SimpleFutureThread whose log is
 * that shared tail.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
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
    /**
     * A null buildOptions falls back to the defaults (R on, py39 on, other Python flags off) and a
     * null logTailBuilder to a new one. When warningOnly is true, a failed build is recorded as a
     * warning instead of an error.
     */
    public BaseImageBuilder(ContainerExecUtils.BaseImageType imageType, BaseImageBuildOptions buildOptions, DKUtils.SmartLogTailBuilder logTailBuilder, boolean pushAfterBuild, boolean warningOnly) {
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

    /**
     * Always uses a new log tail builder, so only this builder's own output reaches it.
     */
    public BaseImageBuilder(ContainerExecUtils.BaseImageType imageType, BaseImageBuildOptions buildOptions, boolean pushAfterBuild, boolean warningOnly) {
        this(imageType, buildOptions, new DKUtils.SmartLogTailBuilder(), pushAfterBuild, warningOnly);
    }

    /**
     * Failures are reported as errors, because warningOnly is false.
     */
    public BaseImageBuilder(ContainerExecUtils.BaseImageType imageType, BaseImageBuildOptions buildOptions, boolean pushAfterBuild) {
        this(imageType, buildOptions, new DKUtils.SmartLogTailBuilder(), pushAfterBuild, false);
    }

    /**
     * The argument order is interpreter, script path, --type value, type-specific flags, common
     * flags, then extraOptions. For example, EXEC with default options gives --type container-exec
     * --with-r, then --without-py37 --without-py38 --with-py39 and --without- for py310 to py312;
     * py36 adds nothing.
     */
    private List<String> getCmd() {
        List<String> cmd = new ArrayList<String>();
        String dkuPythonBin = System.getenv("DKUPYTHONBIN");

        // This check runs only when JVM assertions are enabled. Otherwise the value read from the
        // environment is added as is.
        assert StringUtils.isNotBlank(dkuPythonBin);

        cmd.add(dkuPythonBin);
        cmd.add(ApplicationConfigurator.getInstallFile("resources", "container-exec", "build-images.py").getAbsolutePath());
        cmd.add("--type");

        // CDE always gets --without-r, whatever buildOptions.R says, and takes no CUDA flags.
        // CDE_PLUGINS gets no type-specific flags.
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

            // Thrown before any process starts. Because getBuildFuture calls getCmd right away,
            // this reaches the caller of getBuildFuture rather than the future.
            default:
                throw new IllegalArgumentException("Image type can't be rebuilt: " + imageType);
        }

        addCommonFlags(cmd);

        // Added last, so these options follow every generated flag.
        cmd.addAll(buildOptions.extraOptions);

        return cmd;
    }

    /**
     * The whole server environment is copied so the child process inherits it. DEV_MODE=1 is added
     * only when DSS_DEV is non-blank.
     */
    private Map<String, String> getEnv() {
        // inherit env for docker
        Map<String, String> env = new HashMap<String, String>(System.getenv());
        if (StringUtils.isNotBlank(System.getenv("DSS_DEV"))) {
            env.put("DEV_MODE", "1");
        }
        return env;
    }

    /**
     * Runs the build on the calling thread and returns the script's exit code. A failed build is
     * reported in messages, not thrown.
     */
    public int build(InfoMessages messages) throws IOException, InterruptedException {
        List<String> cmd = getCmd();
        Map<String, String> env = getEnv();

        return build(cmd, env, messages);
    }

    /**
     * Watches each output line for the phrase "Failed to rebuild code-env" and keeps the trimmed
     * text after it. For example, "x Failed to rebuild code-env myenv " yields "myenv".
     */
    private static class PluginCodeEnvErrorSniffer extends DKUtils.TagSniffingLineSubscription {
        public PluginCodeEnvErrorSniffer() {
            super(Pattern.compile(".*Failed to rebuild code-env(.*)"));
        }
        /**
         * Stays null until a line matches. build reads it only after the process has exited.
         */
        public String pluginCodeEnvName;

        protected void handleTag(String line, Matcher matcher) {
            super.handleTag(line, matcher);
            if (hasFoundTag()) {
                // The name is set only when hasFoundTag reports true after the superclass handles
                // the match. Each such call overwrites the previous name.
                pluginCodeEnvName = matcher.group(1).trim();
            }
        }
    }

    /**
     * The same sniffer is attached to both streams, so a code-env failure is caught whether the
     * script prints it to stdout or stderr.
     */
    private int build(List<String> cmd, Map<String, String> env, InfoMessages messages) throws IOException, InterruptedException {
        logger.info("Building image with type " + imageType);

        final PluginCodeEnvErrorSniffer sniffer = new PluginCodeEnvErrorSniffer();

        final DKUtils.ExecBuilder execBuilder = new DKUtils.ExecBuilder()
                .withArgs(cmd)
                .withEnv(env)
                .withCwd(ApplicationConfigurator.getBaseFolderF())
                .withOutputConsumer(sniffer)
                .withErrorConsumer(sniffer)
                .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withOutputConsumer(new DKUtils.TailerLineSubscription(logTailBuilder))
                .withErrorConsumer(new DKUtils.TailerLineSubscription(logTailBuilder));
        // The killer is made before exec so the abort hook below can refer to it.
        final DKUtils.ExecKiller killer = execBuilder.makeNiceThenEvilKiller();

        // The hook wraps killer.kill(). try-with-resources closes it when the block exits, whether
        // normally or through an exception.
        try (FutureAborter.AutoCloseableAbortHook abort = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                killer.kill();
            }
        })) {
            int rv = execBuilder.exec();

            // A non-zero exit code is not thrown. It becomes a message whose %s placeholders take
            // the code and, when known, the code-env name.
            if (rv != 0) {
                String err = "Build failed, docker returned %s.";

                // The code-env name is used only for CDE_PLUGINS builds. For example, rv 1 and
                // name foo give "Build failed, docker returned 1. Code-env foo failed to be
                // rebuilt".
                if (StringUtils.isNotBlank(sniffer.pluginCodeEnvName) && imageType == ContainerExecUtils.BaseImageType.CDE_PLUGINS) {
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
            } else {
                // The success message is added before pushing, so it stays in messages even if
                // push throws IOException.
                messages.withSuccessV(ContainerExecCodes.INFO_CONTAINER_BUILD_OK, "Successfully built %s image", imageType);
                if (pushAfterBuild) {
                    push(messages);
                }
            }
            return rv;
        }
    }

    /**
     * Copies each message from the push result into the caller's messages. The push outcome does
     * not change build's return value.
     */
    private void push(InfoMessages messages) throws IOException {
        BaseImagesPusher pusher = new BaseImagesPusher();

        BaseImagesPusher.ImagePushResult result = pusher.tagAndPushForImageType(logTailBuilder, imageType);

        for (InfoMessage message : result.messages.messages) {
            messages.addMessage(message);
        }
    }

    /**
     * Returns a future that builds the base image, and pushes it afterwards if requested
     */
    public SimpleFutureThread<InfoMessages> getBuildFuture(AuthCtx owner) {
        // Built on the calling thread, so changes to buildOptions after this call do not affect
        // the future's command.
        final List<String> cmd = getCmd();
        final Map<String, String> env = getEnv();

        return new SimpleFutureThread<InfoMessages>(owner) {
            @Override
            protected InfoMessages compute() throws Exception {
                // Each run gets a fresh InfoMessages and the exit code is dropped, so callers
                // learn of a failure only from the returned messages.
                InfoMessages ret = new InfoMessages();

                build(cmd, env, ret);

                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("build_base_image", "Build base image for " + imageType);
            }

            // Reads the same tail builder that the process output and the push write to, so it
            // shows progress while the build runs.
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        };
    }

    /**
     * Exactly one R flag is always added. CUDA flags are added only when cudaVersion is non-blank,
     * and the version string is passed as given.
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

    /**
     * distrib is passed only when non-blank and is not checked against AVAILABLE_DISTRIBUTIONS
     * here.
     */
    private void addCommonFlags(List<String> cmd) {
        if (StringUtils.isNotBlank(buildOptions.distrib)) {
            cmd.add("--distrib");
            cmd.add(buildOptions.distrib);
        }

        // py36 has three states: DEFAULT adds no flag, while INSTALL or SKIP adds one. Each
        // boolean Python option always adds a --with- or --without- flag.
        cmd.addAll(addBuildOption(buildOptions.py36, "py36"));
        cmd.add(addBuildOption(buildOptions.py37, "py37"));
        cmd.add(addBuildOption(buildOptions.py38, "py38"));
        cmd.add(addBuildOption(buildOptions.py39, "py39"));
        cmd.add(addBuildOption(buildOptions.py310, "py310"));
        cmd.add(addBuildOption(buildOptions.py311, "py311"));
        cmd.add(addBuildOption(buildOptions.py312, "py312"));

        // Added only for CUDA builds, since it has no effect without --with-cuda.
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

    /**
     * Gives an empty list for DEFAULT, and also for any other value that is neither INSTALL nor
     * SKIP.
     */
    private List<String> addBuildOption(BaseImageBuildOptions.BuildOptionStatus option, String what) {
        if (option ==  BaseImageBuildOptions.BuildOptionStatus.INSTALL) {
            return List.of("--with-" + what);
        } else if (option ==  BaseImageBuildOptions.BuildOptionStatus.SKIP) {
            return List.of("--without-" + what);
        } else {
            return Collections.emptyList();
        }
    }

    final private ContainerExecUtils.BaseImageType imageType;
    final private BaseImageBuildOptions buildOptions;
    /**
     * Shared by the output tail subscriptions, push and the future's getLog.
     */
    final private DKUtils.SmartLogTailBuilder logTailBuilder;
    final private boolean pushAfterBuild;
    final private boolean warningOnly;

    static final private DKULogger logger = DKULogger.getLogger("dku.base.image.builder");

    public static class BaseImageBuildOptions {
        /**
         * True by default. Only the CDE-typed constructor sets it to false, and getCmd ignores it
         * for CDE anyway.
         */
        public boolean R = true;
        public enum BuildOptionStatus {DEFAULT, INSTALL, SKIP};
        public BuildOptionStatus py36 = BuildOptionStatus.DEFAULT;
        public boolean py37 = false;
        public boolean py38 = false;
        public boolean py39 = true;
        public boolean py310 = false;
        public boolean py311 = false;
        public boolean py312 = false;
        public boolean withoutXGBoostGpuSupport = false;
        public String distrib;
        public String cudaVersion; // If no value then do not build cuda image
        /**
         * These are instance fields, so every options object has its own copy of these arrays.
         */
        public final String[] AVAILABLE_DISTRIBUTIONS = new String[]{"almalinux8", "almalinux9"};
        public final String[] AVAILABLE_CUDA_VERSIONS = new String[]{"9.0", "10.0", "10.1", "10.2", "11.0", "11.2", "11.8"};

        public BaseImageBuildOptions() {}

        public BaseImageBuildOptions(ContainerExecUtils.BaseImageType imageType) {
            // Only CDE changes a default. Every other type keeps the no-argument defaults.
            if (imageType == ContainerExecUtils.BaseImageType.CDE) {
                // By default, do not install R in CDE images
                this.R = false;
           }
        }

        // Passed as-is to the build script
        public List<String> extraOptions = new ArrayList<String>();
    }
}
