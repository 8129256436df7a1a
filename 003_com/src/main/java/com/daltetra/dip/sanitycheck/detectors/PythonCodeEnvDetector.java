package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sanity-check detector for the python code environments of the current node and for the built-in
 * python environment. It reports pyspark installs, deprecated interpreters and manual changes to
 * the built-in env.
 */
@Component
class PythonCodeEnvDetector implements SanityCheckDetectorBase {
    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.codeenvdetector");
    private final DesignNodeCodeEnvsService designNodeCodeEnvsService;
    private final AutomationNodeCodeEnvsService automationNodeCodeEnvsService;
    private final PythonEnvironmentInformation pythonEnvironmentInformation;
    private final InstallationInformation installationInformation;

    /**
     * Only checks that produce messages per facade live here. The deprecated-interpreter check
     * gathers every env into a single message, and the built-in check does not use facades, so
     * both are handled separately in runAnalysis.
     */
    private final Map<Codes, Function<CodeEnvFacade, Stream<InfoMessage>>> codeToCheckFunctionMap = Map.of(
            Codes.WARN_MISC_CODE_ENV_USES_PYSPARK, this::generateManualPySparkInstallationMessages
    );

    /**
     * A simple facade over CodeEnv model objects for design and automation nodes.
     * <p>
     * In particular, it simplifies getting the real list of installed packages and the name.
     */
    private interface CodeEnvFacade {
        String getInstalledPackageList();
        @Nullable String getVersion();
        String getName();
        StandardPythonInterpreter getPythonInterpreter();
        String getCustomInterpreter();
        CodeEnvModel.EnvLang getEnvLang();
    }

    @Autowired
    PythonCodeEnvDetector(DesignNodeCodeEnvsService designNodeCodeEnvsService,
                          AutomationNodeCodeEnvsService automationNodeCodeEnvsService,
                          PythonEnvironmentInformation pythonEnvironmentInformation,
                          InstallationInformation installationInformation) {
        this.designNodeCodeEnvsService = designNodeCodeEnvsService;
        this.automationNodeCodeEnvsService = automationNodeCodeEnvsService;
        this.pythonEnvironmentInformation = pythonEnvironmentInformation;
        this.installationInformation = installationInformation;
    }

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        // Exits early only when every code of this detector is excluded. Exclusion entries are
        // compared against the enum constant names.
        if (exclusionList.containsAll(Arrays.stream(Codes.values())
                .map(InfoMessage.MessageCode::getCode)
                .collect(Collectors.toList()))
        ) {
            // all checks are excluded, exit here
            return messages;
        }

        // An InternalException aborts the whole per-env pass. Messages already added stay, but the
        // deprecated-interpreter summary is dropped and a fatal message is added in its place.
        try {
            List<Function<CodeEnvFacade, Stream<InfoMessage>>> checkList =
                    buildChecksList(exclusionList);
            List<String> deprecatedInterpreterCodeEnvReferences = new ArrayList<>();
            // The facade stream is lazy, so listing and building facades happen during this
            // forEach. Their IOExceptions therefore surface here as InternalException.
            generateCodeEnvFacadesToBeChecked().forEach(codeEnvFacade -> {
                checkList.stream().flatMap(checkFunction ->
                        checkFunction.apply(codeEnvFacade)
                ).forEach(messages::addMessage);
                collectDeprecatedInterpreterReference(exclusionList, codeEnvFacade)
                        .ifPresent(deprecatedInterpreterCodeEnvReferences::add);
            });
            // The built-in env reference is appended after all per-env references. It can throw
            // InternalException, which also drops the summary.
            collectBuiltinDeprecatedInterpreterReference(exclusionList).
                    ifPresent(deprecatedInterpreterCodeEnvReferences::add);
            addDeprecatedInterpreterWarning(messages, exclusionList, deprecatedInterpreterCodeEnvReferences);
        } catch (InternalException e) {
            logger.warn("Sanity check failed", e);
            messages.addMessage(createFatalMessage(e));
        }

        // Runs outside the try so the built-in modification check still reports when the per-env
        // checks failed.
        messages.mergeFrom(analyzeBuiltinCodeEnv(exclusionList));

