/*
 * Describes one configurable parameter: a name, a type taken from the string constants here,
 * display text, a default value, validation flags and, for select types, the allowed choices.
 * Static factories build each kind with its type, then chain fluent with-methods that set a field
 * on the same object and return it. Only the booleanP factories switch the defaults to optional
 * and allowed-empty. Helpers turn Java enums or parallel arrays into choice lists.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.shaker.text.Labelled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ParamDesc {
    /**
     * Values for the type field; each factory below picks one.
     */
    public static final String STRING = "string";
    public static final String PASSWORD = "password";
    public static final String TEXTAREA = "textarea";
    public static final String INT = "int";
    public static final String DOUBLE = "double";
    public static final String BOOLEAN = "boolean";
    public static final String SIMPLE_SELECT = "simple_select";
    public static final String ADVANCED_SELECT = "advanced_select";
    public static final String COLUMNS = "columns";
    public static final String COLUMN = "column";
    public static final String TIMEZONE = "timezone";
    public static final String AUTOCONFIG = "autoconfig";

    // Common
    String name;
    String type;
    String label;
    String tooltip;
    String placeholder;
    /**
     * Held as Object so factories can store a String, int, double or boolean; getDefaultValue
     * turns it into text.
     */
    Object defaultValue;

    /**
     * Nested descriptors of the autoconfig package's ParamDesc type, not of this class.
     */
    public List<com.daltetra.dip.autoconfig.ParamDesc> params;

    /**
     * Returns constant names in declaration order; an enum with no constants gives an empty array.
     */
    public static String[] enumValues(Class<? extends Enum<?>> theEnum) {
        Enum<?>[] e = theEnum.getEnumConstants();
        String[] names = new String[e.length];
        for (int i = 0; i < e.length; i++) {
             names[i] = e[i].name();
        }
        return names;
     }

     /**
      * Lower-cases each string and then upper-cases only its first character, so "DAILY_AVG"
      * becomes "Daily_avg"; a null element throws NullPointerException from toLowerCase.
      */
     public static String[] capitalize(String[] strs) {
        String[] out = new String[strs.length];
        for (int i = 0; i < strs.length; i++) {
            out[i] = StringUtils.capitalize(strs[i].toLowerCase());
        }
        return out;
     }

     public static ParamDesc string(String name, String label) {
        return new ParamDesc(name, STRING).withLabel(label);
     }

     public static ParamDesc string(String name, String label, String tooltip) {
        return new ParamDesc(name, STRING)
               .withLabel(label).withTooltip(tooltip);
     }

     public static ParamDesc string(String name, String label, String tooltip, String defaultValue) {
        return new ParamDesc(name, STRING)
               .withLabel(label).withTooltip(tooltip).withDefaultValue(defaultValue);
     }

     public static ParamDesc password(String name, String label, String tooltip) {
         return new ParamDesc(name, PASSWORD)
                .withLabel(label).withTooltip(tooltip);
      }

     public static ParamDesc timezone(String name, String label, String tooltip) {
        return new ParamDesc(name, TIMEZONE)
               .withLabel(label).withTooltip(tooltip);
     }

     public static ParamDesc textarea(String name, String label) {
        return new ParamDesc(name, TEXTAREA).withLabel(label);
     }

     public static ParamDesc textarea(String name, String label, String tooltip) {
        return new ParamDesc(name, TEXTAREA)
               .withLabel(label).withTooltip(tooltip);
     }

     public static ParamDesc textarea(String name, String label, String tooltip, String defaultValue) {
        return new ParamDesc(name, TEXTAREA)
               .withLabel(label).withTooltip(tooltip).withDefaultValue(defaultValue);
     }

     public static ParamDesc intP(String name, String label) {
        return new ParamDesc(name, INT).withLabel(label);
     }

     public static ParamDesc intP(String name, String label, String tooltip) {
        return new ParamDesc(name, INT)
               .withLabel(label).withTooltip(tooltip);
     }

     public static ParamDesc intP(String name, String label, String tooltip, int defaultValue) {
        return new ParamDesc(name, INT)
               .withLabel(label).withTooltip(tooltip).withDefaultValue(defaultValue);
     }

     public static ParamDesc doubleP(String name, String label) {
         return new ParamDesc(name, DOUBLE).withLabel(label);
      }

      public static ParamDesc doubleP(String name, String label, String tooltip) {
         return new ParamDesc(name, DOUBLE)
                .withLabel(label).withTooltip(tooltip);
      }

      public static ParamDesc doubleP(String name, String label, String tooltip, double defaultValue) {
         return new ParamDesc(name, DOUBLE)
                .withLabel(label).withTooltip(tooltip).withDefaultValue(defaultValue);
      }

     public static ParamDesc booleanP(String name, String label) {
        // Booleans are made optional and allowed empty, the opposite of the field defaults
        // mandatory=true and canBeEmpty=false.
        return new ParamDesc(name, BOOLEAN).withLabel(label).withMandatory(false).withCanBeEmpty(true);
     }

     public static ParamDesc booleanP(String name, String label, String tooltip) {
        return new ParamDesc(name, BOOLEAN)
               .withLabel(label).withTooltip(tooltip).withMandatory(false).withCanBeEmpty(true);
     }

     public static ParamDesc booleanP(String name, String label, String tooltip, boolean defaultValue) {
        return new ParamDesc(name, BOOLEAN)
               .withLabel(label).withTooltip(tooltip).withMandatory(false).withCanBeEmpty(true)
               .withDefaultValue(defaultValue);
     }

     /**
      * Copies the varargs into a new list so later changes to the array don't reach the
      * descriptor; with no choices the list is empty, not null.
      */
     public static ParamDesc simpleSelect(String name, String label, String tooltip, String ...choices) {
        ParamDesc pd = new ParamDesc(name, SIMPLE_SELECT).withLabel(label).withTooltip(tooltip);
        pd.choices = new ArrayList<>();
        Collections.addAll(pd.choices, choices);
        return pd;
     }

     /**
      * Pairs values and labels by index, driven by choiceValues: a shorter choiceLabels throws
      * ArrayIndexOutOfBoundsException, and extra labels are ignored.
      */
     public static ParamDesc advancedSelect(String name, String label, String tooltip, String[] choiceValues, String[] choiceLabels) {
        ParamDesc pd = new ParamDesc(name, ADVANCED_SELECT).withLabel(label).withTooltip(tooltip);
        pd.advancedChoices = new ArrayList<>();
        for (int i = 0; i < choiceValues.length; ++i) {
            SelectValue sv = new SelectValue();
            sv.value = choiceValues[i];
            sv.label = choiceLabels[i];
            pd.advancedChoices.add(sv);
        }
        return pd;
     }

     public static <E extends Enum<E> & Labelled> ParamDesc advancedSelect(String name, String label, String tooltip, Class<E> choiceEnum)
     {
        // Passes "en" as the language for each constant's getLabel.
        return advancedSelect(name, label, tooltip, choiceEnum, "en");
     }

     public static <E extends Enum<E> & Labelled> ParamDesc advancedSelect(String name, String label, String tooltip, Class<E> choiceEnum, String language) {
        ParamDesc pd = new ParamDesc(name, ADVANCED_SELECT).withLabel(label).withTooltip(tooltip);
        pd.advancedChoices = new ArrayList<>();
        // Choice values are the constant names, so they match Enum.name(); labels come from
        // Labelled.getLabel for the given language.
        for (E choice : choiceEnum.getEnumConstants()) {
            SelectValue sv = new SelectValue();
            sv.value = choice.name();
            sv.label = choice.getLabel(language);
            pd.advancedChoices.add(sv);
        }
        return pd;
     }

    public ParamDesc(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Setters change this instance and return it, so factories and callers can chain them on one
     * object.
     */
    public ParamDesc withLabel(String label) {
        this.label = label;
        return this;
    }

    public ParamDesc withTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public ParamDesc withPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public ParamDesc withDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public ParamDesc withMandatory(boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    public ParamDesc withCanBeEmpty(boolean canBeEmpty) {
        this.canBeEmpty = canBeEmpty;
        return this;
    }

    /**
     * Only maxI has a fluent setter; the other bounds are public fields that are assigned
     * directly.
     */
    public ParamDesc withMaxI(Integer maxI) {
        this.maxI = maxI;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        // Example: intP(..., 5) gives "5" and booleanP(..., true) gives "true"; with no default
        // the result is an empty string.
        if (defaultValue == null) return "";
        else return defaultValue.toString();
    }

    // Attributes
    boolean mandatory = true;
    /**
     * These field defaults apply to every factory except booleanP, which overrides both.
     */
    boolean canBeEmpty = false;

    /**
     * Boxed, so they stay null unless assigned.
     */
    public Double minD;
    public Double maxD;
    public Integer minI;
    public Integer maxI;

    /**
     * The factories fill at most one of these: advancedChoices for advanced_select, choices for
     * simple_select; for other types both stay null.
     */
    public List<SelectValue> advancedChoices;
    public List<String> choices;

    /**
     * One option of an advanced select, pairing a value with its label.
     */
    static class SelectValue {
        String value;
        String label;
    }
}
