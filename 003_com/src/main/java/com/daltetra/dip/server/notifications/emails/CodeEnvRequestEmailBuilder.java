/*
 * Supplies the admin-facing subject, body text, title and link for a code env request
 * notification, filling the hooks of the generic code env request email builder it extends; the
 * wording depends only on the requester and the env language.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.backend.CodeEnvRequestEvent;

/*
 * This class is able to create an email when receiving an CodeEnvRequestEvent, its purpose is to notify admin users this
 * event occurred
 */
public class CodeEnvRequestEmailBuilder extends AbstractCodeEnvRequestEmailBuilder<CodeEnvRequestEvent> {
	public CodeEnvRequestEmailBuilder() {
		// Instantiate the class using Spring to initialize autowired fields
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	String makeSubject(CodeEnvModel.EnvLang envLanguage, PublicUser user, String objectDisplayName, String codeEnvTargetName) {
		// Only the requester and language are used, so this subject matches the main text word for
		// word.
		return user.displayName + " requested a new " + capitalizedLanguage(envLanguage) + " code env";
	}

	@Override
	String makeMainText(CodeEnvModel.EnvLang envLanguage, PublicUser requesterUser) {
		return requesterUser.displayName + " requested a new " + capitalizedLanguage(envLanguage) + " code env";
	}

	@Override
	String makeTitle(String codeEnvTargetName) {
		return "Code Env Request";
	}

	@Override
	String makeRequestUrl(String requestId, String envName, CodeEnvModel.EnvLang codeEnvLanguage, String dssRootUrl) {
		HrefContext href = new HrefContext(dssRootUrl);
		// Links to the request itself by id, so envName and codeEnvLanguage play no part.
		return href.codeEnvRequest(requestId);
	}

	@Override
	String getCodeEnvTargetName(CodeEnvRequestEvent evt) {
		// Always null: a plain request carries no target name.
		return null;
	}

	String capitalizedLanguage(CodeEnvModel.EnvLang envLang) {
		String languageInfo = envLang.getLanguageInfo();
		// Upper-cases only the first character, e.g. "python" becomes "Python"; an empty language
		// string makes substring(0, 1) throw.
		return languageInfo.substring(0, 1).toUpperCase() + languageInfo.substring(1);
	}

}
