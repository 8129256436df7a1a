package com.daltetra.gh.core.services.mail;

import java.io.IOException;

public interface IEmailService {

    /**
     * Whether an e-mail channel is set in the general settings.
     */
    boolean emailChannelActivated() throws IOException;

    /**
     * Sends one email whose body EmailService treats as HTML.
     */
    void send(String to, String subject, String body) throws Exception;
}
