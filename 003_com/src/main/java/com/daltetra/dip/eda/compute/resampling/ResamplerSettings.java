/*
 * Holds the settings of a resampler. These are the step as nUnits of a TimeUnit, interpolation and
 * extrapolation methods each paired with a constant value, start and end date modes with custom
 * date strings, calendar alignments for the longer units, and the handling of duplicate
 * timestamps. Every field except the step has a default in its initializer. The short constructor
 * sets only the step. The long constructor also replaces six of the defaults with its non-null
 * arguments. The remaining fields change only when the public fields are assigned directly.
 */
package com.daltetra.dip.eda.compute.resampling;

import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ResamplerSettings extends ImmutableValueObject {
    
    public int nUnits;
    public TimeUnit timeUnit;
    
    public InterpolationMethod interpolationMethod = InterpolationMethod.LINEAR;
    public double interpolationConstantValue = 0.0;

    public ExtrapolationMethod extrapolationMethod = ExtrapolationMethod.NO_EXTRAPOLATION;
    public double extrapolationConstantValue = 0.0;
    
    /**
     * AUTO by default; neither constructor takes the mode or the custom date string beside it.
     */
    public BoundaryDateMode startDateMode = BoundaryDateMode.AUTO;
    public String customStartDate = "";
    
    public BoundaryDateMode endDateMode = BoundaryDateMode.AUTO;
    public String customEndDate = "";
    
    public DayOfWeek timeUnitEndOfWeek = DayOfWeek.SUNDAY;
    /**
     * The quarter, half-year and year alignments and the monthly alignment have no constructor
     * parameter and keep these defaults unless assigned directly.
     */
    public EndOfQuarter timeUnitEndOfQuarter = EndOfQuarter.MAR_JUN_SEP_DEC;
    public EndOfHalfYear timeUnitEndOfHalfYear = EndOfHalfYear.JUN_DEC;
    public EndOfYear timeUnitEndOfYear = EndOfYear.DECEMBER;
    public int timeUnitMonthlyAlignment = 31;
    
    public DuplicateTimestampsHandlingMethod duplicateTimestampsHandlingMethod = DuplicateTimestampsHandlingMethod.FAIL_IF_CONFLICTING;
    
    
    public ResamplerSettings(int nUnits, TimeUnit timeUnit) {
        // nUnits is not checked, so zero or negative values are stored as given.
        this.nUnits = nUnits;
        this.timeUnit = timeUnit;
    }
    
    /**
     * A null argument keeps its field default.
     */
    public ResamplerSettings(int nUnits, TimeUnit timeUnit, DayOfWeek timeUnitEndOfWeek,
                             InterpolationMethod interpolationMethod, Double interpolationConstantValue,
                             ExtrapolationMethod extrapolationMethod, Double extrapolationConstantValue,
                             DuplicateTimestampsHandlingMethod duplicateTimestampsHandlingMethod) {
        // Sets the step first, then the null checks replace defaults one by one. For example, (5,
        // MINUTE, null, CONSTANT, 2.0, null, null, null) sets CONSTANT with 2.0 but keeps SUNDAY,
        // NO_EXTRAPOLATION and FAIL_IF_CONFLICTING.
        this(nUnits, timeUnit);
        if (timeUnitEndOfWeek != null) this.timeUnitEndOfWeek = timeUnitEndOfWeek;
        if (interpolationMethod != null) this.interpolationMethod = interpolationMethod;
        // The constants are boxed Double so that null can mean keep the default; a non-null value
        // is unboxed into the primitive field.
        if (interpolationConstantValue != null) this.interpolationConstantValue = interpolationConstantValue;
        if (extrapolationMethod != null) this.extrapolationMethod = extrapolationMethod;
        if (extrapolationConstantValue != null) this.extrapolationConstantValue = extrapolationConstantValue;
        if (duplicateTimestampsHandlingMethod != null) this.duplicateTimestampsHandlingMethod = duplicateTimestampsHandlingMethod;
    }

    private ResamplerSettings() {
    }
    
    public enum InterpolationMethod {
        NEAREST,
        PREVIOUS,
        NEXT,
        LINEAR,
        QUADRATIC,
        CUBIC,
        CONSTANT,
        STAIRCASE;
    }
    
    public enum ExtrapolationMethod {
        PREVIOUS_NEXT,
        NO_EXTRAPOLATION,
        CONSTANT,
        LINEAR,
        QUADRATIC,
        CUBIC;
    }
    
    public enum BoundaryDateMode {
        AUTO,
        CUSTOM;
    }
    
    public enum TimeUnit {
        MILLISECOND,
        SECOND,
        MINUTE,
        HOUR,
        BUSINESS_DAY,
        DAY,
        WEEK,
        MONTH,
        QUARTER,
        HALF_YEAR,
        YEAR;
    }
    
    public enum DayOfWeek {
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY;
    }
    
    public enum EndOfQuarter {
        JAN_APR_JUL_OCT,
        FEB_MAY_AUG_NOV,
        MAR_JUN_SEP_DEC;
    }
    
    public enum EndOfHalfYear {
        JAN_JUL,
        FEB_AUG,
        MAR_SEP,
        APR_OCT,
        MAY_NOV,
        JUN_DEC;
    }
    
    public enum EndOfYear {
        JANUARY,
        FEBRUARY,
        MARCH,
        APRIL,
        MAY,
        JUNE,
        JULY,
        AUGUST,
        SEPTEMBER,
        OCTOBER,
        NOVEMBER,
        DECEMBER;
    }
    
    public enum DuplicateTimestampsHandlingMethod {
        FAIL_IF_CONFLICTING,
        DROP_IF_CONFLICTING,
        MEAN_MODE;
    }

}
