/*
 * Empty UI-model marker interface; it declares no methods, so implementing it only tags a card
 * type.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public interface RecipeCompatibleCard {}
