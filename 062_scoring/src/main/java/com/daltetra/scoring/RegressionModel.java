/*
 * A model that yields single-valued RegressionResult predictions.
 */
package com.daltetra.scoring;

public interface RegressionModel extends Model<RegressionResult> {
}
