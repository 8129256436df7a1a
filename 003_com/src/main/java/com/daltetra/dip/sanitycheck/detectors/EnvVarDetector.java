/*
 * Sanity-check detector that inspects the server JVM's own environment variable names. It warns
 * when a name does not fully match the allowed-name pattern used for Kubernetes execution, because
 * such variables are dropped from containerized jobs. runAnalysis returns no messages when the
 * exclusion list covers its only code. Otherwise it filters System.getenv() keys through the
 * pattern and a fixed exemption list. Any names left are reported in one HTML warning, escaped and
 * listed one per line.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class EnvVarDetector implements SanityCheckDetectorBase {

    /**
     * Each constant carries its title and fixability. getCode returns the constant name, which is
     * the string matched against exclusion list entries.
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_MISC_ENVVAR_SPECIAL_CHAR("Environment variables with special characters", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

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

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        // Lists every code this detector can emit, so callers can offer them for exclusion.
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        final var messages = new SanityCheckInfoMessages();

        // Check for nastyEnvvars in the UI.

        // Run such a check only if skipping every category of SanityCheckDetectorBase is not requested
        if (exclusionList.containsAll(
                Arrays.stream(Codes.values()).map(InfoMessage.MessageCode::getCode).collect(Collectors.toList()))) {
            // With a single code, this early return covers the same case as the contains check
            // below.
            return messages;
        }

        if (!exclusionList.contains(Codes.WARN_MISC_ENVVAR_SPECIAL_CHAR.getCode())) {
            // Reads the environment of this server process, not of any container.
            Map<String, String> env = System.getenv();

            // Matched by exact name, so this variable is never reported, whatever the pattern
            // says.
            List<String> excludedEnvVars = Arrays.asList("BASH_FUNC_which%%");

            // String.matches requires the whole name to match the pattern's string form, so a name
            // that matches only in part is still reported.
            List<String> nastyEnvVars = env.keySet()
                    .stream()
                    .filter(key -> !key.matches(KubernetesExecUtils.ALLOWED_ENV_VARS.toString()))
                    .filter(key -> !excludedEnvVars.contains(key))
                    .collect(Collectors.toList());

            // Names are joined with newlines and HTML-escaped before being wrapped in pre, so
            // characters such as < or & in a name show as text.
            if (!nastyEnvVars.isEmpty()) {
                messages.withHTMLAndExtraInfo(
                        InfoMessage.Severity.WARNING,
                        Codes.WARN_MISC_ENVVAR_SPECIAL_CHAR,
                        "<p>Some of your environment variables contain special characters such as "
                            + "\"%\" or start by a number, which is not supported by kubernetes. These variables "
                            + "will be suppressed in containerized jobs."
                            + "</p>",
                        "List of the environment variables",
                        String.format("<pre>%s</pre>",
                                HtmlEscapers.htmlEscaper().escape(String.join("\n", nastyEnvVars)))
                );
            }
        }

        return messages;
    }
}
