/*
 * Params whose validation requires a non-null collection of computable specifications, each with a
 * type and a non-blank itemId.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.google.common.base.Joiner;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * A StepParams that exposes a list of {@link FlowComputableSpecification}
 */
public interface StepParamsWithComputables extends StepParams {

    //------------------------------------------------------------------------
    // StepParamsWithComputables Interface
    //------------------------------------------------------------------------

    /**
     * @return the list of {@link FlowComputableSpecification}.
     * May return null if the step params is seen as empty
     */
    Collection<FlowComputableSpecification> getComputablesSpec();

    //------------------------------------------------------------------------
    // StepParams Interface
    //------------------------------------------------------------------------

    @Override
    default void validate() throws IllegalConfigurationException {
        // getComputablesSpec is called again for the loop, so implementations should return the
        // same collection both times.
        if(getComputablesSpec() == null) throw new IllegalConfigurationException("Missing value for computables");
        // Counts positions in iteration order for the error messages. Example: if the second
        // element has itemId "  ", StringUtils.isBlank treats it as missing and the message names
        // computables[1].itemId.
        int computableIndex = 0;
        for (FlowComputableSpecification computable: getComputablesSpec()) {
            if(computable == null)
                throw new IllegalConfigurationException("Invalid null value for computables[%d]", computableIndex);
            // The message lists every FCType value, joined by commas.
            if(computable.type == null)
                throw new IllegalConfigurationException("Missing value for computables[%d].type; accepted values are %s", computableIndex, Joiner.on(", ").join(FlowComputable.FCType.values()));
            if(StringUtils.isBlank(computable.itemId))
                throw new IllegalConfigurationException("Missing value for computables[%d].itemId", computableIndex);
            computableIndex++;
        }
    }

}
