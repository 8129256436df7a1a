/*
 * Declares an interface that adds no members beyond those inherited from Initializable.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.dataflow.exec.Initializable;

public interface RecipeRunner extends Initializable {}
