/*
 * Declares persistence for the desired run state of continuous activities, read as one whole
 * object with getUnsafe and written back as one whole object with save.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.autorestart.AutoRestartingLoopThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface ContinuousActivitiesPersistentStateDAO {
    public static enum DesiredState {STOPPED, STARTED};

    public static class ContinuousActivityPersistentState {
        public String projectKey;
        public String recipeId;
        public String recipeType;
        public DesiredState desiredState;
        /**
         * Loop parameters start as a fresh instance, so a record built with the no-argument
         * constructor never begins with them null.
         */
        public AutoRestartingLoopThread.AutoRestartingLoopParams loopParams = new AutoRestartingLoopThread.AutoRestartingLoopParams();

        /**
         * Boxed Long rather than long, so it can stay null when no start is recorded.
         */
        public Long startedOn;
        public String startedBy;
    }

    public static class ContinuousActivitiesPersistentState {
        /**
         * Starts as an empty list, so callers can add activities to a new state without a null
         * check.
         */
        public List<ContinuousActivityPersistentState> activities = new ArrayList<ContinuousActivityPersistentState>();
    }

    public ContinuousActivitiesPersistentState getUnsafe() throws IOException;

    public void save(ContinuousActivitiesPersistentState cvi) throws IOException;

}
