package com.daltetra.gh.core.services.export;

import java.util.List;

/**
 * One exported item of an artifact: a field, a workflow step or the artifact itself, with its
 * label, id, kind and display values.
 */
public class ArtifactExportRow {
    public final String name;
    public final String id;
    public final String type;
    public final List<String> values;

    public ArtifactExportRow(String name, String id, String type, List<String> values) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.values = values;
    }
}
