package com.daltetra.scoring.generated;

/**
 * Template of a generated model class: the jar export copies this class under the requested name
 * and puts the model's resources in the folder beside it. It has no code of its own.
 */
public class MPClassificationTemplate extends AbstractGeneratedModel.MPClassification {
    private static final long serialVersionUID = 0L;
}
