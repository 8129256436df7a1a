/*
 * Holds the export recipe's settings: filter, output filename, partition clearing, export params,
 * loop config and container selection. It can also produce an optional filename timestamp prefix.
 * When the prefix is enabled, getTimestampPrefix formats the given instant with the configured
 * pattern in UTC and the US locale; otherwise it returns empty.
 */
package com.daltetra.dip.recipes.export;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.RecipeParams;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class ExportRecipeParams extends RecipeParams implements ParamsWithContainerizable, ParamsWithVariablesExpansionLoopConfig {
    /**
     * Set only by a constructor; the public no-arg constructor leaves it null, which
     * getTimestampPrefix treats as disabled.
     */
    private final TimestampPrefixParams timestampPrefix;

    public boolean clearOutputPartition = false;

    public ExportParams exportParams = new ExportParams();

    public FilterDesc filter = new FilterDesc();

    public String outputFilename;

    public VariablesExpansionLoopConfig variablesExpansionLoopConfig = new VariablesExpansionLoopConfig();

    public ContainerExecSelection containerSelection = new ContainerExecSelection();

    @Override public ContainerExecSelection getContainerSelection() { return containerSelection; }
    @Override public void setContainerSelection(ContainerExecSelection selection) { this.containerSelection = selection; }

    @Override public VariablesExpansionLoopConfig getVariablesExpansionLoopConfig() { return this.variablesExpansionLoopConfig; }
    @Override public void setVariablesExpansionLoopConfig(VariablesExpansionLoopConfig variablesExpansionLoopConfig) { this.variablesExpansionLoopConfig = variablesExpansionLoopConfig; }


    /**
     * For pattern "yyyyMMdd" the result is an eight-digit UTC year-month-day string. Null or
     * disabled settings return Optional.empty().
     */
    public Optional<String> getTimestampPrefix(Instant now) {
        if (timestampPrefix != null && timestampPrefix.enabled) {
            // Enabled with a null or blank pattern fails here with IllegalArgumentException,
            // before any formatting is tried.
            Preconditions.checkArgument(
                    StringUtils.isNotBlank(timestampPrefix.format),
                    "Timestamp format cannot be blank if the timestamp prefix is enabled");
            return Optional.of(getTimeFormatter().format(now));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Zone and locale are fixed, so the prefix does not depend on the server's defaults. A
     * malformed pattern is rethrown as IllegalArgumentException quoting the pattern, with the
     * cause kept.
     */
    private DateTimeFormatter getTimeFormatter() {
        try {
            return DateTimeFormatter.ofPattern(timestampPrefix.format).withZone(ZoneId.of("UTC")).withLocale(Locale.US);
        } catch (IllegalArgumentException e) {
            String msg = "Invalid timestamp prefix: \"%s\"".formatted(timestampPrefix.format);
            throw new IllegalArgumentException(msg, e);
        }
    }

    public ExportRecipeParams() {
        this(null);
    }

    /**
     * Package-private so tests can supply timestamp settings directly.
     */
    @VisibleForTesting
    ExportRecipeParams(TimestampPrefixParams timestamp_prefix) {
        this.timestampPrefix = timestamp_prefix;
    }

    /**
     * Immutable pair of switch and pattern; the private fields are read directly by the enclosing
     * class.
     */
    static class TimestampPrefixParams {
        private final boolean enabled;
        private final String format;

        @VisibleForTesting
        TimestampPrefixParams(boolean enabled, String format) {
            this.enabled = enabled;
            this.format = format;
        }
    }
}
