/*
 * Plain holder pairing a blueprint id with a view id, both public mutable strings.
 */
package com.daltetra.gh.core.models.commons;

public class BlueprintIdViewIdPair {
    public String blueprintId;
    public String viewId;
}
