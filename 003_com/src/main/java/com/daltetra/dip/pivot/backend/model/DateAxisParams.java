/*
 * Date binning settings for an axis: which binning mode applies and a bin limit for the automatic
 * mode. Each mode owns its binner object, so choosing the mode also chooses the binning code.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.dip.pivot.backend.common.datebinner.AutomaticDateBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.DayOfMonthGroupedBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.DayOfWeekGroupedBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.DayTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.HourOfDayGroupedBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.HourTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.IDateBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.MinuteTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.MonthOfYearGroupedBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.MonthTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.QuarterOfDayTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.QuarterOfHourTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.QuarterOfMinuteTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.QuarterOfYearGroupedBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.QuarterTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.SecondTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.WeekOfYearGroupedBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.WeekTimelineBinner;
import com.daltetra.dip.pivot.backend.common.datebinner.YearTimelineBinner;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DateAxisParams {
    /**
     * Each constant holds a single binner instance. It is created when the enum is initialized and
     * shared by every DateAxisParams that selects that constant. SECOND through YEAR use the
     * *TimelineBinner classes, while HOUR_OF_DAY through QUARTER_OF_YEAR use the *GroupedBinner
     * classes.
     */
    public enum BinningMode {
        /**
         * Has no binner, so getDateBinner returns null for this mode, and callers must handle that
         * before binning.
         */
        TREAT_AS_ALPHANUM(null),
        AUTOMATIC(new AutomaticDateBinner()),
        SECOND(new SecondTimelineBinner()),
        QUARTER_OF_MINUTE(new QuarterOfMinuteTimelineBinner()),
        MINUTE(new MinuteTimelineBinner()),
        QUARTER_OF_HOUR(new QuarterOfHourTimelineBinner()),
        HOUR(new HourTimelineBinner()),
        QUARTER_OF_DAY(new QuarterOfDayTimelineBinner()),
        DAY(new DayTimelineBinner()),
        WEEK(new WeekTimelineBinner()),
        MONTH(new MonthTimelineBinner()),
        QUARTER(new QuarterTimelineBinner()),
        YEAR(new YearTimelineBinner()),
        HOUR_OF_DAY(new HourOfDayGroupedBinner()),
        DAY_OF_WEEK(new DayOfWeekGroupedBinner()),
        DAY_OF_MONTH(new DayOfMonthGroupedBinner()),
        MONTH_OF_YEAR(new MonthOfYearGroupedBinner()),
        WEEK_OF_YEAR(new WeekOfYearGroupedBinner()),
        QUARTER_OF_YEAR(new QuarterOfYearGroupedBinner());

        private final IDateBinner dateBinner;

        private BinningMode(IDateBinner dateBinner) {
            this.dateBinner = dateBinner;
        }

        public IDateBinner getDateBinner() {
            return dateBinner;
        }
    }
    public static final double UNDEFINED = -1;

    /**
     * New instances start in AUTOMATIC mode.
     */
    public BinningMode mode = BinningMode.AUTOMATIC;
    /**
     * Defaults to 0 until set.
     */
    public int maxBinNumberForAutomaticMode;
}
