/*
 * Holds display data for an app recipe, with the icon defaulting to a fixed application-as-recipe
 * icon class.
 */
package com.daltetra.dip.recipes.fromapp;

import com.daltetra.dip.coremodel.AppHomepageTile.ProjectVariablesTile;

public class LoadedAppRecipeDesc {
    public String label;
    public String icon = "icon-dku-application-as-recipe";
    public String category;
    public String recipeType;
    public ProjectVariablesTile variablesEditionTile;
    public boolean hideComponent;
}
