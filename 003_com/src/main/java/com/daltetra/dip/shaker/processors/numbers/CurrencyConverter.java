/*
 * Converts amounts between currencies at the rate stored for a given date, using currency data
 * loaded once per instance from a resource folder; Double.MAX_VALUE marks a date without data.
 */
package com.daltetra.dip.shaker.processors.numbers;

import com.daltetra.dip.data.currency.CurrencyDataUtils;

import java.io.File;

public class CurrencyConverter {

    private static CurrencyConverter instance;

    private CurrencyDataUtils.CurrenciesData currenciesData;

    /**
     * Only the first call's folder is used; later calls return that same instance whatever folder
     * they pass.
     */
    public static synchronized CurrencyConverter getInstance(File resourceFolder){
        if (instance == null){
            instance = new CurrencyConverter(resourceFolder);
        }
        return instance;
    }

    public CurrencyConverter(File resourceFolder) {
        this.currenciesData = CurrencyDataUtils.load(resourceFolder);
    }

    public CurrencyDataUtils.CurrenciesData getCurrenciesData(){
        return currenciesData;
    }

    private double getRate(String currencyFrom, String currencyTo, String date) {
        CurrencyDataUtils.CurrencyData currencyData = currenciesData.getCurrency(date);
        if(currencyData == null){
            // Sentinel that convert checks for and passes straight through.
            return Double.MAX_VALUE;
        }
        return currencyData.getRate(currencyFrom, currencyTo);
    }

    public double convert(double value, String currencyFrom, String currencyTo, String date){
        double rate = getRate(currencyFrom, currencyTo, date);
        // With value 10 and rate 1.2 the result is 12; a date with no data returns MAX_VALUE
        // instead of a product.
        if (rate == Double.MAX_VALUE){
            return Double.MAX_VALUE;
        } else {
            return value * rate;
        }
    }
}
