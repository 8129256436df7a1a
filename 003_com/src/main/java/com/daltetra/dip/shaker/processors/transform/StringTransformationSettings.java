package com.daltetra.dip.shaker.processors.transform;

/**
 * The settings a StringTransformation reads while transforming a value (the truncation limit).
 * Transformations take them as the step's parameters, so this is that type.
 */
public class StringTransformationSettings extends StringTransformer.Parameter {
    private static final long serialVersionUID = -1;
}
