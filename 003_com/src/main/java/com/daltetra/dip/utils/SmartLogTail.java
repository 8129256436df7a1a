package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The last lines of a log, each with a level computed by a status computer, and the highest level
 * seen. The lines shown are capped (the oldest are dropped) but totalLines counts all of them.
 */
public class SmartLogTail {
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_ERROR = 3;

    /** Gives the level of a log line */
    public interface StatusComputer {
        int compute(String line);
    }

    private static final Pattern LOG4J_LEVEL = Pattern.compile("\\b(TRACE|DEBUG|INFO|WARN|WARNING|ERROR|FATAL)\\b");

    /** Levels from the level token of a log4j-formatted line; other lines have no level */
    public static StatusComputer log4jStatusComputer() {
        return line -> {
            Matcher m = LOG4J_LEVEL.matcher(line);
            if (!m.find()) {
                return LEVEL_NONE;
            }
            switch (m.group(1)) {
                case "WARN":
                case "WARNING":
                    return LEVEL_WARNING;
                case "ERROR":
                case "FATAL":
                    return LEVEL_ERROR;
                default:
                    return LEVEL_INFO;
            }
        };
    }

    /** A tail that only says that the logs may not be shown */
    public static SmartLogTail restrictedLogTail() {
        SmartLogTail ret = new SmartLogTail();
        ret.appendLine("Logs visibility is restricted. Contact your administrator if you need to access these logs");
        return ret;
    }

    public List<String> lines = new ArrayList<>();
    public List<Integer> status = new ArrayList<>();
    public Integer maxLevel = LEVEL_NONE;
    public int totalLines;

    private transient StatusComputer statusComputer;
    private transient int maxLines;

    public SmartLogTail() {
        this(log4jStatusComputer());
    }

    public SmartLogTail(StatusComputer statusComputer) {
        this(statusComputer, Integer.MAX_VALUE);
    }

    public SmartLogTail(StatusComputer statusComputer, int maxLines) {
        this.statusComputer = statusComputer;
        this.maxLines = maxLines;
    }

    public synchronized void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        trim();
    }

    public synchronized void appendLine(String line) {
        int level = statusComputer != null ? statusComputer.compute(line) : LEVEL_NONE;
        add(line, level);
    }

    private void add(String line, int level) {
        lines.add(line);
        status.add(level);
        totalLines++;
        if (maxLevel == null || level > maxLevel) {
            maxLevel = level;
        }
        trim();
    }

    private void trim() {
        int toDrop = lines.size() - maxLines;
        if (toDrop > 0) {
            lines.subList(0, toDrop).clear();
            status.subList(0, toDrop).clear();
        }
    }

    /** Appends the lines of another tail, with their levels */
    public synchronized void append(SmartLogTail other) {
        SmartLogTail o = other.snapshot();
        for (int i = 0; i < o.lines.size(); i++) {
            add(o.lines.get(i), i < o.status.size() && o.status.get(i) != null ? o.status.get(i) : LEVEL_NONE);
        }
    }

    public synchronized List<String> getLines() {
        return new ArrayList<>(lines);
    }

    /** The lines that have the highest level seen */
    public synchronized List<String> getMaxLevelLines() {
        List<String> ret = new ArrayList<>();
        int max = maxLevel == null ? LEVEL_NONE : maxLevel;
        for (int i = 0; i < lines.size(); i++) {
            Integer s = i < status.size() ? status.get(i) : null;
            if ((s == null ? LEVEL_NONE : s) == max) {
                ret.add(lines.get(i));
            }
        }
        return ret;
    }

    /** A copy, safe to serialize while this tail keeps growing */
    public synchronized SmartLogTail snapshot() {
        SmartLogTail ret = new SmartLogTail(statusComputer, maxLines);
        ret.lines = new ArrayList<>(lines);
        ret.status = new ArrayList<>(status);
        ret.maxLevel = maxLevel;
        ret.totalLines = totalLines;
        return ret;
    }
}
