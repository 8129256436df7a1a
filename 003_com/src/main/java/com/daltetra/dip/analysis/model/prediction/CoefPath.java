package com.daltetra.dip.analysis.model.prediction;

import java.util.LinkedHashMap;

/**
 * The coefficient path of a regularized linear model, as the training writes it in
 * coef_path.json: read and served back with the entries the file holds.
 */
public class CoefPath extends LinkedHashMap<String, Object> {
}
