/*
 * Declares a timeline import action taking no arguments and allowed to throw.
 */
package com.daltetra.dip.projects.importexport.timeline;

import com.daltetra.dip.utils.DKULogger;

public interface ITimelineImporter {
    /**
     * Interface fields are static final, so implementers share this logger.
     */
    DKULogger logger = DKULogger.getLogger("dku.timeline.import");

    void importTimeline() throws Exception;
}
