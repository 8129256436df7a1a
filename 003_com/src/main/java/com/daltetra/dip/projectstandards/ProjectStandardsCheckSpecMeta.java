package com.daltetra.dip.projectstandards;

/** Entry of the check specification registry. */
public interface ProjectStandardsCheckSpecMeta {
    /**
     * The key under which the registry stores, finds and removes this entry.
     */
    String getElementType();
    ProjectStandardsCheckSpecInfo getSpecInfo();
}
