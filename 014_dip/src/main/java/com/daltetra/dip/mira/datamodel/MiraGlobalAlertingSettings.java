/*
 * Installation-wide alerting settings: a list of alert configurations and a map of named
 * reporters, both non-null. The LinkedHashMap keeps reporters in insertion order when iterated.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

@UIModel
public class MiraGlobalAlertingSettings {

    public @NonNull List<AlertConfiguration> alertConfigurations = new ArrayList<>();
    public @NonNull Map<String, AlertConfiguration.Reporter> alertReporters = new LinkedHashMap<>();

}
