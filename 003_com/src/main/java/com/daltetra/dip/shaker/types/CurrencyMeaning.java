/*
 * Recognises currency codes case-insensitively from the list available when the class loads,
 * scores each known code 0.7 and returns the stored spelling from parse.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.data.currency.CurrencyDataUtils;

import java.util.HashMap;
import java.util.Map;

public class CurrencyMeaning extends AbstractAnumMeaning {
	static  class ValidCurrency {
        String val;
        double score;
        ValidCurrency(String val, double score) {
            this.val = val;
            this.score = score;
        }
    }
    /**
     * Keyed by lowercase code, so any casing of an available code finds its entry, whose val keeps
     * the spelling from getAvailableCurrencies.
     */
    private static Map<String, ValidCurrency> data = new HashMap<String, ValidCurrency>();
    static {
    	for( String currency : CurrencyDataUtils.getAvailableCurrencies()) {
    		data.put(currency.toLowerCase(), new ValidCurrency(currency, 0.7));
    	}
    }

    /**
     * Throws NumberFormatException for null or unknown input rather than returning null.
     */
    public String parse(String v) {
        if (v == null) throw new NumberFormatException("Invalid currency data ");
        ValidCurrency vc = data.get(v.toLowerCase());
        if (vc == null) throw new NumberFormatException("Invalid currency data " + v);
        return vc.val;
    }
    
    @Override
    public double detects(String v) {
        if(v==null || v.isEmpty()) return 0;
        ValidCurrency vc = data.get(v.toLowerCase());
        if(vc == null) return 0;
        return vc.score;
    }
}
