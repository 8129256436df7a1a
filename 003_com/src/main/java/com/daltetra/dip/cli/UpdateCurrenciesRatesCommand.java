/*
 * Builds a gzipped CSV of daily exchange rates against the euro, one column per currency, from two
 * web sources. execute first loads the full ECB history, whose date span then bounds the
 * month-by-month IMF download. IMF values come in SDR units; they are gap-filled, converted to
 * euro rates, and merged in only for currencies ECB lacks on the same date. Both loaders produce
 * CurrencyData, a map from date to a currency-to-rate map, and CsvGzWriter writes the merged
 * result. IMF months other than the current one are cached as text files under DIP_HOME; an IMF
 * failure falls back to ECB-only data, while an ECB failure ends the command.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.data.currency.CurrencyDataUtils;
import com.daltetra.dip.util.XMLUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.com.google.common.io.Files;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClients;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Updates the european reference exchange rates with data from ECB, completed with data from IMF.
 */
public class UpdateCurrenciesRatesCommand extends CLICommand {
    /**
     * Cache location below DIP_HOME, the same directory getMonthContent writes IMF month files to.
     */
    public static final String CACHE_PATH = "/caches/eurorates";

    /**
     * Runs the command directly with its own name as the only argument, so only the defaults of
     * the global options apply.
     */
    public static void main(String[] args) throws Exception {
        new UpdateCurrenciesRatesCommand().execute(new String[] { "update-currency-rates" });
    }

    /**
     * Output directory, resolved from the DIP_HOME environment variable when the command object is
     * created; execute creates it if missing.
     */
    private final File euroRatesDirectory = new File(System.getenv("DIP_HOME") + "/resources/eurorates");

    @Override
    public String usageString() {
        return "update-currency-rates";
    }

    @Override
    public String description() {
        return "Updates eurorates/data.csv.gz";
    }

    @Override
    public Options opts() {
        // Accepts only the global options; the command takes no options of its own.
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, "update-currency-rates", true);

        // mkdirs returns false when the directory already exists, so the exists check must come
        // first or a normal rerun would fail.
        if (!euroRatesDirectory.exists() && !euroRatesDirectory.mkdirs()) {
            throw new IOException("Unable to create directory " + euroRatesDirectory.getAbsolutePath());
        }

        // The ECB fetch is not guarded, so any failure here ends the command. Its date span, from
        // the earliest to the latest ECB date, limits the IMF months requested, and an empty
        // result makes getDateRange throw.
        CurrencyData ecbCurrencyData = new ECBCurrencyLoader().fetch();
        CurrencyData imfCurrencyData;
        // IMF data is optional. Network, HTTP and parsing failures, and runtime errors such as a
        // division by a zero SDR rate, fall back to an empty set, so the merge keeps only the ECB
        // rates.
        try {
            imfCurrencyData = new IMFCurrencyLoader().fetch(ecbCurrencyData.getDateRange());
        } catch (IOException | RuntimeException e) {
            logger.warn("Unable to retrieve currency data from IMF. Some exchange rates will not be valued", e);
            imfCurrencyData = new CurrencyData();
        }
        // ECB dates and values take precedence; IMF only fills currencies that are absent on an
        // ECB date.
        CurrencyData currencyData = ecbCurrencyData.merge(imfCurrencyData);

