package com.daltetra.dip.recipes;

/**
 * Meta for ML recipes that are associated with the code env from the model design
 */
public interface MetaWithModelCodeEnv {
}
