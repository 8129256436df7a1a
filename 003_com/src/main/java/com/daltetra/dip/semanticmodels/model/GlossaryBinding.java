package com.daltetra.dip.semanticmodels.model;

import com.daltetra.dip.coremodel.NiceVersionTag;

/**
 * Semantic binding between a glossary term and a target (entity class, attribute, metric, or filter).
 */
public class GlossaryBinding {
    /**
     * Refers to a glossary term by its id.
     */
    public String termId;

    public TargetType targetType = TargetType.ENTITY_CLASS;
    public String targetEntityClass;
    public String targetName;

    /**
     * Left null by default, unlike Metric, which starts with a fresh tag.
     */
    public NiceVersionTag created;

    public enum TargetType {
        ENTITY_CLASS,
        ATTRIBUTE,
        METRIC,
        FILTER
    }
}
