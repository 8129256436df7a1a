/*
 * Checks the local-process cgroups settings on Linux hosts and reports gaps as sanity-check
 * warnings. runAnalysis reads the settings inside a read transaction. It stops at the first
 * blocking problem: cgroups disabled, or cgroups V2 without the memory controller. Otherwise it
 * combines up to three detailed warnings: no user-independent memory limit, the largest memory
 * limit being too high for the host's RAM, and process types whose cgroup targets have no
 * memory-limited level. Memory limits are found by a version-specific key and parsed from strings
 * such as "8g" into bytes.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.CGroupSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.LocalProcessesCgroupsSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.ProcessTypeCGroupSettings;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.OperatingSystemInformation;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CGroupsConfigurationDetector implements SanityCheckDetectorBase {
    /**
     * A cgroup path template that contains this placeholder is per-user; a template without it
     * counts as user-independent, i.e. a global limit.
     */
    private static final String CGROUP_PATH_USER_PLACEHOLDER = "${user}";
    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.cgroupsdetector");
    /**
     * Accepts only whole digits followed by at most one k, m or g letter in either case, so values
     * like "max", "1.5g" or "10T" do not match and parse to 0.
     */
    private static final Pattern MEMORY_LIMIT_PATTERN = Pattern.compile("^(\\d+)([kKmMgG]?)$");
    private final TransactionService transactionService;
    private final GeneralSettingsDAO generalSettingsDAO;
    private final OperatingSystemInformation operatingSystemInformation;

    @Autowired
    public CGroupsConfigurationDetector(TransactionService transactionService, GeneralSettingsDAO generalSettingsDAO, OperatingSystemInformation operatingSystemInformation) {
        this.transactionService = transactionService;
        this.generalSettingsDAO = generalSettingsDAO;
        this.operatingSystemInformation = operatingSystemInformation;
    }

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        // Exposes every code the detector can emit, including codes whose checks are skipped on a
        // given run.
        return Arrays.asList(CGroupsConfigurationDetector.Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        // On non-Linux hosts the result is empty and the settings are never read.
        if (!operatingSystemInformation.isLinux()) {
            return messages;
        }

        // Messages whose code is in the exclusion list are dropped. Any exception raised while the
        // stream is consumed is logged and turned into one fatal message, so messages added before
        // the failure are kept.
        try {
            generateInfoMessages()
                    .filter(infoMessage -> !exclusionList.contains(infoMessage.code))
                    .forEach(messages::addMessage);
        } catch (Exception e) {
            logger.warn("Sanity check failed", e);
            messages.addMessage(createFatalMessage(e));
        }

        return messages;
    }

    /**
     * Returns a lazy stream. The mapping step in generateDetailedInfoMessages runs only when
     * runAnalysis consumes it, after the transaction below has closed. That step uses only the
     * settings object already read and the host memory figures.
     */
    private Stream<InfoMessage> generateInfoMessages() throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            LocalProcessesCgroupsSettings cgroupsSettings = generalSettingsDAO.getUnsafe().cgroupSettings;
            // With cgroups disabled, only this critical warning is returned and no other check
            // runs.
            if (!cgroupsSettings.enabled) {
                return Stream.of(
                        InfoMessage.warning(CGroupsConfigurationDetector.Codes.WARN_SECURITY_NO_CGROUPS, InfoMessage.InfoMessageWarningSeverity.CRITICAL,
                                "It is strongly recommended to enable and configure cgroups in your DSS instance. Without cgroups, there is no resource control on user processes, "
                                        + "which may lead to instability. See <a href=\"https://docs.vendor.example/dss/latest/operations/cgroups.html\" target=\"_blank\">the documentation</a> "
                                        + "for more details."));
            }

            // Under V2 without the memory controller, the detailed checks are skipped because
            // every one of them relies on memory limits.
            if (isMemoryControllerDisabledInV2(cgroupsSettings)) {
                return Stream.of(
                        InfoMessage.warning(CGroupsConfigurationDetector.Codes.WARN_SECURITY_NO_MEMORY_CONTROLLER, InfoMessage.InfoMessageWarningSeverity.HIGH,
                                "Without memory controller, cgroups V2 protection is highly incomplete. See <a href=\"https://docs.vendor.example/dss/latest/operations/cgroups.html\" target=\"_blank\">the documentation</a> "
                                        + "for more details."));
            }

            return generateDetailedInfoMessages(cgroupsSettings);
        }
    }

    private boolean isMemoryControllerDisabledInV2(LocalProcessesCgroupsSettings cgroupsSettings) {
        // Controller names are compared exactly, entry by entry, after splitting on commas. The
        // list is split under either version, but only V2 uses the result.
        List<String> v2ControllersList = Arrays.asList(cgroupsSettings.cgroupsV2Controllers.split(","));
        return cgroupsSettings.cgroupsVersion == LocalProcessesCgroupsSettings.CGroupsVersion.CGROUPS_V2 && !v2ControllersList.contains("memory");
    }

    private Stream<InfoMessage> generateDetailedInfoMessages(LocalProcessesCgroupsSettings cgroupsSettings) {
        // Warns when no cgroup whose path lacks the user placeholder carries a memory limit.
        Stream<InfoMessage> possibleNoUserIndependentMemoryLimitMessage = !containsUserIndependentMemoryLimit(cgroupsSettings) ?
                Stream.of(InfoMessage.warning(CGroupsConfigurationDetector.Codes.WARN_SECURITY_NO_USER_INDEPENDENT_MEMORY_LIMIT, InfoMessage.InfoMessageWarningSeverity.HIGH,
                        "You must have a global (used-independent) memory limit for proper protection. "
                                + "See <a href=\"https://docs.vendor.example/dss/latest/operations/cgroups.html\" target=\"_blank\">the documentation</a> for more details.")) :
                Stream.of();

        // Only the single cgroup with the largest parsed limit is tested, so at most one "too
        // high" message is produced. The limit is computed once in the filter and again in the
        // map.
        Stream<InfoMessage> possibleMemoryLimitIsTooHighMessage = findHighestMemorySetting(cgroupsSettings)
                .filter(cGroupSettings -> isMemorySettingTooHigh(findHighestMemorySetting(cGroupSettings, cgroupsSettings.cgroupsVersion)))
                .stream()
                .map(cGroupSettings -> {
                    long limit = findHighestMemorySetting(cGroupSettings, cgroupsSettings.cgroupsVersion);
                    // Total memory is queried again here and inside isMemorySettingTooHigh, rather
                    // than once per run.
                    long total = operatingSystemInformation.getTotalMemoryInBytes();
                    String limitStr = humanReadableBytes(limit);
                    String totalStr = humanReadableBytes(total);
                    String reason = explainTooHigh(limit, total);
                    return InfoMessage.warning(CGroupsConfigurationDetector.Codes.WARN_SECURITY_MEMORY_LIMIT_TOO_HIGH, InfoMessage.InfoMessageWarningSeverity.HIGH,
                            String.format(
                                    "The memory limit for cgroup path <b>\"%s\"</b> is set to <b>%s</b>, which is too high given the host total memory (<b>%s</b>).<br>Reason: %s.<br>See <a href=\"https://docs.vendor.example/dss/latest/operations/cgroups.html\" target=\"_blank\">the documentation</a> for more details.",
                                    cGroupSettings.cgroupPathTemplate, limitStr, totalStr, reason));
                });

        // Holds path templates exactly as written, placeholders included, for exact string
        // matching against the process-type targets.
        Set<String> allCgroupsWithMemorySettings = computeAllCgroupsWithMemorySettings(cgroupsSettings);
        // Names keep the declaration order of ProcessTypeWithMemoryChecks, which fixes the line
        // order shown in the message.
        List<String> processTypesWithoutMemoryLimit = Arrays.stream(ProcessTypeWithMemoryChecks.values())
                .filter(processType -> !hasApplicableMemoryLimit(processType, cgroupsSettings, allCgroupsWithMemorySettings))
                .map(processType -> processType.nameInSettingsUI)
                .collect(Collectors.toCollection(ArrayList::new));
        // All uncovered process types go into one message, as HTML-escaped, newline-separated
        // names inside a pre block.
        Stream<InfoMessage> possibleProcessTypeWithoutLimitMessages = processTypesWithoutMemoryLimit.isEmpty() ?
                Stream.empty() :
                Stream.of(new SanityCheckInfoMessages.InfoMessageWithExtraInfo(InfoMessage.Severity.WARNING,
                        CGroupsConfigurationDetector.Codes.WARN_SECURITY_PROCESS_TYPE_WITHOUT_MEMORY_LIMIT, InfoMessage.InfoMessageWarningSeverity.HIGH,
                        "Some process types have no applicable memory limit and may cause instability. See <a href=\"https://docs.vendor.example/dss/latest/operations/cgroups.html\" target=\"_blank\">the documentation</a> for more details.",
                        "Process types with no applicable memory limit",
                        String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", processTypesWithoutMemoryLimit)))));

        // Message order: global-limit warning, then too-high limit, then uncovered process types;
        // each part holds zero or one message.
        return Stream.of(possibleNoUserIndependentMemoryLimitMessage, possibleMemoryLimitIsTooHighMessage, possibleProcessTypeWithoutLimitMessages)
                .flatMap(i -> i);
    }

    /**
     * A process type is covered when any of its target paths, or any ancestor of one, equals a
     * memory-limited cgroup path. For example, target "memory/DSS/${user}" expands to
     * "memory/DSS/${user}", "memory/DSS" and "memory", so a limited cgroup "memory/DSS" covers it.
     * A process type with no targets is never covered.
     */
    private boolean hasApplicableMemoryLimit(ProcessTypeWithMemoryChecks processType, LocalProcessesCgroupsSettings cgroupsSettings, Set<String> allCgroupsWithMemorySettings) {
        Set<String> allPossibleCgroupHierarchyMatches = processType.cgroupSettingsExtractor.apply(cgroupsSettings).targets.stream()
                .map(processTypeCGroupTarget -> processTypeCGroupTarget.cgroupPathTemplate)
                .flatMap(this::computeAllLevelsForPath)
                .collect(Collectors.toSet());
        return allPossibleCgroupHierarchyMatches.stream().anyMatch(allCgroupsWithMemorySettings::contains);
    }

    private Stream<String> computeAllLevelsForPath(String path) {
        // Splits on "/" and rejoins every prefix, longest first: "a/b/c" gives "a/b/c", "a/b",
        // "a".
        return computeRecursivelyAllLevelsForPath(Arrays.asList(path.split("/"))).map(pathElementList -> String.join("/", pathElementList));
    }

    private Stream<List<String>> computeRecursivelyAllLevelsForPath(List<String> pathElementsList) {
        // A single element is the top level and ends the recursion; each other call adds the
        // current list and then recurses on the list minus its last element.
        if (pathElementsList.size() == 1) {
            return Stream.of(pathElementsList);
        } else {
            List<String> parentPath = pathElementsList.subList(0, pathElementsList.size() - 1);
            return Stream.concat(
                    Stream.of(pathElementsList),
                    computeRecursivelyAllLevelsForPath(parentPath));
        }
    }

    /**
     * Only cgroups that pass hasMemoryLimit count, so under V1 their paths all start with
     * "memory/".
     */
    private Set<String> computeAllCgroupsWithMemorySettings(LocalProcessesCgroupsSettings cgroupsSettings) {
        return cgroupsSettings.cgroups.stream()
                .filter(cGroupSettings -> hasMemoryLimit(cGroupSettings, cgroupsSettings.cgroupsVersion))
                .map(cGroupSettings -> cGroupSettings.cgroupPathTemplate)
                .collect(Collectors.toSet());
    }

    /**
     * True when at least one cgroup is both user-independent and memory-limited.
     */
    private boolean containsUserIndependentMemoryLimit(LocalProcessesCgroupsSettings cgroupsSettings) {
        return cgroupsSettings.cgroups.stream()
                .filter(this::isUserIndependent)
                .anyMatch(cGroupSettings -> hasMemoryLimit(cGroupSettings, cgroupsSettings.cgroupsVersion));
    }

    private boolean isUserIndependent(CGroupSettings cGroupSettings) {
        return !cGroupSettings.cgroupPathTemplate.contains(CGROUP_PATH_USER_PLACEHOLDER);
    }

    /**
     * Only the presence of the key matters, not its value, so an entry such as "max" that parses
     * to 0 still counts as a limit. Under V1 the path must also start with "memory/"; under V2 any
     * path qualifies.
     */
    private boolean hasMemoryLimit(CGroupSettings cGroupSettings, LocalProcessesCgroupsSettings.CGroupsVersion cGroupsVersion) {
        String memoryLimitKey = getMemoryLimitKey(cGroupsVersion);
        return cGroupSettings.limits.stream()
                .anyMatch(simpleKeyValue -> simpleKeyValue.key.equals(memoryLimitKey) && (cGroupsVersion == LocalProcessesCgroupsSettings.CGroupsVersion.CGROUPS_V2
                        || cGroupSettings.cgroupPathTemplate.startsWith("memory/")));
    }

    /**
     * Picks the memory-limited cgroup with the largest parsed limit, or an empty Optional when no
     * cgroup has one.
     */
    private Optional<CGroupSettings> findHighestMemorySetting(LocalProcessesCgroupsSettings cgroupsSettings) {
        return cgroupsSettings.cgroups.stream()
                .filter(cGroupSettings -> hasMemoryLimit(cGroupSettings, cgroupsSettings.cgroupsVersion))
                .max((cgroupSetting1, cgroupSettings2) -> Long.signum(findHighestMemorySetting(cgroupSetting1, cgroupsSettings.cgroupsVersion) - findHighestMemorySetting(cgroupSettings2, cgroupsSettings.cgroupsVersion)));
    }

    /**
     * Takes the maximum over all entries with the memory key, because one cgroup may list the key
     * more than once. Returns 0 when none match or none parse.
     */
    private long findHighestMemorySetting(CGroupSettings cGroupSettings, LocalProcessesCgroupsSettings.CGroupsVersion cGroupsVersion) {
        String memoryLimitKey = getMemoryLimitKey(cGroupsVersion);
        return cGroupSettings.limits.stream()
                .filter(simpleKeyValue -> simpleKeyValue.key.equals(memoryLimitKey))
                .map(simpleKeyValue -> parseMemorySetting(simpleKeyValue.value))
                .max(Comparator.naturalOrder())
                .orElse(0L);
    }

    /**
     * Example: "512m" matches with digits "512" and unit "m", giving 512 × 1024² = 536870912
     * bytes. Non-matching text and digit strings too long for a long both yield 0.
     */
    private long parseMemorySetting(String memorySetting) {
        Matcher matcher = MEMORY_LIMIT_PATTERN.matcher(memorySetting);
        if (matcher.matches()) {
            try {
                long numericValue = Long.parseLong(matcher.group(1));
                // The exponent is 0 to 3, so the double from Math.pow is an exact power of 1024
                // before the cast.
                long multiplier = (long) Math.pow(1024, powerForMemoryUnit(matcher.group(2)));
                return numericValue * multiplier;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * An empty unit group falls to the default, so bare digits are read as bytes.
     */
    private long powerForMemoryUnit(String unit) {
        switch (unit.toLowerCase()) {
            case "k":
                return 1;
            case "m":
                return 2;
            case "g":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Threshold by host size: below 32 GB a limit over 15 GB is flagged; 32–64 GB, over 40 GB; up
     * to 96 GB, within 24 GB of the total (an 80 GB host flags limits above 56 GB); above 96 GB,
     * over 70% (a 128 GB host flags limits above 89.6 GB).
     */
    private boolean isMemorySettingTooHigh(long memorySettingInBytes) {
        final long SIZE_15GB_IN_BYTES = 15L * 1024 * 1024 * 1024;
        final long SIZE_24GB_IN_BYTES = 24L * 1024 * 1024 * 1024;
        final long SIZE_32GB_IN_BYTES = 32L * 1024 * 1024 * 1024;
        final long SIZE_40GB_IN_BYTES = 40L * 1024 * 1024 * 1024;
        final long SIZE_64GB_IN_BYTES = 64L * 1024 * 1024 * 1024;
        final long SIZE_96GB_IN_BYTES = 96L * 1024 * 1024 * 1024;

        long totalMemoryInBytes = operatingSystemInformation.getTotalMemoryInBytes();

        if (totalMemoryInBytes < SIZE_32GB_IN_BYTES) { // Machines with less than 32GB: 15GB limit
            return memorySettingInBytes > SIZE_15GB_IN_BYTES;
        } else if (totalMemoryInBytes <= SIZE_64GB_IN_BYTES) { // Machines with up to 64GB: 40GB limit
            return memorySettingInBytes > SIZE_40GB_IN_BYTES;
        } else if (totalMemoryInBytes <= SIZE_96GB_IN_BYTES) { // Machines with up to 96GB: keep at least 24GB free
            return memorySettingInBytes > totalMemoryInBytes - SIZE_24GB_IN_BYTES;
        } else { // Machines with more than 96GB: 70% of total memory
            return memorySettingInBytes > totalMemoryInBytes * 0.7;
        }
    }

    /**
     * These are the memory-limit file names from the cgroup V1 and V2 interfaces; any other
     * version value yields null.
     */
    private String getMemoryLimitKey(LocalProcessesCgroupsSettings.CGroupsVersion cGroupsVersion) {
        switch (cGroupsVersion) {
            case CGROUPS_V1:
                return "memory.limit_in_bytes";
            case CGROUPS_V2:
                return "memory.max";
            default:
                return null;
        }
    }

    /**
     * The exponent is the integer part of log base 1024. For example, 536870912 bytes gives
     * exponent 2, prefix "M" and "512.0 MB". String.format uses the default locale, so the decimal
     * separator can vary.
     */
    private String humanReadableBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = ("" + "KMGTPE".charAt(exp - 1));
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * Repeats the host-size branches of isMemorySettingTooHigh to choose a reason text, checking
     * both values in each branch. The last string is used only if none of the four conditions
     * holds.
     */
    private String explainTooHigh(long memorySettingInBytes, long totalMemoryInBytes) {
        final long SIZE_15GB = 15L * 1024 * 1024 * 1024;
        final long SIZE_24GB = 24L * 1024 * 1024 * 1024;
        final long SIZE_32GB = 32L * 1024 * 1024 * 1024;
        final long SIZE_40GB = 40L * 1024 * 1024 * 1024;
        final long SIZE_64GB = 64L * 1024 * 1024 * 1024;
        final long SIZE_96GB = 96L * 1024 * 1024 * 1024;

        if (totalMemoryInBytes < SIZE_32GB && memorySettingInBytes > SIZE_15GB) {
            return "limit > 15 GB on a host with less than 32 GB of RAM";
        } else if (totalMemoryInBytes <= SIZE_64GB && memorySettingInBytes > SIZE_40GB) {
            return "limit > 40 GB on a host with ≤ 64 GB of RAM";
        } else if (totalMemoryInBytes <= SIZE_96GB && memorySettingInBytes > (totalMemoryInBytes - SIZE_24GB)) {
            return "limit within 24 GB of total memory (≤ 96 GB host)";
        } else if (totalMemoryInBytes > SIZE_96GB && memorySettingInBytes > (totalMemoryInBytes * 0.7)) {
            return "limit exceeds 70% of total system memory";
        } else {
            return "limit too close to total available memory";
        }
    }

    /**
     * Each code carries a display title and a fixability category; getCode returns the constant's
     * name.
     */
    enum Codes implements InfoMessage.MessageCode {
        WARN_SECURITY_NO_CGROUPS("Resources Control - Cgroups support is disabled", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_SECURITY_NO_MEMORY_CONTROLLER("Resources Control - Cgroups memory controller is not enabled", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_SECURITY_NO_USER_INDEPENDENT_MEMORY_LIMIT("Resources Control - Cgroups configuration incomplete: No global memory limit", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_SECURITY_MEMORY_LIMIT_TOO_HIGH("Resources Control - Cgroups configuration incomplete: One of the memory limits is too high", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_SECURITY_PROCESS_TYPE_WITHOUT_MEMORY_LIMIT("Resources Control - Cgroups configuration incomplete: Some process types are not memory-limited", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        public String getCode() {
            return name();
        }

        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return this.fixability;
        }
    }

    /**
     * Lists the process types whose memory coverage is checked. Each entry pairs a function that
     * selects that type's section of the settings with the name shown in the warning.
     */
    private enum ProcessTypeWithMemoryChecks {
        IN_MEMORY_MACHINE_LEARNING(cgroupsSettings -> cgroupsSettings.mlKernels, "In-memory machine learning & Generative AI"),
        PYTHON_PLUS_R_RECIPES(cgroupsSettings -> cgroupsSettings.pythonRRecipes, "Python + R recipes"),
        PYSPARK_PLUS_SPARKR_PLUS_SPARKLYR_RECIPES(cgroupsSettings -> cgroupsSettings.pythonRSparkRecipes, "PySpark + SparkR + Sparklyr recipes"),
        PYTHON_SCENARIOS(cgroupsSettings -> cgroupsSettings.pythonScenarios, "Scenarios (Python steps & triggers)"),
        JUPYTER_KERNELS(cgroupsSettings -> cgroupsSettings.jupyterKernels, "Jupyter kernels (Python, R, Scala)"),
        IN_MEMORY_ML_RECIPES(cgroupsSettings -> cgroupsSettings.mlRecipes, "In-memory ML recipes (train, score)"),
        PYTHON_MACROS(cgroupsSettings -> cgroupsSettings.pythonMacros, "Python macros"),
        RMARKDOWN_BUILDERS(cgroupsSettings -> cgroupsSettings.rmarkdownBuilders, "RMarkdown builders"),
        WEBAPP_BACKENDS(cgroupsSettings -> cgroupsSettings.webappDevBackends, "Webapp backends"),
        METRICS_AND_CHECKS(cgroupsSettings -> cgroupsSettings.metricsChecks, "Metrics & Checks"),
        INTERACTIVE_STATISTICS(cgroupsSettings -> cgroupsSettings.eda, "Interactive statistics"),
        IN_MEMORY_STATISTICS_RECIPES(cgroupsSettings -> cgroupsSettings.edaRecipes, "In-memory statistics recipes (incl. PCA)"),
        DEPLOYMENT_HOOKS(cgroupsSettings -> cgroupsSettings.deploymentHooks, "Deployment hooks"),
        DEV_LAMBDA_SERVER(cgroupsSettings -> cgroupsSettings.devLambdaServer, "Dev lambda server"),
        PROJECT_STANDARDS(cgroupsSettings -> cgroupsSettings.projectStandards, "Project standards"),
        CUSTOM_PYTHON_DATA_ACCESS_COMPONENTS(cgroupsSettings -> cgroupsSettings.customPythonDataAccessComponents, "Custom Python data access components (FS providers, datasets, exporters, formats)"),
        STORIES_JOBS(cgroupsSettings -> cgroupsSettings.storiesJobs, "Stories jobs (chrome, clickhouse)");

        /**
         * Applied in hasApplicableMemoryLimit to reach the cgroup targets configured for this
         * process type.
         */
        final Function<LocalProcessesCgroupsSettings, ProcessTypeCGroupSettings> cgroupSettingsExtractor;
        final String nameInSettingsUI;

        ProcessTypeWithMemoryChecks(Function<LocalProcessesCgroupsSettings, ProcessTypeCGroupSettings> cgroupSettingsExtractor, String nameInSettingsUI) {
            this.cgroupSettingsExtractor = cgroupSettingsExtractor;
            this.nameInSettingsUI = nameInSettingsUI;
        }
    }
}
