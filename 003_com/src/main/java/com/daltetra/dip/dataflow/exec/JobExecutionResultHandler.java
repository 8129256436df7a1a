/*
 * Turns a failed subprocess run into a specific exception. A nonzero return value triggers two
 * searches in order. First, an error.json file in the run directory is parsed into a
 * SerializedError and prefixed with the language label. It is then thrown as a coded
 * name-resolution failure, a coded out-of-memory failure, or a generic serialized error. Second,
 * the log file is scanned line by line for an unresolved backend host. Each throwFrom method
 * either throws or returns normally, so a normal return means nothing was found and the caller
 * moves to the next source.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.containers.exec.ContainerExecCodes;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.utils.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JobExecutionResultHandler {

    public void handleExecutionResult(final File directory, String languageInfo, CodeBasedThingHelper.ExecutionResult result)
            throws Exception {
        // A zero return value counts as success, so neither the error file nor the logs are
        // examined.
        if (result.returnValue != 0) {
            // The code provider is null here, so the out-of-memory mapping is never applied on
            // this path. This call returns only when no error file exists and no log line matches.
            throwFromErrorFileOrLogs(directory, languageInfo, result, null);

            logger.info("Did not find a specific error from error files or logs, falling back on return code");
            // Reached only when neither the error file nor the log produced a specific error.
            CodeBasedThingHelper.throwSubprocessError(languageInfo, result.returnValue);
        }
    }

    public void throwFromErrorFileOrLogs(final File directory, String languageInfo, CodeBasedThingHelper.ExecutionResult result,
                                         KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider) throws Exception {
        // A null result is accepted: no log file is then scanned and only the error file is
        // checked.
        throwFromErrorFileOrLogs(directory, languageInfo, result == null ? null : result.logOutputFile, codeProvider);
    }

    public void throwFromErrorFileOrLogs(final File directory, String languageInfo, File logOutputFile,
                                         KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider) throws Exception {
        File errorFile = new File(directory, "error.json");
        // Whenever error.json is a regular file this call always throws, so the log is never read
        // and the file's error takes precedence.
        throwFromErrorFileIfPossible(errorFile, languageInfo, codeProvider);

        throwFromRemoteNameResolutionErrorInLogs(logOutputFile);
    }

    protected void throwFromRemoteNameResolutionErrorInLogs(File logFile) throws IOException {
        // A null or missing log file makes this a no-op.
        if (logFile != null && logFile.exists()) {
            String host = RemoteRunNetworkingUtils.getBackendHost();
            // The host is quoted with \Q...\E so dots in it match literally. The match is
            // case-insensitive and needs all three parts in order on one line. For example, with
            // host h, the line "java.net.UnknownHostException: h: Name or service not known"
            // matches.
            Pattern nsErrorPattern = Pattern.compile("UnknownHostException.*\\Q"+host+"\\E.*Name or service not known", Pattern.CASE_INSENSITIVE);

            try(BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                String line = reader.readLine();
                // Stops at the first matching line and throws. try-with-resources closes the
                // reader in both cases.
                while (line != null) {
                    Matcher matcher = nsErrorPattern.matcher(line);
                    if (matcher.find()) {
                        throw new CodedIOException(ContainerExecCodes.ERR_REMOTE_EXEC_NS_RESOLUTION_FAILED,
                                "Remote host can't resolve DSS host ('" + host + "'), consider adjusting DKU_BACKEND_EXT_HOST");
                    }
                    line = reader.readLine();
                }
            }
        }
    }

    /**
     * Returns null only when no regular file exists; otherwise it always returns an error object.
     */
    protected SerializedError parseErrorFile(File errorFile) {
        if (errorFile.isFile()) {
            logger.info("Error file found, trying to throw it: " + errorFile);
            SerializedError err;
            try {
                err = JSON.parseFile(errorFile, SerializedError.class);
                logger.info("Raw error is" + JSON.log(err));
            } catch (Throwable t) {
                // A present but unreadable file still yields an error describing the parse
                // failure. The caller therefore still throws instead of falling through to the log
                // scan.
                err = new SerializedError(t, true);
                logger.error("Could not parse error file", t);
            }
            return err;
        }
        return null;
    }

    protected void throwFromSEEIfNSResolutionFailed(SerializedError err) throws CodedIOException {
        // defaultIfEmpty guards against a null errorType. The exception name is checked here, so
        // the message pattern below omits it.
        if (StringUtils.defaultIfEmpty(err.errorType, "").contains("UnknownHostException")) {
            String host = RemoteRunNetworkingUtils.getBackendHost();

            Pattern nsErrorPattern = Pattern.compile("\\Q"+host+"\\E.*Name or service not known", Pattern.CASE_INSENSITIVE);
            Matcher matcher = nsErrorPattern.matcher(StringUtils.defaultIfEmpty(err.message, ""));
            if (matcher.find()) {
                // Wrapping the parsed error as the cause keeps its original details attached to
                // the coded exception.
                APIError.SerializedErrorException e = new APIError.SerializedErrorException(err);
                throw new CodedIOException(ContainerExecCodes.ERR_REMOTE_EXEC_NS_RESOLUTION_FAILED,
                        "Remote host can't resolve DSS host ('" + host + "'), consider adjusting DKU_BACKEND_EXT_HOST", e);
            }
        }
    }

    protected void throwFromSEEIfContainerizedOOM(SerializedError err, KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider) throws CodedIOException {
        // Skipped entirely without a code provider. The error code thrown comes from the provider,
        // not from this class.
        if (codeProvider != null
            && "SubProcessFailed".equals(err.errorType)
            && err.message != null
            && err.message.contains("Containerized process execution failed, return code 119")) {
            APIError.SerializedErrorException e = new APIError.SerializedErrorException(err);
            throw new CodedIOException(codeProvider.codeForOOMKilled(), "Containerized process out of memory", e);
        }
    }

    protected void throwFromErrorFileIfPossible(File errorFile, String languageInfo, KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider) throws APIError.SerializedErrorException, IOException {
        SerializedError err = parseErrorFile(errorFile);
        if (err != null) {
            // Enrichment runs before the checks, so the messages they match already carry the
            // language prefix. The find() calls still match because they search anywhere in the
            // text.
            enrichErrorFile(languageInfo, err);
            logger.info("After enrichment of error file, error is: " + JSON.log(err));

            // The order is: name-resolution check, then out-of-memory check, then the generic
            // throw below, which always happens if neither matched.
            throwFromSEEIfNSResolutionFailed(err);
            throwFromSEEIfContainerizedOOM(err, codeProvider);

            // generic error
            throw new APIError.SerializedErrorException(err);
        }
    }

    protected void enrichErrorFile(String languageInfo, SerializedError err) {
        // The message is copied first so both fields get the prefix exactly once. Example:
        // languageInfo "Python", message "boom", detailedMessage null gives both "Error in Python
        // process: boom".
        if (err.detailedMessage == null && err.message != null) {
            err.detailedMessage = err.message;
        }
        // A blank or null languageInfo leaves both fields unchanged.
        if (StringUtils.isNotBlank(languageInfo)) {
            err.message = "Error in " + languageInfo + " process: " + err.message;
            err.detailedMessage = "Error in " + languageInfo + " process: " + err.detailedMessage;
        }
    }

    private static Logger logger = Logger.getLogger("dip.exec.resultHandler");
}
