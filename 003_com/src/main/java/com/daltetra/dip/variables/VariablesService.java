/*
 * Base for services that resolve variables at global, project, connection and user scope.
 * Subclasses implement the abstract getters. The static helpers read and write a project's two
 * files, projects/<key>/variables.json and localvariables.json, either as parsed JsonObjects in
 * ProjectVariables or as raw text with comments in ProjectVariablesWithComments. addLevel is the
 * shared step that subclasses use to stack a JSON file from a transaction onto a
 * HierarchicalVariablesContext.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.processors.transform.StringTransformation;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public abstract class VariablesService {
	
	public static final String VARIABLES_JSON_FILENAME = "variables.json";
	public static final String LOCAL_VARIABLES_JSON_FILENAME = "localvariables.json";
	
	/**
	 * Parsed form of the two project files, and both fields start as empty objects.
	 */
	public static class ProjectVariables {
		public JsonObject standard = new JsonObject();
		public JsonObject local = new JsonObject();
	}
	
	/**
	 * Raw-text form of the two files, kept as strings so comments survive a read and write cycle,
	 * and both default to "{}".
	 */
	public static class ProjectVariablesWithComments {
		public String standard = "{}";
		public String local = "{}";
	}

	public abstract VariablesContext getForProject(String projectKey);

	/** Same as getForProject. */
	public VariablesContext getContext(String projectKey) {
		return getForProject(projectKey);
	}

	public abstract VariablesContext getForProjectAndUserLogin(String projectKey, AuthCtx authCtx);

	public abstract VariablesContext getForGlobal();

	public abstract VariablesContext getForGlobalAndUserLogin(AuthCtx authCtx);
	
	public abstract VariablesContext getForConnectionAndUser(DSSConnection conn, AuthCtx authCtx);
	
	public abstract VariablesContext getForConnectionAndProjectAndUser(DSSConnection conn, AuthCtx authCtx, String projectKey);
	
	/**
	 * A path that does not exist adds no level, so callers may pass optional files.
	 */
	protected static void addLevel(HierarchicalVariablesContext hvc, TransactionRef t, String path) throws IOException {
		if (t.exists(path)) {
			try {
				JsonObject obj = t.readObjectUnsafe(path, JsonObject.class);
				// A file that parses to null adds no level.
				if (obj != null) {
					hvc.addLevel(obj);
				}
			} catch (Exception e) {
				// Any read or parse failure becomes an IOException that names the path.
				throw new IOException("Unable read JSON file: " + path, e);
			}
		}
	}
	
	public abstract VariablesContext getForProjectAndUser(AuthCtx authCtx, String projectKey);
	
	/**
	 * Both fields are overwritten with whatever readObjectDefault returns for each file.
	 */
	public static @NonNull ProjectVariables readLocalUnresolvedProjectVariables(String projectKey, Transaction t) throws IOException {
		ProjectVariables pv = new ProjectVariables();
		pv.standard = t.readObjectDefault(new RelFile("projects", projectKey, VARIABLES_JSON_FILENAME), JsonObject.class);
		pv.local = t.readObjectDefault(new RelFile("projects", projectKey, LOCAL_VARIABLES_JSON_FILENAME), JsonObject.class);
		return pv;
	}

	public static ProjectVariablesWithComments readLocalUnresolvedProjectVariablesWithComments(String projectKey,
			Transaction t) throws IOException {
		ProjectVariablesWithComments pv = new ProjectVariablesWithComments();
		// A missing file becomes "{}", and an existing file goes through the Unicode decode step.
		pv.standard = readStringUTF8ForJson5Default(new RelFile("projects", projectKey, VARIABLES_JSON_FILENAME), t);
		pv.local = readStringUTF8ForJson5Default(new RelFile("projects", projectKey, LOCAL_VARIABLES_JSON_FILENAME), t);
		return pv;
	}

	public static String readStringUTF8ForJson5Default(RelFile relFile, Transaction t) throws IOException {
		return t.isFile(relFile) ? tryUnicodeDecodeStringForJson5(t.readStringUTF8(relFile)) : "{}";
	}

	/**
	 * Runs UNICODE_DECODE_4_DIGITS_ONLY over the text. If that transform throws, the error is
	 * logged with the full text and the undecoded text is returned, so this step never fails the
	 * read.
	 */
	private static String tryUnicodeDecodeStringForJson5(String stringToDecode) {
		try {
			return (String)StringTransformation.UNICODE_DECODE_4_DIGITS_ONLY.transform(stringToDecode, null);
		} catch (Exception e) {
			logger.error(String.format("Failed to decode string: %s", stringToDecode), e);
			return stringToDecode;
		}
	}

	/**
	 * Writes both files on every call, and a null object is stored as "{}". Committing only when
	 * commit is true lets a caller group this write with others in the same transaction.
	 */
	public static void writeLocalProjectVariables(String projectKey, RWTransaction t, ProjectVariables pv, boolean commit) throws IOException {
		t.writeStringUTF8(new RelFile("projects", projectKey, VARIABLES_JSON_FILENAME), pv.standard == null ? "{}" : JSON.prettyUnescapeHtml(pv.standard));
		t.writeStringUTF8(new RelFile("projects", projectKey, LOCAL_VARIABLES_JSON_FILENAME), pv.local == null ? "{}" : JSON.prettyUnescapeHtml(pv.local));
		if (commit) {
			t.commit("Saved project variables for project " + projectKey);
		}
	}

	/**
	 * Blank text is stored as "{}". Any other text is stored as given, minus trailing whitespace,
	 * so comments are kept. pv must not be null.
	 */
	public static void writeLocalProjectVariables(String projectKey, RWTransaction t, ProjectVariablesWithComments pv,
			boolean commit) throws IOException {
		t.writeStringUTF8(new RelFile("projects", projectKey, VARIABLES_JSON_FILENAME),
				StringUtils.isBlank(pv.standard) ? "{}" : pv.standard.stripTrailing());
		t.writeStringUTF8(new RelFile("projects", projectKey, LOCAL_VARIABLES_JSON_FILENAME),
				StringUtils.isBlank(pv.local) ? "{}" : pv.local.stripTrailing());
		if (commit) {
			t.commit("Saved project variables for project " + projectKey);
		}
	}


	/**
	 * Used only by tryUnicodeDecodeStringForJson5, and initialised during class initialisation
	 * before any static method can run.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.variables");
}
