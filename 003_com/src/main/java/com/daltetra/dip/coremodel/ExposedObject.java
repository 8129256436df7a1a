/*
 * Describes an object, given by taggable type and local name, that is exposed to other projects.
 * Each Rule names one target project and whether it appears on that project's flow.
 * quickSharingEnabled is a separate flag. Callers add or remove targets and ask whether a project
 * has access. Equality compares rules without regard to their order. The WithName subclasses carry
 * extra display fields marked FileTransient, which take no part in equality.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ExposedObject {
	public ITaggingService.TaggableType type;
	public String localName;
	public boolean quickSharingEnabled;

	/** Exposure of the object to a target project **/
	public static class Rule {
		public String targetProject;
		/**
		 * New rules appear on the target flow unless this is set to false.
		 */
		public boolean appearOnFlow  = true;
		public static class RuleWithName extends Rule {
			@JSON.FileTransient
			public String targetProjectDisplayName;
			@JSON.FileTransient
			public boolean isProjectDeleted;

			private RuleWithName(){}

			/**
			 * Copies the target and flag from r, then attaches the display-only fields.
			 */
			public static RuleWithName fromRule(Rule r, String targetProjectDisplayName, boolean isProjectDeleted){
				RuleWithName ret = new RuleWithName();
				ret.targetProject = r.targetProject;
				ret.appearOnFlow = r.appearOnFlow;
				ret.targetProjectDisplayName = targetProjectDisplayName;
				ret.isProjectDeleted = isProjectDeleted;
				return ret;
			}
			@Override
			public int hashCode(){
				// Delegates to Rule, so display name and deletion flag do not affect hashing or
				// equality. Under Rule.equals, a RuleWithName equals a plain Rule with the same
				// target and flag.
				return super.hashCode();
			}
			@Override
			public boolean equals(Object obj){
				return super.equals(obj);
			}
		}

		@Override
		public int hashCode(){
			// A rule to "P" shown on flow hashes to "P".hashCode() + 17. With appearOnFlow false
			// it hashes to "P".hashCode().
			return targetProject.hashCode() + 17 * (appearOnFlow?1:0);
		}
		@Override
		public boolean equals(Object obj){
			// Accepts any Rule subclass, and compares targets with null-safe StringUtils.equals.
			if (!(obj instanceof Rule)) return false;
			Rule r = (Rule)obj;
			return appearOnFlow == r.appearOnFlow && StringUtils.equals(this.targetProject, r.targetProject);
		}
	}

	public List<Rule> rules = new ArrayList<>();

	@SuppressWarnings("unused")
	private ExposedObject(){}
	public ExposedObject(ITaggingService.TaggableType t, String localName, boolean quickSharingEnabled){
		this.type = t;
		this.localName = localName;
		this.quickSharingEnabled = quickSharingEnabled;
	}

	/** Does this exposed object has a rule to this projectKey **/
	public boolean canAccess(String projectKey) {
		// Any rule to the project grants access, whatever its appearOnFlow value.
		for (Rule r : rules) {
			if (projectKey.equals(r.targetProject)) {
				return true;
			}
		}
		return false;
	}

	public boolean isUseless(){
		// True when neither quick sharing nor any rule exposes the object.
		return !quickSharingEnabled && rules.isEmpty();
	}
	public boolean addTargetProjects(Collection<String> targetProjectKeys){
		// The input is put into a set first, which removes duplicates. Projects already targeted
		// are then dropped from it. With existing rules [A] and input [A, B, B], only B is added,
		// with appearOnFlow true, and the method returns true. New rules follow HashSet iteration
		// order, not input order.
		Set<String> targetProjectsSet = new HashSet<>(targetProjectKeys);
		rules.forEach(r -> {
			targetProjectsSet.remove(r.targetProject);
		});
		targetProjectsSet.forEach(targetProjectKey -> {
			Rule newRule = new Rule();
			newRule.appearOnFlow = true;
			newRule.targetProject = targetProjectKey;
			rules.add(newRule);
		});
		return !targetProjectsSet.isEmpty();
	}

	public Set<String> getTargetProjectKeys() {
		return rules.stream().map(r -> r.targetProject).collect(Collectors.toUnmodifiableSet());
	}

	public boolean removeProject(String projectKey){
		// Removes every rule for the project, comparing null-safely. Returns true if at least one
		// was removed.
		return rules.removeIf(rule -> StringUtils.equals(rule.targetProject, projectKey));
	}

	@Override
	public int hashCode(){
		// Rule hashes are summed, so reordering the rules keeps the same hash, in line with equals
		// ignoring order.
		int ret = 65 * type.hashCode() + 33 * (quickSharingEnabled?1:0) + 17 * localName.hashCode();
		for (Rule r : rules){
			ret += r.hashCode();
		}
		return ret;
	}
	
	@Override
	public boolean equals(Object obj){
		if (!(obj instanceof ExposedObject)) return false;
		ExposedObject eo = (ExposedObject)obj;
		if (type != eo.type || quickSharingEnabled != eo.quickSharingEnabled || !StringUtils.equals(localName, eo.localName)) return false;
		// Equal sizes are required first. Then each rule here must be contained in the other list.
		if (rules.size() != eo.rules.size()) return false;
		for (Rule r : rules) {
			if (!eo.rules.contains(r)){
				return false;
			}
		}
		return true;
	}

	public static class ExposedObjectWithName extends ExposedObject {
		@JSON.FileTransient
		public String displayName;
		public @Nullable String savedModelMLCategory;
		public @Nullable String subtype;

		/**
		 * Leaves subtype null.
		 */
		public static ExposedObjectWithName fromExposedObject(ExposedObject eo, String displayName){
			return fromExposedObject(eo, displayName, null);
		}

		public static ExposedObjectWithName fromExposedObject(ExposedObject eo, String displayName, String subtype){
			ExposedObjectWithName ret = new ExposedObjectWithName();
			ret.type = eo.type;
			ret.localName = eo.localName;
			ret.quickSharingEnabled = eo.quickSharingEnabled;
			// The rules list is the same list object as eo's, so adding or removing rules through
			// either one changes both.
			ret.rules = eo.rules;
			ret.displayName = displayName;
			ret.subtype = subtype;
			return ret;
		}

		/**
		 * Copies the category once. Later changes to the saved model are not reflected.
		 */
		public void setSavedModelMLCategory(SavedModel sm) {
			savedModelMLCategory = sm.getMLCategory();
		}
		@Override
		public int hashCode(){
			// Delegates to ExposedObject, so displayName, subtype and ML category take no part in
			// equality.
			return super.hashCode();
		}
		@Override
		public boolean equals(Object obj){
			return super.equals(obj);
		}
	}
}
