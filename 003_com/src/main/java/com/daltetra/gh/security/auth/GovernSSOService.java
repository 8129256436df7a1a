/*
 * Exposes the platform's SSO service as a Spring bean for the Govern server. Its general settings,
 * pub-sub, JWT verification and password encryption dependencies come in through constructor
 * injection.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.sso.DSSSSOService;
import com.daltetra.dip.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Govern server's SSO clients: the backend's AuthController takes them as a DSSSSOService.
 */
@Service
public class GovernSSOService extends DSSSSOService {
    @Autowired
    public GovernSSOService(GeneralSettingsDAO gsDAO, PubSubService pubSub, JwtVerificationService jwtVerificationService,
                            PasswordEncryptionService passwordEncryptionService) throws IOException {
        // All behaviour comes from the superclass. If its constructor throws IOException, Spring
        // fails to create this bean.
        super(gsDAO, pubSub, jwtVerificationService, passwordEncryptionService);
    }
}
