/*
 * Schedules when a survey may be shown next, as epoch milliseconds kept in an ATSurveySettings.
 * That object holds a global opt-out state, a per-event map of next allowed instants, and an
 * overall nextAction. Callers pass settings in, the service mutates and returns the same object.
 * Opting out pins nextAction to Long.MAX_VALUE for good.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ATSurveyService {

    /**
     * Both delays are in days, added as calendar days.
     */
    public static final int SURVEY_SHORT_DELAY = 10;

    public static final int SURVEY_LONG_DELAY = 90;

    public enum ATSurveyState {
        INITIAL,
        OPTOUT
    }

    public enum ATSurveyAction {
        SUBMIT,
        POSTPONE,
        OPTOUT
    }

    public ATSurveyService() {
    }

    public static long getNextSurveyInstant() {
        return getNextSurveyInstant(System.currentTimeMillis());
    }

    public static class ATSurveyOccurrence {
        public long nextAction;

        public ATSurveyOccurrence(long nextAction) {
            this.nextAction = nextAction;
        }
    }

    public static class ATSurveySettings {
        public ATSurveyState state = ATSurveyState.INITIAL;
        public Map<String, ATSurveyOccurrence> surveys = new HashMap<>();
        public long nextAction;
    }

    /**
     * Null settings start from defaults; nextAction is pushed to at least ten days from now and
     * never moved earlier, so 0 becomes now plus ten days while a value already thirty days ahead
     * stays.
     */
    public ATSurveySettings getNextSettingsAfterNPSSurvey(ATSurveySettings atSurveySettings) {
        if (atSurveySettings == null) {
            atSurveySettings = new ATSurveySettings();
        }

        atSurveySettings.nextAction = Math.max(atSurveySettings.nextAction,
           // Minimal delay between two NPS surveys
           getNextSurveyInstant());

        return atSurveySettings;
    }

    public ATSurveySettings getNextSettings(ATSurveySettings atSurveySettings, ATSurveyAction action, String event) {
        // The settings must not be null here; once opted out, the action and event are ignored and
        // nothing is recorded.
        if (atSurveySettings.state == ATSurveyState.OPTOUT) {
            atSurveySettings.nextAction = Long.MAX_VALUE;
            return atSurveySettings;
        }
                
        long now = System.currentTimeMillis();

        switch (action) {
        case OPTOUT:
             // The event waits ninety days and the state becomes OPTOUT, which the check above
             // then holds on every later call.
             atSurveySettings.surveys.put(event, new ATSurveyOccurrence(getNextSameSurveyInstant(now)));
             atSurveySettings.nextAction = Long.MAX_VALUE;
             atSurveySettings.state = ATSurveyState.OPTOUT;
             break;
        // A submitted survey waits ninety days before the same event may return, while the next
        // survey of any kind is allowed after ten days.
        case SUBMIT:
             atSurveySettings.surveys.put(event, new ATSurveyOccurrence(getNextSameSurveyInstant(now)));
             atSurveySettings.nextAction = getNextSurveyInstant(now);
             break;
        // Postponing, and any other action, uses the short delay for both the event and the
        // overall next action.
        case POSTPONE:
        default:
             atSurveySettings.surveys.put(event, new ATSurveyOccurrence(getNextSurveyInstant(now)));
             atSurveySettings.nextAction = getNextSurveyInstant(now);
        }

        return atSurveySettings;

    }

    /**
     * Joda's plusDays works in the default time zone, so across a daylight saving change the
     * result can differ from exactly ten times 86,400,000 ms.
     */
    private static long getNextSurveyInstant(long now) {
        return new DateTime(now)
                .plusDays(SURVEY_SHORT_DELAY)
                .getMillis();
    }

    private static long getNextSameSurveyInstant(long now) {
        return new DateTime(now)
                .plusDays(SURVEY_LONG_DELAY)
                .getMillis();
    }
    
}
