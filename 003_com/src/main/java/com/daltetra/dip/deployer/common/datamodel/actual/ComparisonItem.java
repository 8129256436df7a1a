/*
 * Holds one actual-versus-expected setting pair for a drift report, with both values kept as
 * strings.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ComparisonItem {
    public @Nullable String actual;
    public @Nullable String expected;
    public @NonNull String descriptor;
    public boolean isDeploymentSetting;

    /**
     * Null numbers stay null and others go through toString. Integer 5 and Long 5 both give "5",
     * but Double 5.0 gives "5.0" and will not match them.
     */
    public ComparisonItem(@Nullable Number actual, @Nullable Number expected, @NonNull String descriptor, boolean isDeploymentSetting) {
        this.actual = actual == null ? null : actual.toString();
        this.expected = expected == null ? null : expected.toString();
        this.descriptor = descriptor;
        this.isDeploymentSetting = isDeploymentSetting;
    }

    /**
     * Defaults to an infrastructure setting, which is the wording compareResources then uses.
     */
    public ComparisonItem(@Nullable Number actual, @Nullable Number expected, @NonNull String descriptor) {
        this(actual, expected, descriptor, false);
    }
}
