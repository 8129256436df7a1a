/*
 * Writes base64-encoded images into a managed folder for audit and returns the path each one was
 * stored under. saveImage names each file with a random UUID and places it under a root directory
 * for its source plus a folder for the current date. It then decodes the data and streams it
 * through the folder handler's output stream. The enum fixes the three root directory names, one
 * for each kind of audited image.
 */
package com.daltetra.dip.llm.audit;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Base64;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class ImageAuditManagedFolderService {
    public enum ImageAuditSource {
        IMAGE_GENERATION_INPUT("image-generation-inputs"),
        IMAGE_GENERATION_OUTPUT("image-generation-outputs"),
        TEXT_GENERATION_INPUT("text-generation-inputs");

        public final String auditRootDirectory;

        ImageAuditSource(String auditRootFolder) {
            this.auditRootDirectory = auditRootFolder;
        }
    }

    /**
     * The returned path is the one passed to the handler. For example, IMAGE_GENERATION_OUTPUT
     * gives image-generation-outputs, today's date and <uuid>.png, joined by PathUtils.concatLNT.
     * Malformed base64 makes the decoder throw IllegalArgumentException before any stream is
     * opened.
     */
    public String saveImage(String imageData,
                            ImageAuditSource auditSource,
                            ManagedFolderHandler folderHandler) throws IOException, CodedException, DKUSecurityException, InterruptedException {
        // A fresh random UUID keeps images saved on the same day for the same source from sharing
        // a file name.
        String imgId = UUID.randomUUID().toString();
        String imagePath = getImagePath(imgId, auditSource);
        byte[] data = Base64.getDecoder().decode(imageData);
        // Try-with-resources closes both streams whether or not the copy succeeds.
        try (InputStream in = new ByteArrayInputStream(data);
             OutputStream out = folderHandler.getOutputStream(imagePath)) {
            logger.info(String.format("Writing image '%s' in managed folder '%s'.", imagePath, folderHandler.getFolder().name));
            ByteStreams.copy(in, out);
        }
        return imagePath;
    }

    private static String getImagePath(String imgId, ImageAuditSource imageAuditSource) {
        // LocalDate.now() uses the system default time zone and prints in ISO yyyy-MM-dd form,
        // giving one folder per day. The .png extension is fixed, whatever the decoded bytes
        // contain.
        return PathUtils.concatLNT(new String[]{imageAuditSource.auditRootDirectory, LocalDate.now().toString(), imgId + ".png"});
    }

    public static final DKULogger logger = DKULogger.getLogger("dip.llm.audit.images");
}
