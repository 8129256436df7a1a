/*
 * Checks disk health on Unix-like hosts by running df, mount and lsblk and parsing their output
 * line by line. runAnalysis first runs df on the DSS tmp folder, the DSS base folder and /tmp,
 * then runs mount. It passes the parsed results to one check per message code, and each check adds
 * an error or a warning. lsblk runs only on Linux, and only when the rotational check is not
 * excluded. Each get*Output helper gives ExecBuilder a parser and a CommandErrorConsumer, then
 * throws if stderr ended with text, the parser rejected a line, or the exit code was nonzero.
 * runAnalysis logs any exception and adds it as a fatal message next to whatever was already
 * merged.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.springframework.stereotype.Component;

@Component
public class DiskDetector implements SanityCheckDetectorBase {


    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        // Lists all four codes in declaration order. Their getCode names are the strings that
        // runAnalysis looks for in the exclusion list.
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        // The check is skipped only when all four code names are excluded, for example all of
        // ERR_MISC_DISK_FULL, WARN_MISC_DISK_NOEXEC_FLAG, WARN_MISC_DISK_MOUNT_TYPE and
        // WARN_MISC_DISK_ROTATIONAL. If even one is missing, every df and mount call below still
        // runs.
        if (exclusionList.containsAll(Arrays.stream(Codes.values()).map(InfoMessage.MessageCode::getCode).collect(Collectors.toList()))) {
            return messages; // Fast-path
        }
        // The checks depend on the Unix df and mount commands, so on Windows an empty result is
        // returned.
        if (SystemUtils.IS_OS_WINDOWS)
            return messages;

        // All three df calls and the mount call run before any check. If any of them fails, no
        // check runs and only the fatal message is returned.
        try {
            DfOutputParser dssTmpDfOutputParser = getDfOutput(DKUApp.getFile("tmp"));
            DfOutputParser dssHomeDfOutputParser = getDfOutput(DKUApp.getBaseFolderF());
            DfOutputParser tmpDfOutputParser = getDfOutput(new File("/tmp"));
            MountOutputParser mountOutput = getMountOutput();

            // Only the DSS tmp and base folders are checked for fullness. The /tmp df result is
            // used only for its mount point.
            if (!exclusionList.contains(Codes.ERR_MISC_DISK_FULL.getCode())) {
                messages.mergeFrom(checkDiskUsage(dssTmpDfOutputParser));
                messages.mergeFrom(checkDiskUsage(dssHomeDfOutputParser));
            }
            if (!exclusionList.contains(Codes.WARN_MISC_DISK_MOUNT_TYPE.getCode())) {
                // The base folder's device, as df reports it, is the key into the device-indexed
                // mount map.
                messages.mergeFrom(checkFsType(dssHomeDfOutputParser.fsDisk, mountOutput));
            }
            if (!exclusionList.contains(Codes.WARN_MISC_DISK_NOEXEC_FLAG.getCode())) {
                // The lookup uses df's mount point for /tmp, not its device, because flags such as
                // noexec are read per mount entry.
                messages.mergeFrom(checkNoexecFlag(tmpDfOutputParser.mountPoint, mountOutput));
            }
            // lsblk is Linux-specific and runs only for this check.
            if (SystemUtils.IS_OS_LINUX && !exclusionList.contains(Codes.WARN_MISC_DISK_ROTATIONAL.getCode())) {
                LsblkOutputParser lsblkOutput = getLsblkOutput();
                messages.mergeFrom(checkDSSHomeDiskType(dssHomeDfOutputParser.fsDisk, lsblkOutput));
            }
        } catch (Exception e) {
            // A check that throws here keeps the messages merged by earlier checks, so the result
            // can hold both warnings and the fatal message.
            logger.error("Disk sanity check failed", e);
            messages.addMessage(createFatalMessage(e));
        }

        return messages;
    }

    private SanityCheckInfoMessages checkNoexecFlag(String mountPoint, MountOutputParser mountOutput) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        // The key is df's mount point for /tmp. If it is missing from mount output, the
        // exception becomes the fatal message in runAnalysis.
        if (!mountOutput.mountsByMountPoint.containsKey(mountPoint))
            throw new IllegalStateException(String.format("Could not find %s in mount output", mountPoint));
        MountOutputParser.Mount mount = mountOutput.mountsByMountPoint.get(mountPoint);
        // Flags come from splitting the parenthesised mount options on commas and trimming them.
        // Only an exact "noexec" entry counts.
        if (mount.flags.contains("noexec")) {
            messages.withWarning(Codes.WARN_MISC_DISK_NOEXEC_FLAG, "The 'noexec' flag has been set on the `/tmp` partition. " +
                    "It may cause issues, especially with code environments.");
        }
        return messages;
    }

    /**
     * Runs only on Linux; elsewhere it returns an empty set. The type comparison ignores case, so
     * "XFS" passes as well as "xfs".
     */
    private InfoMessage.InfoMessages checkFsType(String fsDisk, MountOutputParser mountOutput) {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        if (SystemUtils.IS_OS_LINUX) {
            if (!mountOutput.mounts.containsKey(fsDisk))
                throw new IllegalStateException(String.format("Could not find %s in mount output", fsDisk));
            MountOutputParser.Mount mount = mountOutput.mounts.get(fsDisk);
            if (!Arrays.asList("ext4", "xfs").contains(mount.fsType.toLowerCase())) {
                infoMessages.withWarningV(Codes.WARN_MISC_DISK_MOUNT_TYPE, "The type of the filesystem '%s' is '%s'. The recommended filesystems are ext4 and XFS.", fsDisk, mount.fsType);
            }
        }
        return infoMessages;
    }

    /**
     * Compares the df Use% column against the dku.sanitycheck.diskusage.threshold parameter, which
     * defaults to 90. With the default, 90% raises the error and 89% does not. The available space
     * in the message is df's -h text, such as "10G".
     */
    private InfoMessage.InfoMessages checkDiskUsage(DfOutputParser dfOutputParser) {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();

        if (dfOutputParser.capacity >= DKUApp.getParams().getIntParam("dku.sanitycheck.diskusage.threshold", 90)) {
            infoMessages.withErrorV(Codes.ERR_MISC_DISK_FULL, "Filesystem '%s' mounted on '%s' is filled at %s%%, %s left.", dfOutputParser.fsDisk,
                    dfOutputParser.mountPoint, dfOutputParser.capacity, dfOutputParser.availableSpace);
        }

        return infoMessages;
    }

    /**
     * Looks up the df device, for example /dev/sda1, among the full device paths that lsblk -p
     * lists. If lsblk has no row with that exact name, nothing is reported.
     */
    private InfoMessage.InfoMessages checkDSSHomeDiskType(String fsPath, LsblkOutputParser lsblkOutputParser) {
        SanityCheckInfoMessages infoMessages = new SanityCheckInfoMessages();
        LsblkOutputParser.Drive drive = lsblkOutputParser.drives.get(fsPath);
        if (drive == null)
            return infoMessages;

        if (drive.isRotational) {
            infoMessages.withWarningV(Codes.WARN_MISC_DISK_ROTATIONAL, "The '%s' hard drive on which your DATA_DIR is located is a rotational hard drive. Performance will be impacted. It is highly recommended to run DSS on SSD drives.", drive.fsPath);
        }

        return infoMessages;
    }


    /**
     * -P forces POSIX output, with one line per filesystem even for long device names. -h gives
     * human-readable sizes. Stderr is checked first, then parse failures, then the exit code, so
     * any stderr text fails the call even when df exits with 0.
     */
    private DfOutputParser getDfOutput(File path) throws Exception {
        DfOutputParser dfOutputParser = new DfOutputParser();
        CommandErrorConsumer commandErrorConsumer = new CommandErrorConsumer();
        int dfReturnCode = new DKUtils.ExecBuilder()
                .withArgs(Arrays.asList("df", "-P", "-h", path.getAbsolutePath()))
                .withOutputConsumer(dfOutputParser)
                .withErrorConsumer(commandErrorConsumer).exec();

        if (StringUtils.isNotBlank(commandErrorConsumer.failureMessage)) {
            throw new IllegalStateException(commandErrorConsumer.failureMessage);
        }
        if (StringUtils.isNotBlank(dfOutputParser.failureMessage)) {
            throw new IllegalStateException(dfOutputParser.failureMessage);
        }
        if (dfReturnCode != 0) {
            throw new IllegalStateException("df returned a non zero status code");
        }

        return dfOutputParser;
    }

    static class DfOutputParser implements DKUtils.LineSubscription {
        /**
         * Captures the first column as the device, skips the size and used columns, then reads the
         * available space, the Use% number without '%', and the first token of the mount point.
         * For "/dev/sda1 50G 40G 10G 80% /" the fields are /dev/sda1, 10G, 80 and "/".
         */
        private static final Pattern dfOutputPattern = Pattern.compile("^(?<fsdisk>[^ ]+) +([^ ]+ +){2}(?<available>[^ ]+) +(?<capacity>\\d+)% +(?<mount>[^ ]+).*$");
        /**
         * This counter only advances past the header. Every later line is parsed and overwrites
         * the fields, so the last data line wins; df on a single path prints one.
         */
        int lineNumber = 0;

        public String fsDisk;
        public int capacity;
        public String availableSpace;
        public String mountPoint;
        public String failureMessage;

        @Override
        public void handle(String line, boolean replace) throws IOException {
            if (lineNumber == 0) {
                lineNumber++;
            } else if (lineNumber == 1) {
                final Matcher matcher = dfOutputPattern.matcher(line);
                if (matcher.matches()) {
                    fsDisk = matcher.group("fsdisk");
                    capacity = Integer.parseInt(matcher.group("capacity"));
                    availableSpace = matcher.group("available");
                    mountPoint = matcher.group("mount");
                } else {
                    failureMessage = "Could not parse df output: " + line;
                }
            }
        }

        @Override
        public void close() throws IOException {

        }
    }

    /**
     * Keeps only the most recent stderr line. Callers treat a non-blank last line as a failure and
     * throw with it as the message.
     */
    static class CommandErrorConsumer implements DKUtils.LineSubscription {
        public String failureMessage;

        @Override
        public void handle(String line, boolean replace) throws IOException {
            failureMessage = line;
        }

        @Override
        public void close() throws IOException {

        }
    }

    /**
     * mount with no arguments lists every current mount, and each line is parsed into the two maps
     * of MountOutputParser.
     */
    private MountOutputParser getMountOutput() throws InterruptedException, IOException {
        MountOutputParser mountOutputParser = new MountOutputParser();
        CommandErrorConsumer commandErrorConsumer = new CommandErrorConsumer();
        int mountReturnCode = new DKUtils.ExecBuilder()
                .withArgs(Collections.singletonList("mount"))
                .withOutputConsumer(mountOutputParser)
                .withErrorConsumer(commandErrorConsumer).exec();
        if (StringUtils.isNotBlank(commandErrorConsumer.failureMessage)) {
            throw new IllegalStateException(commandErrorConsumer.failureMessage);
        }
        if (StringUtils.isNotBlank(mountOutputParser.failureMessage)) {
            throw new IllegalStateException(mountOutputParser.failureMessage);
        }

        if (mountReturnCode != 0) {
            throw new IllegalStateException("mount returned a non zero status code");
        }

        return mountOutputParser;
    }

    static class MountOutputParser implements DKUtils.LineSubscription {
        static class Mount {
            public String fsDisk;
            public String mount;
            public String fsType;
            public List<String> flags;
        }

        /**
         * Matches lines such as "/dev/sda1 on / type ext4 (rw,relatime)", giving device /dev/sda1,
         * mount "/", type ext4 and flags rw and relatime. The "type X" part is optional, so lines
         * of the form "dev on /path (opts)" also match.
         */
        private static final Pattern mountOutputPattern = Pattern.compile("^(?<fsDisk>.+) on (?<mount>.+?) (type (?<fsType>[^ ]+) )?\\((?<flags>.+)\\)$");

        /**
         * One map is keyed by device and the other by mount point. A device mounted twice, or a
         * mount point mounted over, keeps only the entry from the later line.
         */
        public Map<String, Mount> mounts = new HashMap<>();
        public Map<String, Mount> mountsByMountPoint = new HashMap<>();
        public String failureMessage;

        @Override
        public void handle(String line, boolean replace) throws IOException {
            final Matcher matcher = mountOutputPattern.matcher(line);
            if (matcher.matches()) {
                Mount mount = new Mount();
                mount.fsDisk = matcher.group("fsDisk");
                mount.mount = matcher.group("mount");
                mount.fsType = null;
                // When the optional type part did not take part in the match, group returns null,
                // so fsType stays null.
                try {
                    // Sometimes the type is missing.
                    mount.fsType = matcher.group("fsType");
                } catch (IllegalArgumentException e) {
                    // Nothing to do
                }

                // Trimming removes the space after each comma, so "(rw, local)" yields "local" and
                // not " local".
                mount.flags = Arrays.stream(matcher.group("flags").split(",")).map(String::trim).collect(Collectors.toList());
                mounts.put(mount.fsDisk, mount);
                mountsByMountPoint.put(mount.mount, mount);
            } else
                failureMessage = "Could not parse mount output: " + line;
        }

        @Override
        public void close() throws IOException {

        }
    }


    /**
     * -r gives raw space-separated columns, -p prints full /dev paths to match df's device column,
     * -n drops the header, and NAME,ROTA limits the output to the name and the rotational bit. A
     * typical line is "/dev/sda1 1".
     */
    private LsblkOutputParser getLsblkOutput() throws Exception {
        LsblkOutputParser lsblkOutputParser = new LsblkOutputParser();
        CommandErrorConsumer commandErrorConsumer = new CommandErrorConsumer();
        int dfReturnCode = new DKUtils.ExecBuilder()
                .withArgs(Arrays.asList("lsblk", "-r", "-p", "-n", "-o", "NAME,ROTA"))
                .withOutputConsumer(lsblkOutputParser)
                .withErrorConsumer(commandErrorConsumer).exec();

        if (StringUtils.isNotBlank(commandErrorConsumer.failureMessage)) {
            throw new IllegalStateException(commandErrorConsumer.failureMessage);
        }
        if (StringUtils.isNotBlank(lsblkOutputParser.failureMessage)) {
            throw new IllegalStateException(lsblkOutputParser.failureMessage);
        }
        if (dfReturnCode != 0) {
            throw new IllegalStateException("lsblk returned a non zero status code");
        }

        return lsblkOutputParser;
    }

    static class LsblkOutputParser implements DKUtils.LineSubscription {
        static class Drive {
            public String fsPath;
            public boolean isRotational;
        }

        /**
         * Requires exactly one space and a single digit. Any other line shape is recorded as a
         * parse failure, which makes getLsblkOutput throw.
         */
        private static final Pattern lsblkOutputPattern = Pattern.compile("^(?<fsPath>[^ ]+) (?<rota>\\d)$");

        public Map<String, Drive> drives = new HashMap<>();
        public String failureMessage;

        @Override
        public void handle(String line, boolean replace) throws IOException {
            final Matcher matcher = lsblkOutputPattern.matcher(line);
            if (matcher.matches()) {
                Drive drive = new Drive();
                drive.fsPath = matcher.group("fsPath");
                // Only a ROTA value of "1" marks a drive as rotational; "0" and any other digit do
                // not.
                drive.isRotational = "1".equals(matcher.group("rota"));
                drives.put(drive.fsPath, drive);
            } else
                failureMessage = "Could not parse lsblk output: " + line;
        }

        @Override
        public void close() throws IOException {

        }
    }


    /**
     * Message codes for the four checks. getCode returns the constant's name, which is the string
     * an exclusion list must contain to disable that check.
     */
    public enum Codes implements InfoMessage.MessageCode {

        ERR_MISC_DISK_FULL("Disk - Almost full", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_DISK_NOEXEC_FLAG("Disk - noexec flag", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_DISK_MOUNT_TYPE("Disk - non recommended filesystem type", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_DISK_ROTATIONAL("Disk - legacy rotational hard drives", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {return fixability;}
    }

    /**
     * Used only when runAnalysis catches an exception, and it logs the exception together with the
     * fatal message.
     */
    public static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.diskdetector");
}
