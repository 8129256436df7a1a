/*
 * UI-facing definition of a scope of agents: an id and name, an optional description, a FilterDesc
 * criteria, the alert configurations attached to it, and per-scope switches with extra
 * instructions for AI alerts and AI facts. The list, criteria and instruction strings start
 * non-null and empty, while both VersionTag fields start null.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class MiraAgentScope {
    public String id;
    public String name;

    @UINullable
    public @Nullable String description;

    public FilterDesc criteria = new FilterDesc();

    public List<AlertConfiguration> alertConfigurations = new ArrayList<>();

    public boolean aiAlertsEnabled;
    public String aiAlertsAdditionalInstructions = "";

    public boolean aiFactsEnabled;
    public String aiFactsAdditionalInstructions = "";

    public VersionTag creationTag;
    public VersionTag versionTag;
}
