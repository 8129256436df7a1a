/*
 * Subclass of ParameterChecks that adds nothing and inherits all members unchanged.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.model.ParameterChecks;

public class ClusteringParameterChecks extends ParameterChecks{

}
