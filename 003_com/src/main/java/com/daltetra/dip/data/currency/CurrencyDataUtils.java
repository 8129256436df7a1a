/*
 * Locates and loads a daily table of exchange rates quoted against the euro, and lists the
 * currencies the program knows. getStandardResourceFolder picks the folder that holds data.csv.gz,
 * and load reads that gzip CSV into a CurrenciesData, which maps each date to a CurrencyData of
 * per-euro rates. Callers first pick a day with getCurrency and then convert with getRate, which
 * divides the two per-euro rates.
 */
package com.daltetra.dip.data.currency;

import com.daltetra.dip.ApplicationConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class CurrencyDataUtils {
    
    /**
     * Appended to both the base folder and the install folder, so both must keep the same
     * sub-path.
     */
    public static final String RESOURCES_PATH = "/resources/eurorates";
    
    public static File getStandardResourceFolder() {
        File dataDirResourcesFolder = new File(ApplicationConfigurator.getBaseFolder() + RESOURCES_PATH);
        // Only the presence of data.csv.gz decides. If neither folder has it, the install-folder
        // path is still returned and load then fails with UncheckedIOException.
        if (new File(dataDirResourcesFolder, "data.csv.gz").exists()) {
            return dataDirResourcesFolder;
        } else {
            return new File(ApplicationConfigurator.getInstallFolder() + RESOURCES_PATH);
        }        
    }
    
    public static File getStandardResourceFile() {
        return new File(getStandardResourceFolder(), "data.csv.gz");
    }

    /**
     * The currencies that amounts are recognised in and converted between: ISO 4217 code, the
     * sign written beside amounts, whether that sign is shared with other currencies, and the
     * decimal separator usual for the currency.
     */
    public enum Currency {
        EUR("\u20ac", false, ","), USD("$", true, "."), GBP("\u00a3", false, "."), JPY("\u00a5", true, "."),
        CNY("\u5143", false, "."), CHF("Fr.", true, "."), CAD("C$", false, "."), AUD("A$", false, "."),
        NZD("NZ$", false, "."), HKD("HK$", false, "."), SGD("S$", false, "."), BND("B$", false, "."),
        TTD("TT$", false, "."), MXN("Mex$", false, "."), BRL("R$", false, ","), UYU("$U", false, ","),
        CLP("CLP$", false, ","), COP("COL$", false, ","), PEN("S/", false, "."), VES("Bs.S", false, ","),
        INR("\u20b9", false, "."), KRW("\u20a9", false, "."), RUB("\u20bd", false, ","), ILS("\u20aa", false, "."),
        THB("\u0e3f", false, "."), PHP("\u20b1", false, "."), TRY("\u20ba", false, ","), KZT("\u20b8", false, ","),
        PLN("z\u0142", false, ","), CZK("K\u010d", false, ","), HUF("Ft", false, ","), BGN("\u043b\u0432", false, ","),
        RON("lei", false, ","), DKK("kr.", true, ","), NOK("kr", true, ","), SEK("kr", true, ","),
        ISK("kr", true, ","), IDR("Rp", false, ","), MYR("RM", false, "."), ZAR("R", true, ","),
        BWP("P", true, "."), MUR("\u20a8", true, "."), NPR("\u20a8", true, "."), PKR("\u20a8", true, "."),
        LKR("Rs", true, "."), IRR("\ufdfc", true, "."), SAR("\ufdfc", true, "."), QAR("QR", false, "."),
        OMR("RO", false, "."), AED("Dh", false, "."), KWD("KD", false, "."), BHD("BD", false, "."),
        DZD("DA", false, ","), TND("DT", false, ","), LYD("LD", false, ".");

        private final String currencySignUnicode;
        private final boolean isAmbiguous;
        private final String decimalSeparator;

        Currency(String currencySignUnicode, boolean isAmbiguous, String decimalSeparator) {
            this.currencySignUnicode = currencySignUnicode;
            this.isAmbiguous = isAmbiguous;
            this.decimalSeparator = decimalSeparator;
        }

        public String getCurrencySignUnicode() {
            return currencySignUnicode;
        }

        public boolean getIsAmbiguous() {
            return isAmbiguous;
        }

        public String getDecimalSeparator() {
            return decimalSeparator;
        }
    }

    /**
     * Codes come in the enum's declaration order, in a new list on each call.
     */
    public static List<String> getAvailableCurrencies() {
        List<String> ret = new ArrayList<>();
        for (Currency c : Currency.values()) {
            ret.add(c.name());
        }
        return ret;
    }

    /** The rates of one day, as units of each currency for one euro. */
    public static class CurrencyData {
        /**
         * Keys are the trimmed header names of the rates file. load fills this map directly, which
         * works because both are nested in the same outer class.
         */
        private final Map<String, Double> ratesPerEuro = new HashMap<>();

        public CurrencyData() {
            // Seeded so that euro conversions work even without an EUR column; a column named EUR
            // in the file would overwrite this 1.0.
            ratesPerEuro.put("EUR", 1.0);
        }

        /** Units of currencyTo for one unit of currencyFrom, or Double.MAX_VALUE when either rate is unknown. */
        public double getRate(String currencyFrom, String currencyTo) {
            Double from = ratesPerEuro.get(currencyFrom);
            Double to = ratesPerEuro.get(currencyTo);
            if (from == null || to == null) {
                return Double.MAX_VALUE;
            }
            // Both rates are per euro, so their ratio converts directly: with USD 1.10 and GBP
            // 0.85, getRate("USD","GBP") gives 0.85/1.10 ≈ 0.773. Callers must test for the
            // Double.MAX_VALUE result, because it is not an error.
            return to / from;
        }
    }

    /** The rates of every day of the rates file, by date (yyyy-MM-dd). */
    public static class CurrenciesData {
        /**
         * A TreeMap keeps the keys sorted, and yyyy-MM-dd strings sort in date order, so
         * floorEntry and lastEntry work on plain string keys.
         */
        private final TreeMap<String, CurrencyData> byDate = new TreeMap<>();

        /**
         * The rates of the given day, else of the last earlier day that has rates. A null date or
         * "lastKnownDate" gives the last known day.
         */
        public CurrencyData getCurrency(String date) {
            if (byDate.isEmpty()) {
                return null;
            }
            if (date == null || "lastKnownDate".equals(date)) {
                return byDate.lastEntry().getValue();
            }
            // Covers gaps such as weekends: with days 2020-01-03 and 2020-01-06, a query for
            // 2020-01-05 returns the rates of 2020-01-03. A date before the first day gives null.
            Map.Entry<String, CurrencyData> e = byDate.floorEntry(date);
            return e == null ? null : e.getValue();
        }

        public String getLastKnownRateDate() {
            return byDate.isEmpty() ? null : byDate.lastKey();
        }
    }

    /**
     * Reads data.csv.gz of the folder: a header "Date,CUR1,CUR2,..." then one line a day with the
     * units of each currency for one euro, "NA" where unknown.
     */
    public static CurrenciesData load(File resourceFolder) {
        CurrenciesData ret = new CurrenciesData();
        File file = new File(resourceFolder, "data.csv.gz");
        // The try-with-resources closes the whole stream chain, including on failure; the text is
        // decoded as UTF-8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), StandardCharsets.UTF_8))) {
            String header = reader.readLine();
            if (header == null) {
                return ret;
            }
            // Cell 0 of the header is the date column label, which is why the loop below starts at
            // index 1.
            String[] currencies = header.split(",");
            String line;
            while ((line = reader.readLine()) != null) {
                // String.split drops trailing empty cells, so a line ending in commas comes out
                // shorter. The loop stops at the shorter of the line and the header, so short
                // lines and extra cells are both tolerated.
                String[] cells = line.split(",");
                if (cells.length == 0 || cells[0].isEmpty()) {
                    continue;
                }
                CurrencyData day = new CurrencyData();
                for (int i = 1; i < cells.length && i < currencies.length; i++) {
                    if (!"NA".equals(cells[i]) && !cells[i].isEmpty()) {
                        // Any cell other than "NA" or empty must parse as a number; a
                        // NumberFormatException is not caught here and ends the whole load.
                        day.ratesPerEuro.put(currencies[i].trim(), Double.parseDouble(cells[i]));
                    }
                }
                // If a date appears twice, the later line replaces the earlier one.
                ret.byDate.put(cells[0].trim(), day);
            }
        } catch (IOException e) {
            // Every read failure, including a missing file, becomes unchecked and carries the file
            // path in its message.
            throw new UncheckedIOException("Could not read currency rates from " + file.getAbsolutePath(), e);
        }
        return ret;
    }
}
