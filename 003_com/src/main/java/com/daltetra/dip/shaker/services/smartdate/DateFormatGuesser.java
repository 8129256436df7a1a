/*
 * Guesses Java-style date patterns, such as "yyyy-MM-dd'T'HH:mm:ssZ", from sample strings and
 * ranks them. addObservation splits each sample with splitWithSeps into tokens and separators.
 * observeRec and recurse then build a tree of every reading of each chunk, using flags so that
 * year, month, day, hour, minute and second are each picked at most once on a path, and collect
 * turns each complete path into a candidate string. Fixed-layout checks add candidates for
 * undivided digit runs such as "20230517". Each candidate's count and a trust score from
 * createDetectedFormat live in the formats map, which accumulates across calls until
 * clearObservation; getResults sorts by count, then trust. The static month tables also serve the
 * translate methods, which rewrite French and upper-case month names into English abbreviations.
 */
package com.daltetra.dip.shaker.services.smartdate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DateFormatGuesser {

    /**
     * Alternatives are tried in order at each position. Where an alternative has a capture group,
     * splitWithSeps takes only the group as the separator, so the digit before 'T', '.' or '_',
     * the two digits after a final ':' and a trailing offset stay in the neighbouring tokens. The
     * offset alternative's group is an optional space, so an offset right after a digit gives an
     * empty separator: "00+02:00" splits as "00", "", "+02:00".
     */
    private static final String separatorsRegexp = StringUtils.join(new String[] { 
            "[, /]", // ',' or ' ' or '/'
            " +", // Spaces 
            "(?<! [+\\-][0-9]{2}):(?![0-9]{2}$)", // ':' not in last position (hour-min-sec separator), not after timezone
            "(?<! [+\\-][0-9]{2})(:)(?:[0-9]{2}$)", // ':' in last position, not after timezone
            "[0-9]([T\\._])(?=[0-9])", // 'T', '.' or '_' if surrounded by digits
            "(\\-)(?![0-9]{2}:?[0-9]{2}$)", // - not in last position (date separator)
            "( ?)(?:[+\\-][0-9]{2}:?[0-9]{2}$)", // '+' or '-' in last position (timezone separator)
            }, "|");

    private static final Pattern separators = Pattern.compile(separatorsRegexp);

    /**
     * Returns tokens and separators interleaved, always starting and ending with a token (possibly
     * empty), so tokens sit at even indices and separators at odd ones. Example:
     * "2023-05-17T10:30:00+02:00" gives 2023, -, 05, -, 17, T, 10, :, 30, :, 00, "", +02:00. A
     * text with no separator yields a one-element list holding the whole text.
     */
    static List<String> splitWithSeps(String text) {

        int lastMatch = 0;
        List<String> ret = new ArrayList<String>();
        Matcher m = separators.matcher(text);
        while(m.find()) {
            int startPos = m.start();
            int endPos = m.end();
            String val = m.group();

            // Groups are numbered across all alternatives, and only the alternative that matched
            // can have a non-null group, so this picks that group when it has one; an empty group
            // (the optional space) is non-null and still wins.
            for(int k = 1; k <= m.groupCount(); k++) {
                if(m.group(k) != null) {
                    startPos = m.start(k);
                    endPos = m.end(k);
                    val = m.group(k);
                }
            }

            ret.add(text.substring(lastMatch, startPos));
            ret.add(val);
            // Resuming the next token from the group's end, not the match end, gives the digits
            // matched after a ':' group to the following token, even though the matcher itself
            // resumes after the whole match.
            lastMatch = endPos;
        }
        ret.add(text.substring(lastMatch));

        return ret;
    }

    /**
     * One node of the tree of readings built by observeRec: pattern is the piece chosen for one
     * chunk, successors hold the choices for the next chunk, and end marks that this piece used
     * the last chunk. A non-end node whose successors stay empty is a dead end, and collect drops
     * it.
     */
    static class FormatChunk {
        String pattern;
        boolean end;
        FormatChunk(String pattern) {
            this.pattern = pattern;
        }
        List<FormatChunk> successors = new ArrayList<>();
    }

    /**
     * Adds one reading of chunks[curIdx] to prevCandidates and, unless that was the last chunk,
     * explores chunk curIdx+1 into the new node's successors with the updated flags. The node is
     * added before exploring, so dead ends stay in the tree but yield no candidate.
     */
    void recurse(List<FormatChunk> prevCandidates, String format, List<String> chunks, int curIdx, boolean yearDone, boolean monthDone, boolean dayDone, boolean hoursDone, boolean minutesDone, boolean secondsDone) {
        FormatChunk newFormat = new FormatChunk(format);
        prevCandidates.add(newFormat);
        if(curIdx+1 >= chunks.size()) {
            newFormat.end = true;
            return;
        }
        observeRec(newFormat.successors, chunks, curIdx + 1, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondsDone);
    }

    /**
     * English day abbreviations, matched with their exact case and read as "EEE".
     */
    static Set<String> enDayNames = new HashSet<>();
    private static final Replace monthReplaces[];
    private static Set<String> allPossibleMonthNames;
    static Set<String> timezoneAbbreviations;
    static Set<String> amPmToken;
    static {
        enDayNames.add("Mon");
        enDayNames.add("Tue");
        enDayNames.add("Wed");
        enDayNames.add("Thu");
        enDayNames.add("Fri");
        enDayNames.add("Sat");
        enDayNames.add("Sun");

        // Each entry maps aliases to an English abbreviation. Within an entry the aliases are
        // tried in order and the first match wins, so a longer alias sits before its prefix;
        // listing "mars" before "mar" keeps "mars" from becoming "Mars".
        monthReplaces = new Replace[] {
                new Replace("Jan", "janvier", "janv.", "janv", "JAN"),
                new Replace("Feb", "f\u00e9vrier", "fevr.", "f\u00e9vr.", "fev.", "f\u00e9v.", "fevr", "f\u00e9vr", "f\u00e9v", "fev", "FEB"),
                new Replace("Mar","mars", "mar.", "mar", "MAR"),
                new Replace("Apr", "avril", "apr.", "avr.", "avr", "APR"),
                new Replace("May", "mai", "MAY"),
                new Replace("Jun", "juin", "JUN"),
                new Replace("Jul", "juillet", "juil.", "juil", "JUL"),
                new Replace("Aug", "ao\u00fbt", "aout", "AUG"),
                new Replace("Sep", "septembre", "sept.", "SEP"),
                new Replace("Oct", "octobre", "oct.", "oct", "OCT"),
                new Replace("Nov", "novembre", "nov.", "nov", "NOV"),
                new Replace("Dec", "d\u00e9cembre", "decembre", "dec.", "d\u00e9c.", "d\u00e9c", "dec", "DEC")
        };

        // Holds every alias and every English abbreviation. observeRec and the 7- and 9-character
        // layouts match tokens against it case-sensitively, so "Jan" and "JAN" count but "jan"
        // does not.
        allPossibleMonthNames = new HashSet<>();
        for(Replace r : monthReplaces) {
            for(String src : r.srcs) {
                allPossibleMonthNames.add(src);
            }
            allPossibleMonthNames.add(r.dest);
        }

        timezoneAbbreviations  = new HashSet<>();
        // A token equal to one of these, case included, is read as a "Z" field.
        for(String tz : new String[]{"ACDT", "ACST", "ACT", "ADT", "AEDT", "AEST", "AFT", "AKDT", "AKST", "AMST", "AMT", "ART","AST", "AST", "AWDT", "AWST", "AZOST", "AZT", "BDT", "BIOT", "BIT", "BOT", "BRT", "BST", "BST", "BTT", "CAT", "CCT", "CDT", "CDT", "CEDT", "CEST", "CET", "CHADT", "CHAST", "CHOT", "ChST", "CHUT", "CIST", "CIT", "CKT", "CLST", "CLT", "COST", "COT", "CST", "CST", "CST", "CST", "CST", "CT", "CVT", "CWST", "CXT", "DAVT", "DDUT", "DFT", "EASST", "EAST", "EAT", "ECT", "ECT", "EDT", "EEDT", "EEST", "EET", "EGST", "EGT", "EIT", "EST", "EST", "FET", "FJT", "FKST", "FKT", "FNT", "GALT", "GAMT", "GET", "GFT", "GILT", "GIT", "GMT", "GST", "GST", "GYT", "HADT", "HAEC", "HAST", "HKT", "HMT", "HOVT", "HST", "ICT", "IDT", "IOT", "IRDT", "IRKT", "IRST", "IST", "IST", "IST", "JST", "KGT", "KOST", "KRAT", "KST", "LHST", "LHST", "LINT", "MAGT", "MART", "MAWT", "MDT", "MET", "MEST", "MHT", "MIST", "MIT", "MMT", "MSK", "MST", "MST", "MST", "MUT", "MVT", "MYT", "NCT", "NDT", "NFT", "NPT", "NST", "NT", "NUT", "NZDT", "NZST", "OMST", "ORAT", "PDT", "PET", "PETT", "PGT", "PHOT", "PHT", "PKT", "PMDT", "PMST", "PONT", "PST", "RET", "ROTT", "SAKT", "SAMT", "SAST", "SBT", "SCT", "SGT", "SLT", "SRT", "SST", "SST", "SYOT", "TAHT", "THA", "TFT", "TJT", "TKT", "TLT", "TMT", "TOT", "TVT", "UCT", "ULAT", "UTC", "UYST", "UYT", "UZT", "VET", "VLAT", "VOLT", "VOST", "VUT", "WAKT", "WAST", "WAT", "WEDT", "WEST", "WET", "WST", "YAKT", "YEKT"})
        {
            timezoneAbbreviations.add(tz);
        }

        // Upper case only; tokens "am" or "pm" get no reading.
        amPmToken = new HashSet<String>(Arrays.asList("AM", "PM"));
    }

    /**
     * One month: dest is the English abbreviation written out, and srcs are the aliases replaced
     * by it, in the order they are tried.
     */
    static class Replace {
        String dest;

        Replace(String dest, String... src) {
            this.dest = dest;
            for(String s : src) {
                this.srcs.add(s);
            }
        }

        List<String> srcs = new ArrayList<String>();
    }
    
    /**
     * Returns the shared set itself, the same instance that observeRec and addObservation match
     * against.
     */
    public static Set<String> getAllPossibleMonthNames() {
        return allPossibleMonthNames;
    }

    /**
     * Replaces at most one alias per month and lowercases the whole string whenever a replacement
     * happens, e.g. "15 Janvier 2023" becomes "15 Jan 2023". Upper-case codes such as "JAN" are
     * looked for in the input as given, all other aliases in the lowercased input.
     */
    public static String translateMonthAndDay(String v) {
        // lv is computed once from the input, so later months are still looked for in the original
        // lower-cased text after v has been rewritten.
        String lv = v.toLowerCase();
        for(Replace r : monthReplaces) {
            for(String src : r.srcs) {
                if(lv.contains(src) || v.contains(src)) {
                    // Locale.ENGLISH keeps this lowercasing independent of the default locale,
                    // while the check above lowercases with the default locale.
                    v = StringUtils.replace(v.toLowerCase(Locale.ENGLISH), src.toLowerCase(Locale.ENGLISH), r.dest);
                    break;
                }
            }
        }
        return v;
    }

    /**
     * As translateMonthAndDay, with only the English aliases (the upper-case month codes such as
     * "JAN").
     */
    public static String translateEnglishMonthAndDay(String v) {
        return translateMonthAndDay(v, true);
    }

    /**
     * As translateMonthAndDay, with only the French aliases (such as "janvier" or "janv.").
     */
    public static String translateFrenchMonthAndDay(String v) {
        return translateMonthAndDay(v, false);
    }

    /**
     * Same loop as the public one-argument version, but an alias is used only when its language
     * matches english. An alias counts as English exactly when it equals the upper-cased dest:
     * "MAY" is English for May, while "mai" is not.
     */
    private static String translateMonthAndDay(String v, boolean english) {
        String lv = v.toLowerCase();
        for(Replace r : monthReplaces) {
            for(String src : r.srcs) {
                boolean isEnglish = src.equals(r.dest.toUpperCase(Locale.ENGLISH));
                // English codes are upper case, so they are looked for in the text as given
                if(isEnglish == english && (english ? v : lv).contains(src)) {
                    v = StringUtils.replace(v.toLowerCase(Locale.ENGLISH), src.toLowerCase(Locale.ENGLISH), r.dest);
                    break;
                }
            }
        }
        return v;
    }

    /**
     * Tries every reading of chunks[curIdx] that the flags allow and hands each to recurse. Flags
     * mark fields already used on this path; minutes need hours, and seconds need minutes, first.
     * Each flag is passed down and never reset. Several readings can apply to one chunk: "05" with
     * no field used gives yy, MM, dd and HH. A chunk with no reading adds nothing, which ends that
     * path.
     */
    void observeRec(List<FormatChunk> oCandidates, List<String> chunks, int curIdx, boolean yearDone, boolean monthDone,
            boolean dayDone, boolean hoursDone, boolean minutesDone, boolean secondDone) {
        String c = chunks.get(curIdx);

        if(timezoneAbbreviations.contains(c)) {
            recurse(oCandidates, "Z", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
        }
        // +hhmm: a sign and then exactly four characters between '0' and '9', as in "-0530".
        if(c.length() == 5 && (c.charAt(0) == '+' || c.charAt(0) == '-')) {
            boolean ok = true;
            for(int i = 1; i < 5; i++) {
                if(c.charAt(i) > '9' || c.charAt(i) < '0') {
                    ok = false;
                }
            }
            if(ok) {
                recurse(oCandidates, "Z", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
            }
        }
        // +hh:mm with the colon at index 3, as in "+02:00", which splitWithSeps leaves whole at
        // the end of the text.
        if(c.length() == 6 && (c.charAt(0) == '+' || c.charAt(0) == '-') && c.charAt(3) == ':') {
            boolean ok = true;
            for(int i = 1; i < 6; i++) {
                if(i == 3) continue;
                if(c.charAt(i) > '9' || c.charAt(i) < '0') {
                    ok = false;
                }
            }
            if(ok) {
                recurse(oCandidates, "Z", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
            }
        }
        // A fraction needs the previous chunk to be the "." separator and all of hours, minutes
        // and seconds used. A value up to 999 written with three characters gives SSS, and any
        // other length gives S; a one-digit fraction also reaches the single-character branch
        // below.
        if(c.length() > 0 &&
                curIdx > 0 && chunks.get(curIdx-1).equals(".") &&
                StringUtils.isNumeric(c) &&
                hoursDone && minutesDone && secondDone) {
            int ic = Integer.parseInt(c);
            if(ic >= 0 && ic <= 999) {
                if(c.length() == 3) {
                    recurse(oCandidates, "SSS", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
                } else {
                    recurse(oCandidates, "S", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
                }
            }
        }
        // Single characters and the empty string end here. Digits get the same range checks as
        // two-digit tokens except yy, and other characters become literals.
        if(c.length() <= 1) {
            if(c.length() > 0 && StringUtils.isNumeric(c)) {
                int ic = Integer.parseInt(c);
                if(!monthDone && ic > 0 && ic <= 12) {
                    recurse(oCandidates, "MM", chunks, curIdx, yearDone, true, dayDone, hoursDone, minutesDone, secondDone);
                }
                if(!dayDone && ic > 0 && ic <= 31) {
                    recurse(oCandidates, "dd", chunks, curIdx, yearDone, monthDone, true, hoursDone, minutesDone, secondDone);
                }
                if(!hoursDone && ic >= 0 && ic <= 23) {
                    recurse(oCandidates, "HH", chunks, curIdx, yearDone, monthDone, dayDone, true, minutesDone, secondDone);
                }
                if(hoursDone && !minutesDone && ic >= 0 && ic <= 60) {
                    recurse(oCandidates, "mm", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, true, secondDone);
                }
                if(minutesDone && !secondDone && ic >= 0 && ic <= 61) {
                    recurse(oCandidates, "ss", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, true);
                }
            } else {

                // A 'T' separator marks year, month and day as used, so no date field can be
                // chosen after it.
                if(c.equals("T")) {
                    recurse(oCandidates, "'T'", chunks, curIdx, true, true, true, hoursDone, minutesDone, secondDone);
                } else if(c.equals(".") && hoursDone && minutesDone && secondDone) {
                    recurse(oCandidates, ".", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, secondDone, secondDone);
                } else {
                    // Any other single character or empty chunk, separators included, is copied
                    // into the pattern as is.
                    recurse(oCandidates, c, chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
                }
            }
            return;
        }

        // 6 or 9 digits may be a sub-second fraction
        if((c.length() == 6 || c.length() == 9) && StringUtils.isNumeric(c)) {
            // Added with no flag check and no flag set, so this reading can appear anywhere; a
            // whole six-digit observation yields the candidate "SSS".
            recurse(oCandidates, "SSS", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
        }

        // A four-digit run is read only as a year in this chain, so once the year is used it gets
        // no reading here.
        if(c.length() == 4 && StringUtils.isNumeric(c)) {
            if(!yearDone) {
                recurse(oCandidates, "yyyy", chunks, curIdx, true, monthDone, dayDone, hoursDone, minutesDone, secondDone);
            }
        } else if(c.length() == 2 && StringUtils.isNumeric(c)) {
            int ic = Integer.parseInt(c);
            if(!yearDone) {
                recurse(oCandidates, "yy", chunks, curIdx, true, monthDone, dayDone, hoursDone, minutesDone, secondDone);
            }
            if(!monthDone && ic > 0 && ic <= 12) {
                recurse(oCandidates, "MM", chunks, curIdx, yearDone, true, dayDone, hoursDone, minutesDone, secondDone);
            }
            if(!dayDone && ic > 0 && ic <= 31) {
                recurse(oCandidates, "dd", chunks, curIdx, yearDone, monthDone, true, hoursDone, minutesDone, secondDone);
            }
            if(!hoursDone && ic >= 0 && ic <= 23) {
                recurse(oCandidates, "HH", chunks, curIdx, yearDone, monthDone, dayDone, true, minutesDone, secondDone);
            }
            if(hoursDone && !minutesDone && ic >= 0 && ic <= 60) {
                recurse(oCandidates, "mm", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, true, secondDone);
            }
            if(minutesDone && !secondDone && ic >= 0 && ic <= 61) {
                recurse(oCandidates, "ss", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, true);
            }
        } else if (getAllPossibleMonthNames().contains(c) && !monthDone) {
            recurse(oCandidates, "MMM", chunks, curIdx, yearDone, true, dayDone, hoursDone, minutesDone, secondDone);
        } else if (c.length() == 3 && enDayNames.contains(c)) {
            recurse(oCandidates, "EEE", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
        } else if (c.length() == 5 && (c.charAt(0) == '+' || c.charAt(0) == '-') && !StringUtils.isNumeric(c.substring(1))) {
            recurse(oCandidates, "Z", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
        } else if (c.length() == 2 && amPmToken.contains(c)) {
            recurse(oCandidates, "a", chunks, curIdx, yearDone, monthDone, dayDone, hoursDone, minutesDone, secondDone);
        }
    }

    /**
     * Appends each full candidate under curChk to o, concatenating patterns from the root down.
     * Only leaves marked end count, so paths that stopped before the last chunk are dropped. Nodes
     * yyyy, -, MM, -, dd along one path give "yyyy-MM-dd".
     */
    void collect(List<String> o, String curStr, FormatChunk curChk) {
        String newStr = curStr + curChk.pattern;
        if(curChk.successors.size() == 0 && curChk.end) {
            o.add(newStr);
        } else {
            for(FormatChunk next : curChk.successors) {
                collect(o, newStr, next);
            }
        }
    }

    /**
     * A candidate with nbOK, the number of times observations produced it, and trust, 0 to 2 as
     * set by createDetectedFormat. compareTo puts a higher nbOK first and breaks ties by higher
     * trust, so sorting lists the best guess first; equal count and trust compare as 0 whatever
     * the format.
     */
    public static class DetectedFormat implements Comparable<DetectedFormat> {
        public String format;
        int nbOK;
        int trust;

        @Override
        public int compareTo(DetectedFormat o) {
            if(this.nbOK < o.nbOK) {
                return 1;
            } else if(this.nbOK > o.nbOK) {
                return -1;
            } else {
                if(this.trust < o.trust) {
                    return 1;
                } else if(this.trust > o.trust) {
                    return -1;
                }
                return 0;
            }
        }

        public String getFormat() {
            return format;
        }
    }

    /**
     * Candidates seen so far, keyed by pattern string. The map grows across addObservation and
     * guess calls until clearObservation, so counts cover every observation since then.
     */
    private Map<String, DetectedFormat> formats = new HashMap<>();

    private static Logger logger = Logger.getLogger("dku.shaker.dates");

    /**
     * Adds one to nbOK for each entry in the candidate list, creating the DetectedFormat on first
     * sight. Candidates come from the token tree plus fixed-layout checks on the raw string, which
     * cover digit runs that splitWithSeps leaves whole. An observation matching nothing changes no
     * count.
     */
    public void addObservation(String observation) {
        List<String> chunks = splitWithSeps(observation);
        // A '-' after a space is split off as a date separator: "10:30:00 -0500 2023" leaves " ",
        // "", "-", "0500". This glues the sign back, giving " ", "-0500", so the offset reads as
        // Z. A separator at i+2 is always followed by a token, so i+3 exists, and removing two
        // entries keeps tokens at even indices.
        for(int i = 0; i < chunks.size() - 2; i++) {
            if(chunks.get(i).equals(" ") && chunks.get(i+1).equals("") && chunks.get(i+2).equals("-") ) {
                chunks.set(i+3, "-" + chunks.get(i+3));
                chunks.remove(i+1);
                chunks.remove(i+1);
            }
        }

        logger.info("Adding observation : " + StringUtils.join(chunks, "__"));

        List<FormatChunk> roots = new ArrayList<>();
        // Starts with no field used; roots gets one node per reading of the first chunk.
        observeRec(roots, chunks, 0, false, false, false, false, false, false);

        List<String> candidates = new ArrayList<String>();
        for(FormatChunk root : roots) {
            collect(candidates, "", root);
        }

        // special case for 8-digit that can be in yyyyMMdd, yyyyddMM,
        // ddMMyyyy or MMddyyyy
        if(observation.length() == 8 && StringUtils.isNumeric(observation)) {
            int first = Integer.parseInt(observation.substring(0, 4));
            int second = Integer.parseInt(observation.substring(4, 6));
            int third = Integer.parseInt(observation.substring(6, 8));
            if(first < 3000 && second <= 12 && third <= 31) {
                candidates.add("yyyyMMdd");
            }
            if(first < 3000 && second <= 31 && third <= 12) {
                candidates.add("yyyyddMM");
            }

            first = Integer.parseInt(observation.substring(0, 2));
            second = Integer.parseInt(observation.substring(2, 4));
            third = Integer.parseInt(observation.substring(4, 8));
            if(first <= 31 && second <= 12 && third < 3000) {
                candidates.add("ddMMyyyy");
            }
            if(first <= 12 && second <= 31 && third < 3000) {
                candidates.add("MMddyyyy");
            }
        }
        // special case for 6-digit that can be in ddMMyy, MMddyy,
        // yyMMdd or yyddMM
        if(observation.length() == 6 && StringUtils.isNumeric(observation)) {
            int first = Integer.parseInt(observation.substring(0, 2));
            int second = Integer.parseInt(observation.substring(2, 4));
            int third = Integer.parseInt(observation.substring(4, 6));
            if(first <= 31 && second <= 12) {
                candidates.add("ddMMyy");
            }
            if(first <= 12 && second <= 31) {
                candidates.add("MMddyy");
            }

            if(second <= 12 && third <= 31) {
                candidates.add("yyMMdd");
            }
            if(second <= 31 && third <= 12) {
                candidates.add("yyddMM");
            }
        }

        // special case for 9 characters that can be in ddMMMyyyy or yyyyMMMdd
        if(observation.length() == 9) {
            String first = observation.substring(0, 2);
            String second = observation.substring(2, 5);
            String third = observation.substring(5, 9);
            if(StringUtils.isNumeric(first) && allPossibleMonthNames.contains(second) && StringUtils.isNumeric(third)) {
                int firstParsed = Integer.parseInt(first);
                int thirdParsed = Integer.parseInt(third);
                if(firstParsed <= 31 && thirdParsed < 3000) {
                    candidates.add("ddMMMyyyy");
                }
            }
            first = observation.substring(0, 4);
            second = observation.substring(4, 7);
            third= observation.substring(7, 9);
            if(StringUtils.isNumeric(first) && allPossibleMonthNames.contains(second) && StringUtils.isNumeric(third)) {
                int firstParsed = Integer.parseInt(first);
                int thirdParsed = Integer.parseInt(third);
                if(firstParsed < 3000 && thirdParsed <= 31) {
                    candidates.add("yyyyMMMdd");
                }
            }
        }
        // special case for 7 characters, same as 9 characters but with short years
        if(observation.length() == 7) {
            String first = observation.substring(0, 2);
            String second = observation.substring(2, 5);
            String third = observation.substring(5, 7);
            if(StringUtils.isNumeric(first) && allPossibleMonthNames.contains(second) && StringUtils.isNumeric(third)) {
                int firstParsed = Integer.parseInt(first);
                int thirdParsed = Integer.parseInt(third);
                if(firstParsed <= 31) {
                    candidates.add("ddMMMyy");
                }
                if(thirdParsed <= 31) {
                    candidates.add("yyMMMdd");
                }
            }
        }

        // splitWithSeps cuts such a string at the T and leaves the eight-digit date as one token,
        // which the tree cannot read. All six layouts are therefore added whenever the first 15
        // characters fit; the rest of the string is not checked.
        if(observation.length() >= 15) {
            // yyyymmddThhmmss.SSS or yyyymmddThhmmss.SSSTimezone
            String first = observation.substring(0, 8);
            String second = observation.substring(8, 9);
            String third = observation.substring(9, 15);
            if(StringUtils.isNumeric(first) && "T".equals(second) && StringUtils.isNumeric(third)) {
                candidates.add("yyyyMMdd'T'HHmmss");
                candidates.add("yyyyMMdd'T'HHmmssSSS");
                candidates.add("yyyyMMdd'T'HHmmss.SSS");

                candidates.add("yyyyMMdd'T'HHmmssZ");
                candidates.add("yyyyMMdd'T'HHmmssSSSZ");
                candidates.add("yyyyMMdd'T'HHmmss.SSSZ");
            }
        }

        // With an am/pm field the hour is 12-hour, so every H becomes h before lookup; the
        // rewritten string is the map key.
        for(String candidate : candidates) {
            if(candidate.indexOf('a') >= 0) {
                candidate = candidate.replace('H', 'h');
            }

            DetectedFormat df = formats.get(candidate);
            if(df == null) {
                df = createDetectedFormat(candidate);
                formats.put(candidate, df);
            }
            // Incremented once for each occurrence in candidates.
            df.nbOK++;

            logger.info("  --> Candidate " + candidate);
        }
    }

    /**
     * Scores a new candidate: 2 for a few common layouts, 0 when fields come in an unlikely order
     * or a field appears without a larger unit, else 1. From "2023-05-17", "yyyy-MM-dd" scores 2,
     * "yyyy-HH-dd" scores 0 (hour before day) and "yyyy-dd-HH" scores 0 (day without month).
     */
    private DetectedFormat createDetectedFormat(String candidate) {
        DetectedFormat df = new DetectedFormat();
        df.format = candidate;

        // indexOf finds first occurrences, so "yy" also matches inside "yyyy" and "MM" inside
        // "MMM". Case keeps minutes "mm" apart from months "MM". The last test flags a year
        // between day and month in either order, as in "dd-yy-MM".
        boolean stupidInversions =   isBefore(candidate, "HH" , "yy")
                || isBefore(candidate, "hh" , "yy")
                || isBefore(candidate, "mm" , "yy")
                || isBefore(candidate, "ss" , "yy")
                || isBefore(candidate, "HH" , "yyyy")
                || isBefore(candidate, "hh" , "yyyy")
                || isBefore(candidate, "mm" , "yyyy")
                || isBefore(candidate, "ss" , "yyyy")
                || isBefore(candidate, "HH" , "MM")
                || isBefore(candidate, "hh" , "MM")
                || isBefore(candidate, "mm" , "MM")
                || isBefore(candidate, "ss" , "MM")
                || isBefore(candidate, "HH", "MMM")
                || isBefore(candidate, "hh", "MMM")
                || isBefore(candidate, "mm", "MMM")
                || isBefore(candidate, "ss", "MMM")
                || isBefore(candidate, "HH", "dd")
                || isBefore(candidate, "hh", "dd")
                || isBefore(candidate, "mm", "dd")
                || isBefore(candidate, "ss", "dd")
                || isBefore(candidate, "ss", "mm")
                || isBefore(candidate, "mm", "HH")
                || isBefore(candidate, "mm", "hh")
                || isBefore(candidate, "SSS", "ss")
                || isStrictlyBetween(candidate, "yy", "dd", "MM");
        // A field present without the unit above it, such as minutes with neither HH nor hh, or a
        // day without a month.
        boolean weirdlyMissing = hasAAndNotB(candidate, "MM" , "yy")
                || hasAAndNotB(candidate, "dd" , "MM")
                || hasAAndNotBNorC(candidate, "mm" , "HH", "hh")
                || hasAAndNotBNorC(candidate, "ss" , "HH", "hh")
                || hasAAndNotB(candidate, "ss" , "mm")
                || hasAAndNotB(candidate, "SSS" , "ss")
                || hasAAndNotB(candidate, "SSS" , "mm")
                || hasAAndNotBNorC(candidate, "SSS" , "HH", "hh");
        
        // Exact matches only, so an hh variant or different separators are not standard.
        boolean standard = candidate.equals("EEE, dd MMM yyyy HH:mm:ss Z")
                || candidate.equals("EEE MMM dd HH:mm:ss Z yyyy")
                || candidate.equals("yyyy-MM-dd HH:mm:ss")
                || candidate.equals("yyyy-dd-MM HH:mm:ss")
                || candidate.equals("yyyy-MM-dd")
                || candidate.equals("yyyy-dd-MM");

        // Standard is checked first: "EEE MMM dd HH:mm:ss Z yyyy" puts hours before the year,
        // which would otherwise score 0.
        if(standard) {
            df.trust = 2;
        } else if(stupidInversions || weirdlyMissing) {
            df.trust = 0;
        } else {
            df.trust = 1;
        }
        return df;        
    }

    /**
     * True only when both occur and the first occurrence of before precedes the first occurrence
     * of after.
     */
    private static boolean isBefore(String candidate, String before, String after) {
        return candidate.indexOf(before)>=0 && candidate.indexOf(after)>=0 && candidate.indexOf(before) < candidate.indexOf(after);
    }

    /**
     * Uses first occurrences, and the inner string must lie strictly between the two boundaries in
     * either order.
     */
    private static boolean isStrictlyBetween(String candidate, String inner, String boundary1, String boundary2) {
        int posA = candidate.indexOf(inner);
        int posBoundary1 = candidate.indexOf(boundary1);
        int posBoundary2 = candidate.indexOf(boundary2);
        return posA >= 0 && posBoundary1 >= 0 && posBoundary2 >= 0 &&
                ((posBoundary1 < posA && posA < posBoundary2) || (posBoundary2 < posA && posA < posBoundary1));

    }

    private static boolean hasAAndNotB(String candidate, String present, String absent) {
        return  ((candidate.indexOf(present) >= 0) && (candidate.indexOf(absent) < 0));
    }

    private static boolean hasAAndNotBNorC(String candidate, String present, String absent1, String absent2) {
        return  ((candidate.indexOf(present) >= 0) && (candidate.indexOf(absent1) < 0) && (candidate.indexOf(absent2) < 0));
    }

    /**
     * Returns a new sorted list holding the same DetectedFormat objects as the map, best first;
     * those objects keep counting if more observations are added.
     */
    public List<DetectedFormat> getResults() {
        List<DetectedFormat> ret = Lists.newArrayList(formats.values());
        Collections.sort(ret);
        return ret;
    }

    /**
     * Forgets all candidates and counts, so the instance can rank a new set of observations.
     */
    public void clearObservation() {
        formats.clear();
    }

    /**
     * Adds to whatever earlier calls left in formats, so clearObservation is needed first to rank
     * only this list; an empty list returns the current results unchanged.
     */
    public List<DetectedFormat> guess(List<String> observations) {
        for(String observation : observations) {
            addObservation(observation);
        }
        return getResults();
    }
}
