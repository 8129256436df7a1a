/*
 * Supplies cobuild tools with code environment data. It lists the environments a user may use in a
 * language together with the project's default, returns the names of environments compatible with
 * agent evaluation, and builds per-environment metadata with installed versions of requested pip
 * packages. Versions come from the environment's package list, parsed line by line for
 * name==version entries and matched on normalized names.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.code.CodeEnvsUserController;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CodeEnvsToolService {

    /**
     * Matches only exact pins such as "  numpy== 1.26.4 " (name numpy, version 1.26.4). Lines with
     * other operators, extras in brackets, direct references or text after the version do not
     * match and are skipped.
     */
    private static final Pattern PIP_PACKAGE_LINE_PATTERN =
            Pattern.compile("^\\s*([A-Za-z0-9._-]+)==\\s*(\\S+)\\s*$");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DesignNodeCodeEnvsService designNodeEnvsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ProjectsDAO projectsDAO;

    public CodeEnvsUserController.EnvNamesWithProjectDefault listEnvsWithDefault(AuthCtx authCtx, String envLang, String projectKey)
            throws IOException, DKUSecurityException {
        // The project is read in its own short read transaction. Only its code env settings are
        // used, at the end of the method.
        SerializedProject sp;
        try (Transaction ignored = transactionService.beginRead()) {
            sp = projectsDAO.getMandatory(projectKey);
        }

        // Leaves out environments managed by plugins or business apps, whether managed or not.
        Set<CodeEnvModel.CodeEnvDeploymentMode> excludedCodeEnvs = Sets.newHashSet(
                CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_MANAGED,
                CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_NON_MANAGED,
                CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_MANAGED,
                CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED);

        List<CodeEnvModel.CodeEnvListItem> codeEnvListItems = designNodeEnvsService.listCodeEnvs();
        CodeEnvsUserController.EnvNamesWithProjectDefault ret = new CodeEnvsUserController.EnvNamesWithProjectDefault();

        try (Transaction ignored = transactionService.beginRead()) {
            for (CodeEnvModel.CodeEnvListItem item : codeEnvListItems) {
                // Conditions short-circuit in order, so the privilege check runs only for
                // environments with an allowed deployment mode and the requested language. envLang
                // must be an EnvLang constant name, or valueOf throws IllegalArgumentException.
                if (excludedCodeEnvs.contains(item.deploymentMode)
                        || item.envLang != CodeEnvModel.EnvLang.valueOf(envLang)
                        || !permissionsService.hasCodeEnvPrivilege(authCtx,
                        item.envLang,
                        item.envName,
                        Privileges.CodeEnvLevelPrivilegeType.USE)) {
                    continue;
                }

                CodeEnvsUserController.EnvNameWithDesc en = new CodeEnvsUserController.EnvNameWithDesc();
                en.envName = item.envName;
                en.owner = item.owner;
                en.pythonInterpreter = item.pythonInterpreter;
                en.pythonInterpreterDeprecated = item.isPythonInterpreterDeprecated();
                ret.envs.add(en);
            }
        }

        // Resolved from the project's code env settings for the language, whether or not that
        // environment passed the filters above.
        ret.resolvedInheritDefault = new CodeEnvSelector().getProjectDefault(CodeEnvModel.EnvLang.valueOf(envLang), sp.settings.codeEnvs);
        return ret;
    }

    public Set<String> listAgentEvaluationCompatibleEnvNames(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Keeps environments flagged compatible for agent evaluation. A compatible entry with a
        // null name throws NullPointerException, and repeated names collapse into one in the set.
        return designNodeEnvsService.getEnvListWithVisualMlCompat_NT(authCtx)
                .stream()
                .filter(compatibility -> compatibility.agentEvaluation.compatible)
                .map(compatibility -> Objects.requireNonNull(compatibility.envName))
                .collect(Collectors.toUnmodifiableSet());
    }

    public CodeEnvMetadata toCodeEnvMetadata(CodeEnvsUserController.EnvNameWithDesc env, Set<String> requestedPackages) {
        // These defaults cover an empty request: no lookup, an empty map and the flag false. An
        // IOException while fetching gives an empty map with the flag set; other exceptions
        // propagate.
        Map<String, String> packageVersions = Map.of();
        boolean failedFetchingPackageVersions = false;

        if (!requestedPackages.isEmpty()) {
            try {
                packageVersions = extractRequestedPipPackageVersions(env.envName, requestedPackages);
            } catch (IOException e) {
                logger.warn("Failed fetching installed packages for environment %s".formatted(env.envName), e);
                failedFetchingPackageVersions = true;
            }
        }

        return new CodeEnvMetadata(env, failedFetchingPackageVersions, packageVersions);
    }

    private Map<String, String> extractRequestedPipPackageVersions(String envName, Set<String> requestedPackages) throws IOException {
        // Always looks up the environment as a Python one, whatever language the listing entry
        // came from.
        String installedPackages = designNodeEnvsService.getEnvForUI(CodeEnvModel.EnvLang.PYTHON, envName, false).actualPackageList;
        Map<String, String> installedPackagesByNormalizedName = parseInstalledPipPackages(installedPackages);

        // Keys keep the caller's spelling while the lookup uses the normalized form. For example,
        // requesting "Scikit_Learn" against the line "scikit-learn==1.3.0" gives "Scikit_Learn" ->
        // "1.3.0". Requested packages that are not installed are omitted.
        return requestedPackages.stream()
                .flatMap(requestedPackage -> {
                    String version = installedPackagesByNormalizedName.get(normalizePipPackageName(requestedPackage));
                    if (version == null) {
                        return Stream.empty();
                    }
                    return Stream.of(new AbstractMap.SimpleEntry<>(requestedPackage, version));
                })
                .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, String> parseInstalledPipPackages(@Nullable String installedPackages) {
        // A null, empty or whitespace-only list yields an empty map.
        if (StringUtils.isBlank(installedPackages)) {
            return Map.of();
        }

        // Splits on any line break sequence. If two lines normalize to the same name,
        // toImmutableMap throws IllegalArgumentException.
        return Stream.of(installedPackages.split("\\R"))
                .flatMap(line -> {
                    Matcher matcher = PIP_PACKAGE_LINE_PATTERN.matcher(line);
                    if (!matcher.matches()) {
                        return Stream.empty();
                    }
                    String packageName = matcher.group(1);
                    String packageVersion = matcher.group(2);
                    return Stream.of(new AbstractMap.SimpleEntry<>(normalizePipPackageName(packageName), packageVersion));
                })
                .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private String normalizePipPackageName(String packageName) {
        // Trims, lowercases with the root locale and turns underscores and dots into hyphens, so
        // "Zope.Interface" and "zope_interface" both become "zope-interface". Runs of separators
        // are kept, so "a__b" becomes "a--b".
        return packageName.trim()
                .toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replace('.', '-');
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.codeEnvsToolService");
}
