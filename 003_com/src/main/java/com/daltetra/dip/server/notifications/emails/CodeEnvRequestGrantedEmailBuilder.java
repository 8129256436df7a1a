package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestGrantedEvent;

/*
This class is able to create an email when receiving an CodeEnvRequestGrantedEvent, its purpose is to notify a user his request was treated
 */
public class CodeEnvRequestGrantedEmailBuilder extends AbstractCodeEnvRequestEmailBuilder<CodeEnvRequestGrantedEvent> {
	/**
	 * Created with new for each granted event, so it wires its own fields.
	 */
	public CodeEnvRequestGrantedEmailBuilder() {
		// Instantiate the class using Spring to initialize autowired fields
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	String makeSubject(CodeEnvModel.EnvLang envLanguage, PublicUser user, String codeEnvName, String codeEnvTargetName) {
		// A non-null target name switches to a generic wording. Otherwise the env name is put in
		// the subject.
		if (codeEnvTargetName != null) {
			return "Code env request has been processed";
		} else {
			return "Code env "+ codeEnvName +" has been created";
		}
	}

	@Override
	String makeMainText(CodeEnvModel.EnvLang codeEnvLanguage, PublicUser requesterUser) {
		return null;
	}

	@Override
	String makeTitle(String codeEnvTargetName) {
		if (codeEnvTargetName != null) {
			return "Your code env request has been processed";
		} else {
			return "The code env you requested has been created";
		}
	}

	@Override
	String makeRequestUrl(String requestId, String envName, CodeEnvModel.EnvLang codeEnvLanguage, String dssRootUrl) {
		HrefContext href = new HrefContext(dssRootUrl);
		// Links to the env's design page, built from its language and name. The request id is not
		// used.
		return href.designCodeEnv(codeEnvLanguage, envName);
	}

	@Override
	protected String getCodeEnvTargetName(CodeEnvRequestGrantedEvent evt) {
		return evt.getTargetName();
	}
}
