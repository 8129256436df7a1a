/*
 * A model that yields ClassificationResult values and exposes its classes.
 */
package com.daltetra.scoring;

import java.util.Collection;

public interface ClassificationModel extends Model<ClassificationResult> {

    int getNumClasses();

    Collection<String> getClassLabels();
}