        // Overwrites data.csv.gz in place with the merged rows.
        new CsvGzWriter().write(new File(euroRatesDirectory, "data.csv.gz"), currencyData);
        return 0;
    }

    /**
     * Holds rates by date, each inner map going from currency code to rate. The outer
     * LinkedHashMap keeps insertion order, which the CSV writer reuses as row order.
     */
    private static class CurrencyData {
        public Map<LocalDate, Map<String, BigDecimal>> data = new LinkedHashMap<>();

        /** Returns the span of dates available */
        public DateRange getDateRange() {
            // Sorts a copy of the keys, because insertion order may run newest to oldest. An empty
            // map makes get(0) throw IndexOutOfBoundsException.
            List<LocalDate> dates = new ArrayList<>(data.keySet());
            dates.sort(LocalDate::compareTo);
            return new DateRange(dates.get(0), dates.get(dates.size() - 1));
        }

        private Set<String> getCurrencies() {
            // Union of the currency codes over all dates; fillGaps uses it to know which entries
            // each day should carry.
            return data.values().stream().flatMap(v -> v.keySet().stream()).collect(Collectors.toSet());
        }

        /** Adds a currency / date / rate to the map */
        public void addRate(LocalDate date, String currencyCode, BigDecimal value) {
            // Creates the day's map on first use. A later rate for the same date and currency
            // replaces the earlier one, and null values are stored as given.
            data.computeIfAbsent(date, k -> new HashMap<>()).put(currencyCode, value);
        }

        /** Merge the currency data with another currency data, only storing the new data */
        private CurrencyData merge(CurrencyData additionalData) {
            // Builds a new instance, so neither input is changed. Only dates present in this
            // object are kept; dates that exist only in additionalData are dropped.
            CurrencyData result = new CurrencyData();
            for (LocalDate date : data.keySet()) {
                // Copying per date matters because ECB gap days share one map instance, and
                // writing into the copy keeps IMF rates from leaking into other dates. Example:
                // ECB gives USD 1.10 while IMF gives USD 1.09 and INR 80 on the same day, so the
                // result holds USD 1.10 and INR 80.
                Map<String, BigDecimal> mergedRates = new LinkedHashMap<>(data.get(date));
                Map<String, BigDecimal> imfRates = additionalData.data.get(date);
                if (imfRates != null) { // If null, keep only the main data for this date
                    // computeIfAbsent adds nothing when the IMF value is null, so a currency the
                    // IMF loader left null stays absent and is written as NA.
                    for (String currency : imfRates.keySet()) {
                        // Use the new data only if its currency is not present in the main data
                        mergedRates.computeIfAbsent(currency, imfRates::get);
                    }
                }
                result.data.put(date, mergedRates);
            }
            return result;
        }
    }

    /** Holds a Date-range (inclusive) */
    private static class DateRange {
        /**
         * Both bounds are inclusive; the loops over a range test with isEqual alongside isAfter or
         * isBefore so that both ends are included.
         */
        public LocalDate start, end;

        public DateRange(LocalDate start, LocalDate end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Retrieval of data in a single request but only in Euro.
     */
    private static class ECBCurrencyLoader {
        /**
         * Turns the date-string map into CurrencyData and adds every calendar day between two
         * published dates. Relies on loadData returning dates newest first, because each gap is
         * walked backwards from the previously processed, later date.
         */
        public CurrencyData fetch() throws IOException, SAXException, ParseException {
            Map<String, BigDecimal> lastRates = null;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            LocalDate lastDate = null;

            // Map of date index sorted from recent to old, Euro -> rate
            Map<String, Map<String, BigDecimal>> data = loadData();
            CurrencyData result = new CurrencyData();
            for (Map.Entry<String, Map<String, BigDecimal>> entry : data.entrySet()) {
                // A blank key, which parseCurrencyXML stores when the XML has no dated element,
                // throws ParseException here.
                LocalDate date = new LocalDate(simpleDateFormat.parse(entry.getKey()));
                Map<String, BigDecimal> rates = entry.getValue();

                // Fill the gap between two dates
                if (lastDate != null) {
                    // Days strictly between the later date and this one receive the later date's
                    // map itself, not a copy. Example: dates processed as the 10th and then the
                    // 7th fill the 9th and the 8th with the 10th's rates; consecutive dates leave
                    // the loop empty.
                    for (LocalDate iterDate = lastDate.minusDays(1); iterDate.isAfter(date); iterDate = iterDate.minusDays(1)) {
                        result.data.put(iterDate, lastRates);
                    }
                }

                // Insertion order therefore stays newest to oldest, filled days included.
                result.data.put(date, rates);

                // Save for extrapolation
                lastDate = date;
                lastRates = rates;
            }
            return result;
        }

        /**
         * The whole history is loaded in one request; the source can be overridden through the
         * dku.currenciesRates.ecbURL property.
         */
        private Map<String, Map<String, BigDecimal>> loadData() throws SAXException, IOException {
            logger.info("Fetching rates from ECB");
            URL url = new URL(DKUApp.getProperty("dku.currenciesRates.ecbURL", "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-hist.xml"));
            Document document = XMLUtils.parse(url.openStream());
            return parseCurrencyXML(document);
        }

        /**
         * Flattens the nested Cube elements. getElementsByTagName returns all descendants in
         * document order, so each dated Cube is followed by its currency Cubes, which are
         * collected until the next dated Cube stores them under the previous date. A Cube with
         * neither a time nor both currency and rate is ignored.
         */
        private Map<String, Map<String, BigDecimal>> parseCurrencyXML(Document document) {
            Map<String, Map<String, BigDecimal>> data = new LinkedHashMap<>();
            NodeList dateList = document.getDocumentElement().getElementsByTagName("Cube");
            String currentDate = "";
            Map<String, BigDecimal> dateData = new HashMap<>();

            for (int i = 0; i < dateList.getLength(); i++) {
                Element dateElement = (Element) dateList.item(i);
                String date = dateElement.getAttribute("time");
                String currency = dateElement.getAttribute("currency");
                String rate = dateElement.getAttribute("rate");
                if (!StringUtils.isBlank(date)) {
                    // Skips the store before the first dated Cube, so no entry is written under an
                    // empty key while real dates exist.
                    if (!StringUtils.isBlank(currentDate)) {
                        // Write day
                        data.put(currentDate, dateData);
                        dateData = new HashMap<>();
                    }
                    currentDate = date;
                } else if (!StringUtils.isBlank(currency) && !StringUtils.isBlank(rate)) {
                    dateData.put(currency, new BigDecimal(rate));
                }
            }
            // Save the last day
            data.put(currentDate, dateData);
            return data;
        }
    }

    /**
     * Retrieval of data in several requests, one per month (at least).
     * Data will be stored in SDR units. This requires additional transformations
     */
    private static class IMFCurrencyLoader {
        /**
         * Parses IMF column headers made of the full month name, a two-digit day and the year,
         * using English month names whatever the default locale is.
         */
        private final DateTimeFormatter imfDateParser = DateTimeFormat.forPattern("MMMM dd, yyyy").withLocale(Locale.US);

        /**
         * Walks months from the one holding the range end back to the one holding the start,
         * inclusive, so a range from the 15th of one month to the 3rd of the month two later
         * requests three months. A failed month is skipped, and fillGaps later fills its days from
         * earlier values.
         */
        public CurrencyData fetch(DateRange dateRange) throws IOException {
            LocalDate startMonth = dateRange.start.withDayOfMonth(1);
            LocalDate endMonth = dateRange.end.withDayOfMonth(1);

            CurrencyData result = new CurrencyData();

            for (LocalDate curMonth = endMonth; curMonth.isAfter(startMonth) || curMonth.isEqual(startMonth); curMonth = curMonth.minusMonths(1)) {
                try {
                    // Only keep the date inside the date range
                    CurrencyData ratesForMonth = fetchMonth(curMonth);
                    for (LocalDate day : ratesForMonth.data.keySet()) {
                        // Months are fetched whole, so days of the first and last months that fall
                        // outside the range are discarded here.
                        if (!day.isBefore(dateRange.start) && !day.isAfter(dateRange.end)) {
                            result.data.put(day, ratesForMonth.data.get(day));
                        }
                    }
                } catch (Exception e) {
                    // Catches every exception, parse errors included, so one bad month never stops
                    // the loop; the exception itself is not logged.
                    logger.warn(String.format("Unable to retrieve currency data from IMF for %s. Exchange rates for some currencies will not be accurate for this month.",
                            printMonth(curMonth)));
                }
            }
            // Gaps are filled in SDR units before conversion so that the EUR entry is also carried
            // forward, since conversion needs it on every day.
            fillGaps(result, dateRange);
            return convertSdrToEuroRates(result);
        }

        /**
         * The content may hold several tables, each starting with the same title line. It is cut
         * at every occurrence of the title and each slice, title included, is parsed on its own.
         * Text before the first title is ignored, and empty content yields empty data.
         */
        private CurrencyData fetchMonth(LocalDate month) throws IOException {
            CurrencyData out = new CurrencyData();
            String content = getMonthContent(month);
            List<Integer> startPageIndexes = new ArrayList<>();
            for (int index = content.indexOf("SDRs per Currency unit for"); index >= 0;
                 index = content.indexOf("SDRs per Currency unit for", index + 1)) {

                startPageIndexes.add(index);
            }
            // The last slice runs to the end of the content; the others stop where the next title
            // begins.
            for (int i = 0; i < startPageIndexes.size(); i++) {
                String page = (i == startPageIndexes.size() - 1) ?
                        content.substring(startPageIndexes.get(i)) :
                        content.substring(startPageIndexes.get(i), startPageIndexes.get(i + 1));
                parsePage(out, page);
            }
            return out;
        }

        /** Fill the null values by using the last non-null rate available */
        private void fillGaps(CurrencyData rates, DateRange dateRange) {
            // Currencies are collected once, before any day is added, so every existing day gains
            // an entry for each currency seen anywhere in the range.
            Set<String> currencies = rates.getCurrencies();
            Map<String, BigDecimal> lastRates = new HashMap<>();

            // Walks every day of the inclusive range in calendar order, whatever the map order, so
            // lastRates always holds the previous day's map.
            for (LocalDate currentDay = dateRange.start; currentDay.isBefore(dateRange.end) || currentDay.isEqual(dateRange.end); currentDay = currentDay.plusDays(1)) {
                Map<String, BigDecimal> ratesForDate = rates.data.get(currentDay);

                // A missing day copies the previous day's map; on the first day lastRates is
                // empty, so the new map is empty too.
                if (ratesForDate == null) {
                    ratesForDate = new HashMap<>(lastRates);
                    rates.data.put(currentDay, ratesForDate);
                } else {
                    for (String currency : currencies) {
                        BigDecimal rate = ratesForDate.get(currency);
                        // Also replaces values parsed as not available. A currency with no earlier
                        // value gets an explicit null, which conversion keeps as null.
                        if (rate == null) {
                            rate = lastRates.get(currency);
                            ratesForDate.put(currency, rate);
                        }
                    }
                }
                // The day's map, whether completed or newly created, becomes the source for the
                // next day.
                lastRates = ratesForDate;
            }

        }

        /** Converts rates in SDR unit to Euro unit */
        private CurrencyData convertSdrToEuroRates(CurrencyData input) {
            // IMF quotes SDRs per currency unit, so the amount of a currency per euro is
            // SDR-per-EUR divided by SDR-per-currency. Example: EUR 0.850000 and USD 0.750000 give
            // 1.133333, then 1.1333 after rounding to four places.
            CurrencyData output = new CurrencyData();
            for (Map.Entry<LocalDate, Map<String, BigDecimal>> e : input.data.entrySet()) {
                LocalDate date = e.getKey();
                Map<String, BigDecimal> sdrRates = e.getValue();
                // Days with no EUR value, such as leading days before any EUR quote, are left out
                // of the output entirely.
                BigDecimal euroRate = sdrRates.get("EUR");
                if (euroRate == null) {
                    // Not enough data for this day
                    continue;
                }
                Map<String, BigDecimal> euroRates = new HashMap<>();
                for (String currencyCode : sdrRates.keySet()) {
                    if ("EUR".equals(currencyCode)) {
                        continue;
                    }
                    BigDecimal sdrRate = sdrRates.get(currencyCode);
                    // divide with only a rounding mode keeps the scale of euroRate, so the
                    // precision before setScale depends on how many decimals the EUR value has. A
                    // zero SDR rate throws ArithmeticException, which escapes fetch and is caught
                    // in execute.
                    BigDecimal convertedRate = sdrRate == null ? null : euroRate.divide(sdrRate, RoundingMode.HALF_UP).setScale(4, RoundingMode.HALF_UP);
                    euroRates.put(currencyCode, convertedRate);
                }
                output.data.put(date, euroRates);
            }
            return output;
        }

        /** Parse TSV and add rates to data */
        private void parsePage(CurrencyData data, String page) {
            // Keeps only trimmed lines that contain a tab and are not the title, so the first
            // remaining row is the header. A page without such rows makes remove(0) throw, which
            // fails the whole month in fetch.
            List<String> lines = Arrays.asList(page.split("\n"));
            List<List<String>> rows = lines.stream()
                    .map(String::trim)
                    .filter(line -> !line.isBlank() && !line.startsWith("SDRs per") && line.contains("\t"))
                    .map(line -> Arrays.asList(line.split("\t")))
                    .collect(Collectors.toList());
            List<String> headers = rows.remove(0);
            List<LocalDate> dates = new ArrayList<>();
            // Header column 0 labels the currency column and columns 1 onward are dates, so data
            // column i maps to dates.get(i - 1). A row with more cells than there are dates throws
            // and fails the month.
            for (int i = 1; i < headers.size(); i++) {
                dates.add(imfDateParser.parseLocalDate(headers.get(i)));
            }
            for (List<String> row : rows) {
                String currency = row.get(0);
                String currencyCode = getCurrencyCodeByName(currency);
                // Rows whose currency name is not mapped are skipped silently.
                if (currencyCode != null) {
                    for (int colIndex = 1; colIndex < row.size(); colIndex++) {
                        LocalDate date = dates.get(colIndex - 1);
                        String cell = row.get(colIndex);
                        try {
                            // Not-available markers store null, which fillGaps later replaces; an
                            // unparseable number stores nothing for that day and currency.
                            BigDecimal value = isNullValue(cell) ? null : new BigDecimal(cell);
                            data.addRate(date, currencyCode, value);
                        } catch (NumberFormatException e) {
                            logger.warn(String.format("Unable to parse value for %s %s: %s", date, currencyCode, cell));
                        }
                    }
                }
            }
        }

        /**
         * Returns the raw tab-separated text for one month, or an empty string when no data is
         * expected or the server answers 204.
         */
        private String getMonthContent(LocalDate month) throws IOException {
            // IMF data availability
            if (month.isBefore(new LocalDate(2003, 4, 1))) {
                // Earlier months are never requested; their empty content gives an empty month.
                return "";
            }

            // Compared by month start, so any day of the current month counts as the current
            // month.
            boolean isCurrentMonth = LocalDate.now().withDayOfMonth(1).isEqual(month.withDayOfMonth(1));

            // The file name uses LocalDate.toString of the month passed in, which is always a
            // first day because fetch passes month starts.
            File cache = new File(new File(System.getenv("DIP_HOME") + "/caches/eurorates"), "IMF_" + month + ".txt");
            // Past months are read from cache. The current month is always fetched again and is
            // not cached. Cached content is reused as is, including an empty 204 response.
            if (cache.isFile() && !isCurrentMonth) {
                return Files.asCharSource(cache, StandardCharsets.UTF_8).read();
            } else {
                logger.info("Fetching rates from IMF for " + printMonth(month));
                String content = getContent(getUri(month));
                if (!isCurrentMonth) {
                    try {
                        // A failed cache write is only logged; the fetched content is still
                        // returned.
                        DKUFileUtils.mkdirsParent(cache);
                        Files.write(content.getBytes(StandardCharsets.UTF_8), cache);
                    } catch (IOException e) {
                        logger.warn("Unable to cache IMF exchange rates data for " + month, e);
                    }
                }
                return content;
            }
        }

        /**
         * Adds the month and the report parameters to the base address, which can be overridden
         * through the dku.currenciesRates.imfURL property.
         */
        private static String getUri(LocalDate month) {
            try {
                return new URIBuilder(DKUApp.getProperty("dku.currenciesRates.imfURL", "https://www.imf.org/external/np/fin/data/rms_mth.aspx"))
                        .addParameter("SelectDate", month.toString())
                        .addParameter("reportType", "SDRCV")
                        .addParameter("tsvflag", "Y")
                        .toString();
            } catch (URISyntaxException e) {
                // This unchecked exception is caught per month in fetch, like any other failure to
                // get one month.
                throw new IllegalStateException("Failed to build URI", e);
            }
        }

        /**
         * Status 204 yields empty content. Status 200 or 201 yields the body unless its content
         * type is HTML, which is treated as a server error page. Every other status raises
         * IOException, with the body logged at debug level.
         */
        private static String getContent(String uri) throws IOException {
            HttpGet get;
            try {
                get = new HttpGet(uri);
                if (logger.isTraceEnabled()) {
                    logger.trace("GET " + uri);
                }
            } catch (Exception e) {
                throw new IOException("Failed to create request", e);
            }
            // A new client is created for each month and closed after the request.
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                CloseableHttpResponse resp = httpClient.execute(get);
                try {
                    int code = resp.getStatusLine().getStatusCode();
                    if (code == 204) {
                        return "";
                    }
                    String payload = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                    if (code == 200 || code == 201) {
                        if (resp.getEntity().getContentType().getValue().startsWith("text/html")) {
                            logger.debug(String.format("Server error %s", payload));
                            throw new IOException("Server error");
                        }
                        return payload;
                    }
                    logger.debug(String.format("HTTP %d %s", code, payload));
                    throw new IOException(String.format("HTTP %d", code));
                } finally {
                    // Consuming the entity in finally runs on every path, including the 204 early
                    // return and the thrown errors.
                    EntityUtils.consume(resp.getEntity());
                }
            }
        }

        private static boolean isNullValue(String v) {
            // Lower-cases the cell and strips dots, spaces, slashes and backslashes before
            // comparing, so N/A, n.a. and NA all count as missing.
            return v == null || "na".equals(v.toLowerCase(Locale.ROOT).replaceAll("[. /\\\\]", ""));
        }

        /**
         * Matches full currency names exactly and case-sensitively, and returns null for unknown
         * names. The map is rebuilt on every call.
         */
        private static String getCurrencyCodeByName(String currencyName) {
            // Source: https://www.imf.org/external/np/fin/data/rms_mth.aspx
            Map<String, String> mapping = new HashMap<>();
            mapping.put("Chinese yuan", "CNY");
            mapping.put("Euro", "EUR");
            mapping.put("Japanese yen", "JPY");
            mapping.put("U.K. pound", "GBP");
            mapping.put("U.S. dollar", "USD");

            mapping.put("Algerian dinar", "DZD");
            mapping.put("Australian dollar", "AUD");
            mapping.put("Botswana pula", "BWP");
            mapping.put("Brazilian real", "BRL");
            mapping.put("Brunei dollar", "BND");
            mapping.put("Canadian dollar", "CAD");
            mapping.put("Chilean peso", "CLP");
            mapping.put("Czech koruna", "CZK");
            mapping.put("Danish krone", "DKK");
            mapping.put("Indian rupee", "INR");
            mapping.put("Israeli New Shekel", "ILS");
            mapping.put("Korean won", "KRW");
            mapping.put("Kuwaiti dinar", "KWD");
            mapping.put("Malaysian ringgit", "MYR");
            mapping.put("Mauritian rupee", "MUR");
            mapping.put("Mexican peso", "MXN");
            mapping.put("New Zealand dollar", "NZD");
            mapping.put("Norwegian krone", "NOK");
            mapping.put("Omani rial", "OMR");
            mapping.put("Peruvian sol", "PEN");
            mapping.put("Philippine peso", "PHP");
            mapping.put("Polish zloty", "PLN");
            mapping.put("Qatari riyal", "QAR");
            mapping.put("Russian ruble", "RUB");
            mapping.put("Saudi Arabian riyal", "SAR");
            mapping.put("Singapore dollar", "SGD");
            mapping.put("South African rand", "ZAR");
            mapping.put("Swedish krona", "SEK");
            mapping.put("Swiss franc", "CHF");
            mapping.put("Thai baht", "THB");
            mapping.put("Trinidadian dollar", "TTD");
            mapping.put("U.A.E. dirham", "AED");
            mapping.put("Uruguayan peso", "UYU");
            mapping.put("Bolivar Soberano", "VES");

            mapping.put("Bahrain dinar", "BHD");
            mapping.put("Colombian peso", "COP");
            mapping.put("Libyan dinar", "LYD");
            mapping.put("Nepalese rupee", "NPR");
            mapping.put("Pakistani rupee", "PKR");
            mapping.put("Sri Lankan rupee", "LKR");
            mapping.put("Tunisian dinar", "TND");

            mapping.put("Hungarian forint", "HUF");
            mapping.put("Icelandic krona", "ISK");
            mapping.put("Indonesian rupiah", "IDR");
            mapping.put("Iranian rial", "IRR");
            mapping.put("Kazakhstani tenge", "KZT");

            return mapping.get(currencyName);
        }

        /**
         * Formats a month as its English name and year for log messages.
         */
        private static String printMonth(LocalDate month) {
            return DateTimeFormat.forPattern("MMMM yyyy").withLocale(Locale.US).print(month);
        }
    }

    /**
     * Writes one header line and then one line per date, in the iteration order of the data map.
     */
    private static class CsvGzWriter {
        public void write(File file, CurrencyData currencyData) throws IOException {
            logger.info("Writing " + file.getAbsolutePath());
            // FileOutputStream truncates any existing file, and closing the writer chain also
            // finishes the gzip stream.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8))) {
                writer.append(getHeader());
                for (Map.Entry<LocalDate, Map<String, BigDecimal>> entry : currencyData.data.entrySet()) {
                    writer.append(getCSVLine(entry.getKey(), entry.getValue()));
                }
            }
        }

        private String getHeader() {
            StringBuilder result = new StringBuilder("Date");
            // Columns follow CurrencyDataUtils order. EUR is skipped here and in getCSVLine so header
            // and rows stay aligned. Currencies outside this list are not written.
            for (String currency: CurrencyDataUtils.getAvailableCurrencies()) {
                if (!"EUR".equals(currency)) {
                    result.append(",").append(currency);
                }
            }
            result.append("\n");
            return result.toString();
        }

        private String getCSVLine(LocalDate date, Map<String, BigDecimal> rates) {
            StringBuilder line = new StringBuilder(date.toString());
            for (String currency: CurrencyDataUtils.getAvailableCurrencies()) {
                if ("EUR".equals(currency)) {
                    continue;
                }
                line.append(",");
                BigDecimal value = rates.get(currency);
                // Absent or null rates are written as NA; present ones use BigDecimal.toString.
                line.append(value == null ? "NA" : value);
            }
            line.append("\n");
            return line.toString();
        }
    }

    /**
     * Shared by the command and all its static nested classes, which is why it is static.
     */
    private static final Logger logger = Logger.getLogger("dku.currenciesRates");
}
