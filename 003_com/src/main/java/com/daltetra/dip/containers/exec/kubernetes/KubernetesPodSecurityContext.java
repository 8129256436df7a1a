/*
 * Produces the optional pod-level securityContext YAML from a KubernetesPropertySource and
 * application parameters. A non-blank "podSecurityContext" property is validated and returned
 * unchanged. Otherwise runAsUser, runAsGroup and runAsNonRoot are chosen from boolean properties,
 * and the user and group ids come from DKUApp parameters. Unlike the container builder, the result
 * is empty when nothing would be written.
 */
package com.daltetra.dip.containers.exec.kubernetes;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.containers.exec.YamlUtils;
import com.google.gson.JsonObject;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class KubernetesPodSecurityContext {
    private final KubernetesPropertySource kubernetesPropertySource;

    public KubernetesPodSecurityContext(KubernetesPropertySource kubernetesPropertySource) {
        this.kubernetesPropertySource = kubernetesPropertySource;
    }

    private Optional<String> getNonBlankProperty(String key) {
        return Optional.ofNullable(kubernetesPropertySource.getProperty(key)).filter(StringUtils::isNotBlank);
    }

    /**
     * An invalid override throws IllegalConfigurationException rather than falling back to
     * generated YAML.
     */
    public Optional<String> toYaml() {
        return getNonBlankProperty("podSecurityContext")
                .map(securityContextOverride -> {
                    KubernetesSecurityContextUtils.throwExceptionIfSecurityContextIsNotValid(securityContextOverride, "podSecurityContext");
                    return Optional.of(securityContextOverride);
                })
                .orElseGet(this::toGeneratedYaml);
    }

    /**
     * runAsGroup is considered only when runAsUser is enabled. With default settings the object
     * holds only runAsNonRoot: true, and it ends up empty only when podRunAsNonRoot is set to
     * something other than "true" and podRunAsUid is not "true".
     */
    private Optional<String> toGeneratedYaml() {
        var podSecurityContext = new JsonObject();
        if (podRunAsUid()) {
            podSecurityContext.addProperty("runAsUser", getUid());

            if (podRunAsGid()) {
                getGid().ifPresent(gid -> podSecurityContext.addProperty("runAsGroup", gid));
            }
        }

        if (podRunAsNonRoot()) {
            podSecurityContext.addProperty("runAsNonRoot", true);
        }

        if (podSecurityContext.keySet().isEmpty())
            return Optional.empty();

        var securityContextWrapper = new JsonObject();
        securityContextWrapper.add("securityContext", podSecurityContext);
        return Optional.of(new YamlUtils().jsonObjectToYamlString(securityContextWrapper));
    }

    /**
     * There is no default, so an unset gid parameter omits runAsGroup even when podRunAsGid is
     * true; a non-numeric value throws NumberFormatException.
     */
    private static Optional<Long> getGid() {
        return
                Optional.ofNullable(DKUApp.getParams().getParam("dku.container.daltetra.gid", null))
                        .map(Long::parseLong);
    }

    /**
     * Falls back to 500 when the parameter is unset.
     */
    private static long getUid() {
        return Long.parseLong(DKUApp.getParams().getParam("dku.container.daltetra.uid", "500"));
    }

    private boolean podRunAsUid() {
        return getNonBlankProperty("podRunAsUid")
                .map(Boolean::parseBoolean)
                .orElse(false);
    }

    private boolean podRunAsGid() {
        return getNonBlankProperty("podRunAsGid")
                .map(Boolean::parseBoolean)
                .orElse(false);
    }

    /**
     * Unlike the other two flags, this one defaults to true, so runAsNonRoot is emitted unless the
     * property is set to a value other than "true".
     */
    private boolean podRunAsNonRoot() {
        return getNonBlankProperty("podRunAsNonRoot")
                .map(Boolean::parseBoolean)
                .orElse(true);
    }
}
