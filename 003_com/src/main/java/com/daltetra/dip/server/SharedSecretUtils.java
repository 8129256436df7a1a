/*
 * Returns the secret kept in run/shared-secret.txt, or generates and stores a new 64-character
 * random one when the file is missing or empty and creation is allowed. Both methods are
 * synchronized on the class, so one caller cannot read the file while another is creating it.
 * getSharedSecretOrNull checks the file first and only then delegates with creation disabled.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SharedSecretUtils {
    public static synchronized String getSharedSecret(boolean canCreate) {
        try {
            String sharedSecret = null;
            File f = ApplicationConfigurator.getFile("run/shared-secret.txt");
            // A zero-length file is treated exactly like a missing one.
            if (f.exists() && f.length() > 0) {
                logger.trace("Read shared secret from existing file");
                sharedSecret = DKUFileUtils.readFileToStringUTF8(f);
            } else {
                if(!canCreate) {
                    logger.error("Missing shared secret file, and current process has no right to recreate it");
                    throw new IOException("File " + f.getAbsolutePath() + " is missing or empty (maybe as a result of hard power-off of the machine). Remove and restart DSS.");
                }

                logger.info("Create shared secret file");
                sharedSecret = SecretKeyGenerator.generate(64);
                DKUFileUtils.writeFileUTF8(f, sharedSecret);
            }
            // Trimming drops surrounding whitespace, such as a trailing newline in the file.
            return sharedSecret.trim();
        } catch (IOException e) {
            // Every IOException, including the refusal above, becomes an unchecked Error, so
            // callers handle no checked exceptions.
            throw new Error("Unexpected error", e);
        }
    }

    /**
     * The shared secret if its file exists and is not empty, else null. Never creates the file.
     */
    public static synchronized String getSharedSecretOrNull() {
        File f = ApplicationConfigurator.getFile("run/shared-secret.txt");
        if (!f.exists() || f.length() == 0) {
            return null;
        }
        return getSharedSecret(false);
    }
    private static Logger logger = Logger.getLogger("dip.shared.secret");
}
