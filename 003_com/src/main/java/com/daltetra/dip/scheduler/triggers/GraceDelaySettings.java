/*
 * Holds a grace delay and a flag for whether to check again once that delay has passed. Both
 * values can be set through the constructor or through chained with-setters that change and return
 * the same instance.
 */
package com.daltetra.dip.scheduler.triggers;

public class GraceDelaySettings {
    public int delay;
    public boolean checkAgainAfterGraceDelay;
    
    /**
     * Leaves the delay at 0 and the flag false.
     */
    public GraceDelaySettings() {
    }
    
    public GraceDelaySettings(int delay, boolean checkAgainAfterGraceDelay) {
        this.delay = delay;
        this.checkAgainAfterGraceDelay = checkAgainAfterGraceDelay;
    }
    
    public GraceDelaySettings withDelay(int delay) {
        this.delay = delay;
        return this;
    }
    
    public GraceDelaySettings withCheckAgainAfterGraceDelay(boolean checkAgainAfterGraceDelay) {
        this.checkAgainAfterGraceDelay = checkAgainAfterGraceDelay;
        return this;
    }
    
    public int getDelay() {
        return delay;
    }
    
    public boolean shouldCheckAgainAfterGraceDelay() {
        return checkAgainAfterGraceDelay;
    }
}
