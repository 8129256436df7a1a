package com.daltetra.dip.shaker.processors.numbers;

import com.daltetra.dip.data.currency.CurrencyDataUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts amounts given as text between currencies with the rates of a rates file (data.csv.gz),
 * through the process-wide CurrencyConverter of the file's folder. Results are rounded to the
 * requested number of decimals; anything that can't be converted gives null.
 */
public class CurrencyConverterAlgorithm {

    private final CurrencyConverter converter;

    private CurrencyConverterAlgorithm(CurrencyConverter converter) {
        this.converter = converter;
    }

    public static CurrencyConverterAlgorithm getInstance(File ratesFile) {
        return new CurrencyConverterAlgorithm(CurrencyConverter.getInstance(ratesFile.getAbsoluteFile().getParentFile()));
    }

    public CurrencyDataUtils.CurrenciesData getCurrenciesData() {
        return converter.getCurrenciesData();
    }

    public Double convert(String value, String currencyFrom, String currencyTo, String date, Integer decimalNumber) {
        if (value == null || currencyFrom == null || currencyTo == null) {
            return null;
        }
        double amount;
        try {
            amount = Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        double converted = converter.convert(amount, currencyFrom.trim().toUpperCase(), currencyTo.trim().toUpperCase(), date);
        if (converted == Double.MAX_VALUE || Double.isNaN(converted) || Double.isInfinite(converted)) {
            return null;
        }
        if (decimalNumber != null && decimalNumber >= 0) {
            converted = BigDecimal.valueOf(converted).setScale(decimalNumber, RoundingMode.HALF_UP).doubleValue();
        }
        return converted;
    }
}
