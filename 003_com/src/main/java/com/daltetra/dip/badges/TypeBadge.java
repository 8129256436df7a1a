package com.daltetra.dip.badges;

/**
 * Kinds of work that a project or an API service is badged with, from the objects contributing to
 * it.
 */
public enum TypeBadge {
    ML,
    LLM,
    AGENT
}
