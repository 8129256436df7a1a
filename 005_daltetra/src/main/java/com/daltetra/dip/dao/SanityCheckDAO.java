/*
 * Persists the latest sanity check report with its run timestamp as JSON in run/sanity-check.json
 * under the base folder, and reads it back. writeResult stamps the current time. readIfExists
 * returns empty when the file is absent or reading fails. Both methods are synchronized on the
 * service instance, so one instance never reads while it writes. Reading rebuilds the report
 * through a custom deserializer into SanityCheckInfoMessages.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessageWarningSeverity;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class SanityCheckDAO {

    public static class SanityCheckFile {
        public long lastRunTimestamp;
        @JsonAdapter(SanityCheckReportDeserializer.class)
        public InfoMessages report;

        /**
         * Gives a non-null, empty report by default.
         */
        public SanityCheckFile() {
            this.report = new InfoMessages();
        }

        public SanityCheckFile(long lastRunTimestamp, InfoMessages report) {
            this.lastRunTimestamp = lastRunTimestamp;
            this.report = report;
        }

        private static class SanityCheckReportDeserializer implements JsonDeserializer<InfoMessages> {
            /**
             * A null or JSON-null element, or an object without messages, yields an empty
             * SanityCheckInfoMessages.
             */
            public InfoMessages deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                if (json == null || json.isJsonNull()) {
                    return new SanityCheckInfoMessages();
                }
                SanityCheckInfoMessages report = new SanityCheckInfoMessages();
                JsonObject root = json.getAsJsonObject();

                if (root.has("messages")) {
                    JsonArray messages = root.getAsJsonArray("messages");
                    for (JsonElement elem : messages) {
                        JsonObject obj = elem.getAsJsonObject();
                        Severity severity = context.deserialize(obj.get("severity"), Severity.class);
                        InfoMessageWarningSeverity warningSeverity = context.deserialize(obj.get("warningSeverity"), InfoMessageWarningSeverity.class);
                        String code = getString(obj, "code", "");
                        String title = getString(obj, "title", "");
                        String details = getString(obj, "details", "");
                        String extraInfoSummary = getString(obj, "extraInfoSummary", null);
                        String extraInfoDetails = getString(obj, "extraInfoDetails", null);
                        // The extra-info class is used only when both extra fields are present.
                        // With just one of them, say a summary but no details, a plain InfoMessage
                        // is built and the lone field is dropped. Argument orders differ: code
                        // comes before title there, but title before code in InfoMessage, whose
                        // second argument is true only for ERROR.
                        if (extraInfoSummary != null && extraInfoDetails != null) {
                            report.addMessage(
                                    new SanityCheckInfoMessages.InfoMessageWithExtraInfo(severity, code, title, details, extraInfoSummary, extraInfoDetails)
                                            .withWarningSeverity(warningSeverity)
                            );
                        } else {
                            report.addMessage(new InfoMessage(severity, severity == Severity.ERROR, title, code, details)
                                    .withWarningSeverity(warningSeverity));
                        }
                    }
                }
                return report;
            }

            /**
             * Absent members and JSON nulls both return the default.
             */
            private String getString(JsonObject obj, String member, String defaultValue) {
                return obj.has(member) && !obj.get(member).isJsonNull() ? obj.get(member).getAsString() : defaultValue;
            }
        }

    }

    /**
     * Builds a fresh filesystem view on each call. An IOException is logged and swallowed, so
     * callers get no failure signal.
     */
    public synchronized void writeResult(InfoMessages messages) {
        try {
            ReadWriteFS writeFS = NativeFS.from(DKUApp.getBaseFolderF()).build();
            writeFS.writeObject(dataFile, new SanityCheckFile(System.currentTimeMillis(), messages));
            logger.info("Successfully written Sanity Check result to file");
        } catch (IOException e) {
            logger.error("Failed to write Sanity Check result to file", e);
        }
    }

    /**
     * Checks for the file first, so a missing file is logged at info level and yields empty. An
     * IOException while reading also yields empty, after an error log.
     */
    public synchronized Optional<SanityCheckFile> readIfExists() {
        try {
            ReadOnlyFS readFS = NativeFS.from(DKUApp.getBaseFolderF()).build();
            if (!readFS.isFile(dataFile)) {
                logger.info("No sanity check file found to read");
                return Optional.empty();
            }
            return Optional.of(readFS.readObjectUnsafe(dataFile, SanityCheckFile.class));
        } catch (IOException e) {
            logger.error("Failed to read Sanity Check result from file", e);
            return Optional.empty();
        }
    }

    private static final Logger logger = Logger.getLogger("dku.sanity_check.last_result.files");
    private static final RelFile dataFile = new RelFile(RelFile.global("run"), "sanity-check.json");
}
