/*
 * Flags filesystems that are nearly full under the disk-full code. runAnalysis checks the tmp
 * folder and then the base folder through checkDiskUsage. For each path, checkDiskUsage runs df -P
 * -h, sends standard output to DfOutputParser and error output to DfErrorConsumer, and compares
 * the parsed use percentage with a configurable threshold. Any failure while running or reading df
 * is caught there and turned into a message, so a problem on one path still lets the other be
 * checked.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DiskUsageDetector implements SanityCheckDetectorBase {
    public static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.diskusage");

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    public enum Codes implements InfoMessage.MessageCode {
        ERR_MISC_DISK_FULL("Disk almost full", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }
        @Override
        public String getCode() {
            // The constant name is the code, so an exclusion list must hold the string
            // ERR_MISC_DISK_FULL to skip this check.
            return name();
        }
        @Override
        public String getCodeTitle() {
            return title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        // Excluding the code skips both paths, and the result is then empty.
        if (!exclusionList.contains(Codes.ERR_MISC_DISK_FULL.getCode())) {
            // Messages from both paths are merged into one result, tmp first.
            messages.mergeFrom(checkDiskUsage(DKUApp.getFile("tmp")));
            messages.mergeFrom(checkDiskUsage(DKUApp.getBaseFolderF()));
        }
        return messages;
    }

    private InfoMessage.InfoMessages checkDiskUsage(File path) {

        logger.debugV("check disk usage on path %s", path.getAbsolutePath());

        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();

        try {
            DfOutputParser dfOutputParser = new DfOutputParser();
            DfErrorConsumer dfErrorConsumer = new DfErrorConsumer();

            // -P keeps each filesystem on one unwrapped line, and -h makes sizes human-readable,
            // so available space is text such as 12G.
            int dfReturnCode = new DKUtils.ExecBuilder()
                    .withArgs(java.util.Arrays.asList("df", "-P", "-h", path.getAbsolutePath()))
                    .withOutputConsumer(dfOutputParser)
                    .withErrorConsumer(dfErrorConsumer)
                    .exec();

            // The checks run in this order: any error output, then a parse failure, then a
            // non-zero exit. The first reason found becomes the exception message.
            if (StringUtils.isNotBlank(dfErrorConsumer.failureMessage)) {
                throw new IllegalStateException(dfErrorConsumer.failureMessage);
            }

            if (StringUtils.isNotBlank(dfOutputParser.failureMessage)) {
                throw new IllegalStateException(dfOutputParser.failureMessage);
            }

            if (dfReturnCode != 0) {
                throw new IllegalStateException("df returned a non zero status code");
            }

            // The threshold defaults to 90 and is inclusive: 38% stays quiet, while 90% raises the
            // error. If no data line matched, capacity stays 0.
            if (dfOutputParser.capacity >= DKUApp.getParams().getIntParam("dku.sanitycheck.diskusage.threshold", 90)) {
                infoMessages.addMessage(InfoMessage.errorV(Codes.ERR_MISC_DISK_FULL, "Filesystem '%s' mounted on '%s' is filled at %s%%, %s left.",
                        dfOutputParser.fsDisk, dfOutputParser.mountPoint, dfOutputParser.capacity, dfOutputParser.availableSpace));
            }

        } catch (Exception e) {
            // Any exception, including those thrown above, is logged and returned as a fatal
            // message instead of propagating.
            logger.error("Disk usage sanity check failed", e);
            infoMessages.addMessage(createFatalMessage(e));
        }

        return infoMessages;
    }

    // looking for specific lines for a given path
    // $ df -P -h /root
    // Sys. de fich.        Taille Utilisé Disp. Capacité Monté sur
    // /dev/vsda             19G    6,7G   12G       38% /
    static class DfOutputParser implements DKUtils.LineSubscription {

        /**
         * The counter only skips the header and stays at 1 afterwards, so every later line is
         * matched and the last one's values win.
         */
        int lineNumber = 0;

        public String fsDisk;
        public int capacity;
        public String availableSpace;
        public String mountPoint;
        /**
         * Set when a data line does not match the pattern; checkDiskUsage then throws with it.
         */
        public String failureMessage;

        /**
         * The pattern takes the first column as fsdisk, skips the size and used columns, then
         * reads available, the digits before %, and the next token as mount. For example,
         * /dev/vsda 19G 6,7G 12G 38% / gives fsdisk /dev/vsda, available 12G, capacity 38 and
         * mount /. A mount point containing a space keeps only its first word.
         */
        private static final Pattern dfOutputPattern = Pattern.compile(
                "^(?<fsdisk>[^ ]+) +([^ ]+ +){2}(?<available>[^ ]+) +(?<capacity>\\d+)% +(?<mount>[^ ]+).*$");

        @Override
        public void handle(String line, boolean isError) throws IOException {
            // ignore first line
            if (lineNumber == 0)
                lineNumber++;
            else if (lineNumber == 1) {
                Matcher matcher = dfOutputPattern.matcher(line);
                if (matcher.matches()) {
                    this.fsDisk = matcher.group("fsdisk");
                    this.capacity = Integer.parseInt(matcher.group("capacity"));
                    this.availableSpace = matcher.group("available");
                    this.mountPoint = matcher.group("mount");
                } else
                    failureMessage = "Could not parse df output: " + line;
            }
        }

        @Override
        public void close() throws IOException {
            // nothing to do
        }
    }

    static class DfErrorConsumer implements DKUtils.LineSubscription {

        public String failureMessage;

        @Override
        public void handle(String line, boolean isError) throws IOException {
            // Keeps only the latest error line; any error output makes the check fail.
            failureMessage = line;
        }

        @Override
        public void close() throws IOException {}

    }
}
