package com.daltetra.dip.semanticmodels.model;

import com.daltetra.dip.coremodel.NiceVersionTag;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Glossary term for a semantic model.
 * Used to ground business terminology for SQL generation.
 */
public class GlossaryTerm {
    public String id;
    public String term;
    public String description;
    public Source source;
    public boolean userModified;
    /**
     * Starts as an empty list.
     */
    public List<String> synonyms = new ArrayList<>();

    /**
     * Both version tags start null, unlike the tags on metrics and filters.
     */
    public NiceVersionTag created;
    public NiceVersionTag modified;

    public com.google.gson.JsonObject privateEditorData;

    public enum Source {
        MANUAL,
        EXTRACTED
    }
}
