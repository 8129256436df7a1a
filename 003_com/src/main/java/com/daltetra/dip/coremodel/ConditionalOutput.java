/*
 * Maps a numeric input to a string label by checking the rules in list order and returning the
 * first match's output, or defaultOutput when none matches. Equality and hashing depend only on
 * the name.
 */
package com.daltetra.dip.coremodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConditionalOutput implements Serializable {
    private static final long serialVersionUID = 1L;

    public static enum ComparisonOperation implements Serializable {
        LT { public boolean matches(double input, double operand) { return input < operand; } },
        LE { public boolean matches(double input, double operand) { return input <= operand; } },
        GT { public boolean matches(double input, double operand) { return input > operand; } },
        GE { public boolean matches(double input, double operand) { return input >= operand; } };
        
        public abstract boolean matches(double input, double operand);
    }
    
    public static class Rule implements Serializable {
        private static final long serialVersionUID = 1L;
        public ComparisonOperation operation;
        public double operand;
        public String output;
    }
    
	public String name;
	public List<Rule> rules = new ArrayList<>();
	public String defaultOutput;
	public String input;
	
	/**
	 * Order decides ties: with rules GT 10 -> "high" then GT 5 -> "mid", input 12 returns "high".
	 * An empty rule list, or a NaN input (every comparison false), returns defaultOutput.
	 */
	public String apply(double input) {
	    for (Rule r : rules) {
	        if (r.operation.matches(input, r.operand)) {
	            return r.output;
	        }
	    }
	    return defaultOutput;
	}
	

	@Override
	public boolean equals(Object o) {
		// Instances with the same name are equal even if their rules differ, which matches
		// hashCode below.
		return o != null && o instanceof ConditionalOutput && java.util.Objects.equals(((ConditionalOutput) o).name, name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
