/*
 * Serializable display data for a component: label, description, icon and icon colour, plus a
 * display order rank. The four-argument constructor leaves that rank at 0.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.j2ts.annotations.UIModel;

import java.io.Serializable;

/** Metadata for a DSS component : dataset, recipe, ... */
@UIModel
public class DkuComponentMetadata implements Serializable{
    private static final long serialVersionUID = 1L;

    public String label;
    public String description;
    public String icon;
    public String iconColor;
    public int displayOrderRank;

    public DkuComponentMetadata() {
    }

    public DkuComponentMetadata(String label, String description, String icon, String iconColor) {
        this.label = label;
        this.description = description;
        this.icon = icon;
        this.iconColor = iconColor;
    }

}
