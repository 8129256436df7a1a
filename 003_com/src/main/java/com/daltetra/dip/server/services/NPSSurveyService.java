/*
 * Decides when an NPS survey is next due. NPSSurveySettings holds a state and the next action time
 * in UTC milliseconds. getNextSetting turns a user action into a new settings value:
 * NPSSurveyAction dispatches to the matching transition on the current state, which returns the
 * next state and time. getNextSettingAfterATSurvey keeps the state but moves the due time to no
 * earlier than the next ATSurvey instant.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import org.springframework.stereotype.Service;

@Service
public class NPSSurveyService {

    /**
     * Each action calls the matching transition on the current state and returns its next state
     * and due time.
     */
    public enum NPSSurveyAction {
        SUBMIT {
            @Override
            public Pair<NPSSurveyState, Long> apply(NPSSurveyState currentState) {
                return currentState.submit();
            }
        },
        POSTPONE {
            @Override
            public Pair<NPSSurveyState, Long> apply(NPSSurveyState currentState) {
                return currentState.postpone();
            }
        },
        OPTOUT {
            @Override
            public Pair<NPSSurveyState, Long> apply(NPSSurveyState currentState) {
                return currentState.optOut();
            }
        },

        ;

        /**
         * Returns the next state and its due time in epoch milliseconds.
         */
        public abstract Pair<NPSSurveyState, Long> apply(NPSSurveyState currentState);
    }

    /**
     * Survey states; each transition returns the next state and the time of the next action.
     */
    static public enum NPSSurveyState {

        /**
         * INITIAL postponed goes to INITIAL_POSTPONED due in 30 days; submitting from any state
         * leads to RECURRING due in 120 days.
         */
        INITIAL {
            @Override
            public Pair<NPSSurveyState, Long> postpone() {
                return new Pair<>(NPSSurveyState.INITIAL_POSTPONED, getTimestamp(POSTPONE_TIME_DELAY_DAYS));
            }
            @Override
            public Pair<NPSSurveyState, Long> submit() {
                return new Pair<>(NPSSurveyState.RECURRING, getTimestamp(RECURRING_TIME_DELAY_DAYS));
            }
        },
        /**
         * A second postpone goes back to INITIAL due in 90 days.
         */
        INITIAL_POSTPONED {
            @Override
            public Pair<NPSSurveyState, Long> postpone() {
                return new Pair<>(NPSSurveyState.INITIAL, getTimestamp(INITIAL_TIME_DELAY_DAYS));
            }
            @Override
            public Pair<NPSSurveyState, Long> submit() {
                return new Pair<>(NPSSurveyState.RECURRING, getTimestamp(RECURRING_TIME_DELAY_DAYS));
            }
        },
        RECURRING {
            @Override
            public Pair<NPSSurveyState,Long> postpone() {
                return new Pair<>(NPSSurveyState.RECURRING_POSTPONED, getTimestamp(POSTPONE_TIME_DELAY_DAYS));
            }
            @Override
            public Pair<NPSSurveyState, Long> submit() {
                return new Pair<>(NPSSurveyState.RECURRING, getTimestamp(RECURRING_TIME_DELAY_DAYS));
            }
        },
        RECURRING_POSTPONED {
            @Override
            public Pair<NPSSurveyState, Long> postpone() {
                // Due in 120 - 30 = 90 days, so a recurring survey postponed twice comes back 30 +
                // 90 = 120 days after the first postpone.
                return new Pair<>(NPSSurveyState.RECURRING, getTimestamp(RECURRING_TIME_DELAY_DAYS - POSTPONE_TIME_DELAY_DAYS));
            }
            @Override
            public Pair<NPSSurveyState, Long> submit() {
                return new Pair<>(NPSSurveyState.RECURRING, getTimestamp(RECURRING_TIME_DELAY_DAYS));
            }
        },
        /**
         * Leaving opt-out by postponing or submitting restarts the recurring cycle in 120 days.
         */
        OPTOUT {
            @Override
            public Pair<NPSSurveyState, Long> postpone() {
                return submit();
            }
            @Override
            public Pair<NPSSurveyState, Long> submit() {
                return new Pair<>(NPSSurveyState.RECURRING, getTimestamp(RECURRING_TIME_DELAY_DAYS));
            }
        },
        ;

        public abstract Pair<NPSSurveyState, Long> postpone();
        public abstract Pair<NPSSurveyState, Long> submit();

        /**
         * Long.MAX_VALUE means the survey never becomes due; from any state.
         */
        public Pair<NPSSurveyState, Long> optOut() {
            return new Pair<>(NPSSurveyState.OPTOUT, Long.MAX_VALUE);
        }

        /**
         * Adds whole days to the current time in UTC, so daylight saving shifts do not change the
         * interval.
         */
        long getTimestamp(int dayDelay) {
            return new DateTime(DateTimeZone.UTC).plusDays(dayDelay).getMillis();
        }
    }

    public static final int INITIAL_TIME_DELAY_DAYS = 90; //3 months
    public static final int POSTPONE_TIME_DELAY_DAYS = 30; //1 month
    public static final int RECURRING_TIME_DELAY_DAYS = 120; //4 months

    public static class NPSSurveySettings {

        public final NPSSurveyState state;
        public final long nextAction; //a time in milliseconds

        /**
         * A new user starts in INITIAL, due 90 days from now.
         */
        public NPSSurveySettings() {
            this.state = NPSSurveyState.INITIAL;
            this.nextAction = new DateTime(DateTimeZone.UTC).plusDays(INITIAL_TIME_DELAY_DAYS).getMillis();
        }

        public NPSSurveySettings(NPSSurveyState state, long nextAction) {
            this.state = state;
            this.nextAction = nextAction;
        }
    }

    /**
     * Only ensures that the next action is not before the next ATSurvey instant
     */
    public NPSSurveySettings getNextSettingAfterATSurvey(NPSSurveySettings npsSurveySettings) {
        // Missing settings get the initial defaults without the ATSurvey bound being applied.
        if (npsSurveySettings == null) {
            return new NPSSurveySettings();
        }
        // Takes the later of the two times; the state is unchanged.
        return new NPSSurveySettings(npsSurveySettings.state, Math.max(npsSurveySettings.nextAction, ATSurveyService.getNextSurveyInstant()));
    }

    /**
     * npsSurveySettings must not be null. SUBMIT and OPTOUT are applied whenever they arrive;
     * POSTPONE only once the survey is due.
     */
    public NPSSurveySettings getNextSetting(NPSSurveySettings npsSurveySettings, NPSSurveyAction action) {
        // An opted-out user has a nextAction of Long.MAX_VALUE, so POSTPONE never changes that
        // state here.
        if (System.currentTimeMillis() < npsSurveySettings.nextAction && action == NPSSurveyAction.POSTPONE) {
            //do nothing (clicking on 'later' should not delay non-postponed surveys)
            return npsSurveySettings;
        }

        Pair<NPSSurveyState, Long> next = action.apply(npsSurveySettings.state);
        NPSSurveyState newState = next.first;
        long newActionTime = next.second;

        return new NPSSurveySettings(newState, newActionTime);
    }
}
