package com.daltetra.gh.core.services.mail;

public interface IEmailService {

    /**
     * Sends one email whose body EmailService treats as HTML.
     */
    void send(String to, String subject, String body) throws Exception;
}