        return messages;
    }

    /**
     * Keeps only the check functions whose code is not in the exclusion list.
     */
    private List<Function<CodeEnvFacade, Stream<InfoMessage>>> buildChecksList(Set<String> exclusionList) {
        return codeToCheckFunctionMap.entrySet().stream().filter(entry ->
                !exclusionList.contains(entry.getKey().getCode())
        ).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /**
     * Unchecked wrapper so that IOException can cross stream lambdas and be caught in runAnalysis.
     */
    private static class InternalException extends RuntimeException {
        InternalException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Generate a list of all code env facade instances corresponding
     * to all python code envs of the current node.
     * In particular, for automation node, if the code env is versioned, we look at ALL versions.
     */
    private Stream<CodeEnvFacade> generateCodeEnvFacadesToBeChecked() {
        try {
            // Only DESIGN and AUTOMATION nodes have code envs to inspect.
            switch (installationInformation.getNodeType()) {
                case DESIGN -> {
                    // one facade per python code env, without version
                    return designNodeCodeEnvsService.listCodeEnvs().stream().
                            filter(codEnv -> codEnv.envLang.equals(CodeEnvModel.EnvLang.PYTHON))
                            .map(this::buildDesignerNodeCodeEnvFacade);
                }
                case AUTOMATION -> {
                    // a code env may produce several facades, one per version
                    return automationNodeCodeEnvsService.listCodeEnvs().stream()
                            .filter(codEnv -> codEnv.envLang.equals(CodeEnvModel.EnvLang.PYTHON))
                            .flatMap(this::buildAutomationNodeCodeEnvFacades);
                }
                default -> {
                    // no code envs on other node types
                    return Stream.empty();
                }
            }
        } catch (IOException e) {
            throw new InternalException(e);
        }
    }

    /**
     * For a design code env, create the corresponding facade.
     * <p>
     * We use the fact that the {@link #designNodeCodeEnvsService}'s getPythonEnvForUI method
     * returns a {@link com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv} with an inner {@link com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc}.
     * We do this to build a facade which gets the package list and the interpreter and custom interpreter.
     */
    private CodeEnvFacade buildDesignerNodeCodeEnvFacade(CodeEnvModel.CodeEnvListItem codeEnv) {
        try {
            // The UI env is fetched once, when the facade is built. The getters then read that
            // snapshot.
            CodeEnvModel.DesignUIPythonEnv pyEnv = designNodeCodeEnvsService.getPythonEnvForUI(codeEnv.envName, false);
            return new CodeEnvFacade() {
                @Override
                public String getInstalledPackageList() {
                    return pyEnv.actualPackageList;
                }

                @Override
                public @Nullable String getVersion() {
                    // Design envs are not versioned, so messages name the env without a version.
                    return null;
                }

                @Override
                public String getName() {
                    return codeEnv.envName;
                }

                @Override
                public StandardPythonInterpreter getPythonInterpreter() {
                    // The cast throws ClassCastException if desc is not a PythonEnvDesc. Only
                    // PYTHON envs reach here through the filter.
                    return ((CodeEnvModel.PythonEnvDesc) pyEnv.desc).pythonInterpreter;
                }

                @Override
                public String getCustomInterpreter() {
                    return ((CodeEnvModel.PythonEnvDesc) pyEnv.desc).customInterpreter;
                }

                @Override
                public CodeEnvModel.EnvLang getEnvLang() {
                    return codeEnv.envLang;
                }
            };
        } catch (IOException e) {
            throw new InternalException(e);
        }
    }

    /**
     * For a given automation code env, list its version and builds a {@link CodeEnvFacade} for each of these versions.
     * <p>
     * We use the fact that the {@link #automationNodeCodeEnvsService}'s getPythonEnvForUI method
     * returns a {@link com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnv} with an inner list of
     * versions that are themselves instance of {@link com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion}
     * with an inner {@link com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc}.
     * We do this to build a facade which gets the package list and the interpreter and custom interpreter.
     */
    private Stream<CodeEnvFacade> buildAutomationNodeCodeEnvFacades(CodeEnvModel.CodeEnvListItem codeEnv) {
        try {
            CodeEnvModel.AutomationUIPythonEnv uiEnv =
                    automationNodeCodeEnvsService.getPythonEnvForUI(codeEnv.envName, false);
            // Deployment modes other than the two below produce no facade.
            switch (uiEnv.deploymentMode) {
                case AUTOMATION_SINGLE -> {
                    //only one version, which may be missing.
                    //We build a stream from the nullable which may produce one facade.
                    return Optional.ofNullable(uiEnv.currentVersion)
                            .map(pythonEnvVersion -> buildCodeEnvFacade(codeEnv, pythonEnvVersion))
                            .stream();
                }
                case AUTOMATION_VERSIONED -> {
                    //one facade per version of the code env
                    return uiEnv.versions.stream().map(pythonEnvVersion -> buildCodeEnvFacade(codeEnv, pythonEnvVersion));
                }
            }
            return Stream.empty();
        } catch (Exception e) {
            throw new InternalException(e);
        }
    }

    /**
     * Build a single {@link CodeEnvFacade} from the supplied code env and version.
     */
    private CodeEnvFacade buildCodeEnvFacade(CodeEnvModel.CodeEnvListItem codeEnv, CodeEnvModel.AutomationUIPythonEnvVersion pythonEnvVersion) {
        return new CodeEnvFacade() {
            @Override
            public String getInstalledPackageList() {
                return pythonEnvVersion.actualPackageList;
            }

            @Override
            public @Nullable String getVersion() {
                return pythonEnvVersion.versionId;
            }

            @Override
            public String getName() {
                return codeEnv.envName;
            }

            @Override
            public StandardPythonInterpreter getPythonInterpreter() {
                return ((CodeEnvModel.PythonEnvDesc) pythonEnvVersion.desc).pythonInterpreter;
            }

            @Override
            public String getCustomInterpreter() {
                return ((CodeEnvModel.PythonEnvDesc) pythonEnvVersion.desc).customInterpreter;
            }

            @Override
            public CodeEnvModel.EnvLang getEnvLang() {
                return codeEnv.envLang;
            }
        };
    }

    private String buildCodeEnvReferenceForMessage(CodeEnvFacade codeEnvFacade) {
        // For example, name "foo" with version "v2" gives "code environment 'foo' version 'v2'". A
        // null version, as on design nodes, gives "code environment 'foo'".
        return Optional.ofNullable(codeEnvFacade.getVersion())
                .map(version ->
                        String.format("code environment '%s' version '%s'", codeEnvFacade.getName(), version))
                .orElse(String.format("code environment '%s'", codeEnvFacade.getName()));
    }

    private Stream<InfoMessage> generateManualPySparkInstallationMessages(CodeEnvFacade codeEnvFacade) {
        if (codeEnvFacade.getEnvLang() == CodeEnvModel.EnvLang.PYTHON && isPySparkInstalled(codeEnvFacade.getInstalledPackageList()))
        {
            return Stream.of(InfoMessage.warning(Codes.WARN_MISC_CODE_ENV_USES_PYSPARK,
                    String.format("pyspark is explicitly installed in the %s. It is not recommended to install pyspark manually.",
                            buildCodeEnvReferenceForMessage(codeEnvFacade)))
            );
        }
        return Stream.empty();
    }

    /**
     * Returns the python interpreter version or name (e.g. "Python 2.7") if it is deprecated,
     * otherwise an empty stream.
     */
    private Stream<String> returnInterpreterVersionIfDeprecate(CodeEnvFacade codeEnvFacade) {
        StandardPythonInterpreter pythonInterpreter = codeEnvFacade.getPythonInterpreter();
        // CUSTOM interpreters run the binary to read sys.version. Any failure, including
        // unparseable output, is logged and the env is skipped rather than failing the check.
        if (pythonInterpreter.equals(StandardPythonInterpreter.CUSTOM)) {
            try {
                String interpreterVersion = pythonEnvironmentInformation.getPythonVersion(codeEnvFacade.getCustomInterpreter());
                return isPythonVersionDeprecated(interpreterVersion)
                        ? Stream.of(interpreterVersion)
                        : Stream.empty();
            } catch (Exception e) {
                logger.warn("Unable to get python version for custom interpreter: " + codeEnvFacade.getCustomInterpreter(), e);
                return Stream.empty();
            }
        }
        // Standard interpreters rely on the enum's isDeprecated and are reported by friendly name.
        return codeEnvFacade.getPythonInterpreter().isDeprecated()
                ? Stream.of(getPythonInterpreterFriendlyName(codeEnvFacade.getPythonInterpreter()))
                : Stream.empty();
    }

    /**
     * Produces one summary line, e.g. "code environment 'foo' version 'v2': Python 2.7". It
     * returns empty when the code is excluded, the env is not python, or the interpreter is not
     * deprecated.
     */
    private Optional<String> collectDeprecatedInterpreterReference(Set<String> exclusionList, CodeEnvFacade codeEnvFacade) {
        if (!exclusionList.contains(Codes.WARN_MISC_CODE_ENV_DEPRECATED_INTERPRETER.getCode())
            && (codeEnvFacade.getEnvLang() == CodeEnvModel.EnvLang.PYTHON))
        {
            return returnInterpreterVersionIfDeprecate(codeEnvFacade)
                    .findFirst()
                    .map(interpreterVersion ->
                            String.format("%s: %s", buildCodeEnvReferenceForMessage(codeEnvFacade), interpreterVersion)
                    );
        } else {
            return Optional.empty();
        }
    }

    /**
     * A null package list counts as "not installed" and is logged.
     */
    private boolean isPySparkInstalled(String actualPackageList) {
        if (null == actualPackageList) {
            logger.warn("Code env package list is null.");
            return false;
        }
        BufferedReader reader = new BufferedReader(new StringReader(actualPackageList));
        // Matches only lines that start exactly with "pyspark==", the pip freeze pin format. Other
        // spellings such as "pyspark @ ..." or a different case do not match.
        return reader.lines().anyMatch(s -> s.startsWith("pyspark=="));
    }

    private void addDeprecatedInterpreterWarning(SanityCheckInfoMessages messages, Set<String> exclusionList, List<String> deprecatedInterpreterCodeEnvReferences) {
        if (exclusionList.contains(Codes.WARN_MISC_CODE_ENV_DEPRECATED_INTERPRETER.getCode())
            || deprecatedInterpreterCodeEnvReferences.isEmpty())
        {
            return;
        }
        // Emits a single warning listing every reference, one per line. The text is HTML-escaped
        // because names and version strings come from env data and command output.
        messages.withHTMLAndExtraInfo(InfoMessage.Severity.WARNING,
                Codes.WARN_MISC_CODE_ENV_DEPRECATED_INTERPRETER,
                "<p>Some code environments use a deprecated python interpreter.</p>",
                "Code environments using deprecated python interpreters",
                String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(
                        String.join("\n", deprecatedInterpreterCodeEnvReferences))));
    }

    /**
     * Return a message "built-in code env" with the python version
     * if the built-in python version is deprecated.
     */

    private Optional<String> collectBuiltinDeprecatedInterpreterReference(Set<String> exclusionList) {
        // Unlike custom interpreters, a failure here is rethrown as InternalException and aborts
        // the per-env pass in runAnalysis.
        if (exclusionList.contains(Codes.WARN_MISC_CODE_ENV_DEPRECATED_INTERPRETER.getCode())) {
            return Optional.empty();
        }
        try {
            String interpreterVersion = pythonEnvironmentInformation.getPythonVersion();
            return isPythonVersionDeprecated(interpreterVersion)
                    ? Optional.of(String.format("python built-in code environment: %s", interpreterVersion))
                    : Optional.empty();
        } catch (Exception e) {
            logger.error("Unable to analyse built-in env", e);
            throw new InternalException(e);
        }
    }

    /**
     * Returns messages about the state of the built-in code env.
     * <p>
     * Depending on the exclusion list, it may try to list packages that were manually installed.
     * If this command fails, it adds a fatal message to the returned section BUT
     * does not make the other checks fail.
     */
    private SanityCheckInfoMessages analyzeBuiltinCodeEnv(Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        if (!exclusionList.contains(Codes.WARN_MISC_CODE_ENV_BUILTIN_MODIFIED.getCode())) {
            try {
                String listOfManuallyInstalledPackages = pythonEnvironmentInformation
                        .getListOfManuallyInstalledPackages();
                // setuptools pins are ignored. Splitting on \R handles both \n and \r\n, and the
                // remaining lines are rejoined with \n. If setuptools was the only entry, the
                // result is empty and no warning is emitted.
                if (listOfManuallyInstalledPackages != null && listOfManuallyInstalledPackages.contains("setuptools==")) {
                    listOfManuallyInstalledPackages = Arrays.stream(listOfManuallyInstalledPackages.split("\\R"))
                            .filter(packageLine -> !packageLine.startsWith("setuptools=="))
                            .collect(Collectors.joining("\n"));
                }
                // A null or whitespace-only pip output means nothing was installed manually.
                if (StringUtils.isNotBlank(listOfManuallyInstalledPackages)) {
                    messages.withHTMLAndExtraInfo(
                            InfoMessage.Severity.WARNING,
                            Codes.WARN_MISC_CODE_ENV_BUILTIN_MODIFIED,
                            "<p>The python built-in code environment should not be modified"
                            + " but it looks like packages have been installed manually."
                            + " It is recommended to use a custom code environment instead.</p>",
                            "List of manually installed packages",
                            String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(listOfManuallyInstalledPackages))
                    );
                }
            } catch (Exception e) {
                logger.error("Unable to analyse built-in env", e);
                // A failure affects only this section's messages, as a fatal message, and never
                // the per-env results.
                messages.addMessage(createFatalMessage(e));
            }
        }
        return messages;
    }

    /**
     * Test if a python version string in the form major.minor.patch is older than 3.9.
     * <p>
     * pre:
     * <ul>
     *     <li>the whole string must start with a number e.g. '3.10.0 (main, Oct  3 2022, 21:55:13) [GCC 11.2.0]'</li>
     *     <li>the string representation of the version must follow the major.minor.patch convention (e.g '3.10.1')</li>
     *     <li>the minor and major version must be numbers.</li>
     * </ul>
     * Throws an {@link IllegalStateException} if the string cannot be parsed.
     */
    private boolean isPythonVersionDeprecated(String pythonVersion) {
        // The major version is a single digit, and a literal space must follow the patch number.
        // (?s) lets ".*" span the newline that print appends. Output such as "3.9.0" with no
        // trailing build info fails the match.
        Pattern pattern = Pattern.compile("(?s)(?<major>\\d)\\.(?<minor>\\d+)\\.(?<patch>\\d+) .*");
        Matcher matcher = pattern.matcher(pythonVersion);
        if (matcher.matches()) {
            int major = Integer.parseInt(matcher.group("major"));
            int minor = Integer.parseInt(matcher.group("minor"));
            // && binds tighter than ||, so this reads major < 3 || (major == 3 && minor < 9). For
            // example, "3.8.10 (default, ...)" is deprecated, while "3.10.0 (main, ...)" is not
            // because 10 >= 9.
            return (major < 3) || (major == 3) && (minor < 9);
        } else {
             throw new IllegalStateException("Could not parse command output: " + pythonVersion);
        }
    }

    /**
     * Generate a user-readable python version for a given interpreter type.
     * <p>
     * Watch out if the supported versions change: this method must match the supported list and the deprecated list.
     */
    private String getPythonInterpreterFriendlyName(StandardPythonInterpreter pythonInterpreter) {
       String interpreterName = pythonInterpreter.name();
       // Unlisted interpreter names map to "". A deprecated one would then be reported as "...: "
       // with no version.
       return switch(interpreterName) {
           case "PYTHON27" -> "Python 2.7";
           case "PYTHON35" -> "Python 3.5";
           case "PYTHON36" -> "Python 3.6";
           case "PYTHON37" -> "Python 3.7";
           case "PYTHON38" -> "Python 3.8";
           case "PYTHON39" -> "Python 3.9";
           case "PYTHON310" -> "Python 3.10";
           case "PYTHON311" -> "Python 3.11";
           case "PYTHON312" -> "Python 3.12";
           case "PYTHON313" -> "Python 3.13";
           case "PYTHON314" -> "Python 3.14";
           default -> "";
       };
    }

    /**
     * getCode returns the constant name, which is the key matched against the exclusion list.
     * Renaming a constant changes the exclusion key.
     */
    public  enum Codes implements InfoMessage.MessageCode {

        ///////////////////
        //  Code Envs    //
        ///////////////////

        WARN_MISC_CODE_ENV_DEPRECATED_INTERPRETER(
                "Code Envs - Deprecated Python version in Code Env",
                InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_CODE_ENV_USES_PYSPARK(
                "Code Envs - Pyspark explicitly installed in Code Env",
                InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_CODE_ENV_BUILTIN_MODIFIED(
                "Code Envs - Built-in code env modified",
                InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),

        /**
         * The lone semicolon ends the constant list, so new constants can be added with a trailing
         * comma.
         */
        ;
        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }
}
