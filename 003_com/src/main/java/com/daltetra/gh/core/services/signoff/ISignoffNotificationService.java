package com.daltetra.gh.core.services.signoff;

import java.io.IOException;

/**
 * The payload type is the SignoffEmailData nested in SignoffNotificationService. One call covers
 * every event.
 */
public interface ISignoffNotificationService {

    /**
     * Send signoff emails to a list of users
     *
     * @param emailData Object containing the different types of users for each event and the base URL of the DSS
     * containing the projects and the artifacts
     *
     * @throws IOException In case of I/O error
     */
    void sendEmails(SignoffNotificationService.SignoffEmailData emailData) throws IOException;

}
