/*
 * Builds the YAML for a Kubernetes container securityContext from key/value settings read through
 * a KubernetesPropertySource. toYaml returns a non-blank "containerSecurityContext" override
 * unchanged once it parses as a single top-level securityContext mapping. Otherwise
 * toGeneratedYaml builds a JSON object from separate keys (read-only root filesystem, privilege
 * escalation, capabilities, seccomp and AppArmor profiles, SELinux options) and converts it to
 * YAML. Invalid settings throw IllegalConfigurationException while the YAML is being built. The
 * property source is the only state, and it is queried on every call.
 */
package com.daltetra.dip.containers.exec.kubernetes;

import com.daltetra.dip.containers.exec.YamlUtils;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class KubernetesContainerSecurityContext {
    private static final DKULogger logger = DKULogger.getLogger("dku.containers.kubernetes");
    /**
     * After normalization, a capability name must start with an uppercase letter and contain only
     * uppercase letters and underscores, e.g. "NET_ADMIN"; digits or dashes are rejected.
     */
    private static final Pattern ALLOWED_LINUX_CAPABILITY = Pattern.compile("[A-Z][A-Z_]*");
    private final KubernetesPropertySource kubernetesPropertySource;

    public KubernetesContainerSecurityContext(KubernetesPropertySource kubernetesPropertySource) {
        this.kubernetesPropertySource = kubernetesPropertySource;
    }

    /**
     * An empty string stays present here, which profileJsonObject relies on to tell an explicitly
     * empty type from an unset one.
     */
    private Optional<String> getPropertyOptional(String key) {
        return Optional.ofNullable(kubernetesPropertySource.getProperty(key));
    }

    /**
     * Treats null, empty and whitespace-only values alike as absent.
     */
    private Optional<String> getNonBlankProperty(String key) {
        return getPropertyOptional(key).filter(StringUtils::isNotBlank);
    }

    /**
     * An override replaces generation entirely, so none of the individual keys are read when it is
     * set; a malformed override throws rather than falling back to the generated YAML.
     */
    public String toYaml() {
        return getNonBlankProperty("containerSecurityContext")
                .map(securityContextOverride -> {
                    KubernetesSecurityContextUtils.throwExceptionIfSecurityContextIsNotValid(securityContextOverride, "containerSecurityContext");
                    return securityContextOverride;
                })
                .orElseGet(this::toGeneratedYaml);
    }

    /**
     * readOnlyRootFilesystem is written only when true, while allowPrivilegeEscalation is always
     * written. The object is wrapped under a securityContext key so it has the same shape that
     * toYaml accepts for an override.
     */
    private String toGeneratedYaml() {
        var containerSecurityContext = new JsonObject();
        if (kubernetesPropertySource.isReadOnlyRootFilesystem()) {
            containerSecurityContext.addProperty("readOnlyRootFilesystem", true);
        }

        containerSecurityContext.addProperty("allowPrivilegeEscalation", allowPrivilegeEscalation());
        capabilities().ifPresent(capabilities -> containerSecurityContext.add("capabilities", capabilities.toJson()));
        profileJsonObject("seccompProfile", true)
                .ifPresent(seccompProfileJson -> containerSecurityContext.add("seccompProfile", seccompProfileJson));
        profileJsonObject("appArmorProfile", false)
                .ifPresent(appArmorProfileJson -> containerSecurityContext.add("appArmorProfile", appArmorProfileJson));
        seLinuxOptionsJson()
                .ifPresent(seLinuxOptionsJson -> containerSecurityContext.add("seLinuxOptions", seLinuxOptionsJson));

        var securityContextWrapper = new JsonObject();
        securityContextWrapper.add("securityContext", containerSecurityContext);
        return new YamlUtils().jsonObjectToYamlString(securityContextWrapper);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so a value such as "yes" leaves
     * escalation disabled.
     */
    private boolean allowPrivilegeEscalation() {
        return getNonBlankProperty("allowPrivilegeEscalation")
                .map(Boolean::parseBoolean)
                .orElse(false);
    }

    /**
     * Builds a seccompProfile or appArmorProfile object from "<name>.type" and
     * "<name>.localhostProfile". When the type is unset, doesDefaultsToRuntime chooses between
     * RuntimeDefault (seccomp) and leaving the field out (AppArmor). For example, an unset
     * seccompProfile.type gives {type: RuntimeDefault}, and type "Localhost" with localhostProfile
     * "p.json" gives {type: Localhost, localhostProfile: p.json}.
     */
    private Optional<JsonObject> profileJsonObject(String name, boolean doesDefaultsToRuntime) {
        var localhostProfileOptional = getNonBlankProperty(name + ".localhostProfile");
        return getPropertyOptional(name + ".type")
                .or(() -> doesDefaultsToRuntime ? Optional.of("RuntimeDefault") : Optional.empty())
                .flatMap(profileType -> {
                    return switch (profileType) {
                        // Only an exactly empty type disables the profile, even for seccomp; a
                        // whitespace-only type is not matched here and falls through to the
                        // default branch, which throws.
                        case "" -> Optional.empty();
                        case "RuntimeDefault", "Unconfined" -> {
                            // A localhost profile is accepted only with the Localhost type, so
                            // pairing it with another type throws instead of being silently
                            // dropped.
                            if (localhostProfileOptional.isPresent())
                                throw new IllegalConfigurationException(name + " localhostProfile cannot be set when type is '" + profileType + "'");
                            var appArmorProfile = new JsonObject();
                            appArmorProfile.addProperty("type", profileType);
                            yield Optional.of(appArmorProfile);
                        }
                        case "Localhost" -> {
                            var appArmorProfile = new JsonObject();
                            appArmorProfile.addProperty("type", "Localhost");
                            String localhostProfile = localhostProfileOptional.orElseThrow(
                                    () ->
                                            new IllegalConfigurationException(name + " localhostProfile cannot be blank when type is 'Localhost'")
                            );
                            appArmorProfile.addProperty("localhostProfile", localhostProfile);
                            yield Optional.of(appArmorProfile);
                        }
                        // Matching is case-sensitive, so "runtimedefault" is rejected.
                        default -> throw new IllegalConfigurationException(name + " type must be one of ['RuntimeDefault', 'Localhost', 'Unconfined']");
                    };
                });
    }

    /**
     * Each of the four SELinux fields is added only when non-blank; if none are set, the whole
     * seLinuxOptions block is left out.
     */
    private Optional<JsonObject> seLinuxOptionsJson() {
        var seLinuxOptions = new JsonObject();
        getNonBlankProperty("seLinuxOptions.level").ifPresent(level -> seLinuxOptions.addProperty("level", level));
        getNonBlankProperty("seLinuxOptions.role").ifPresent(role -> seLinuxOptions.addProperty("role", role));
        getNonBlankProperty("seLinuxOptions.type").ifPresent(type -> seLinuxOptions.addProperty("type", type));
        getNonBlankProperty("seLinuxOptions.user").ifPresent(user -> seLinuxOptions.addProperty("user", user));
        return Optional.of(seLinuxOptions).filter(options -> options.size() > 0);
    }

    /**
     * An unset drop list defaults to ["ALL"], but setting capabilities.drop to an empty string
     * yields an empty list, so dropping nothing is possible. The capabilities block is omitted
     * only when both lists end up empty, e.g. drop "" with add unset.
     */
    private Optional<Capabilities> capabilities() {
        List<String> droppedCapabilities = getPropertyOptional("capabilities.drop")
                .map(KubernetesContainerSecurityContext::splitCapabilities)
                .orElse(List.of("ALL"));
        List<String> addedCapabilities = getPropertyOptional("capabilities.add")
                .map(KubernetesContainerSecurityContext::splitCapabilities)
                .orElse(List.of());
        return droppedCapabilities.isEmpty() && addedCapabilities.isEmpty() ? Optional.empty()
                : Optional.of(new Capabilities(droppedCapabilities, addedCapabilities));
    }

    /**
     * Splits on commas with any surrounding whitespace, so "cap_net_admin, SYS_TIME" gives
     * [NET_ADMIN, SYS_TIME]. Blank entries, such as the middle one in "A,,B", are dropped with a
     * warning.
     */
    private static List<String> splitCapabilities(String capabilities) {
        return Arrays.stream(capabilities.split("\\s*,\\s*"))
                .map(KubernetesContainerSecurityContext::normalizeCapability)
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Trims the value, uppercases it with Locale.ROOT so the result does not depend on the default
     * locale, and strips one CAP_ prefix, so "cap_chown" becomes "CHOWN". A value that still fails
     * the pattern throws, and the message quotes the original input.
     */
    private static Optional<String> normalizeCapability(String capability) {
        if (StringUtils.isBlank(capability)) {
            logger.warn("Capability value is blank");
            return Optional.empty();
        }

        var normalized = capability.trim().toUpperCase(Locale.ROOT);
        if (normalized.startsWith("CAP_")) {
            normalized = normalized.substring(4);
        }

        if (!ALLOWED_LINUX_CAPABILITY.matcher(normalized).matches()) {
            throw new IllegalConfigurationException("Invalid Linux capability value: " + capability);
        }

        return Optional.of(normalized);
    }

    /**
     * toJson writes drop and add only when they are non-empty, so an empty list never appears as
     * an empty array.
     */
    private record Capabilities(List<String> drop, List<String> add) {
        public JsonObject toJson() {
            var capabilities = new JsonObject();
            if (!drop.isEmpty()) {
                var dropArray = new JsonArray();
                drop.forEach(dropArray::add);
                capabilities.add("drop", dropArray);
            }

            if (!add.isEmpty()) {
                var addArray = new JsonArray();
                add.forEach(addArray::add);
                capabilities.add("add", addArray);
            }

            return capabilities;
        }
    }
}
