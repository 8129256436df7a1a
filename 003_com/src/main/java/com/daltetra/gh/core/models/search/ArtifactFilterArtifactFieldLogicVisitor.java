/*
 * Evaluates field conditions against one field of one artifact and leaves the outcome in
 * fieldMatches for the caller to read after accept. The constructor looks up the field's
 * definition and turns its value into a list, so single-valued and multi-valued fields are tested
 * the same way. Each visit filters the list to the expected Java type, tests every element,
 * applies negation per element and succeeds if any element passes. AND and OR nodes build one
 * fresh visitor per child on the same field. Reference conditions load the referenced artifacts
 * through a shared context cache and run a nested artifact filter on each one.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.search.field_condition_types.BooleanConditionType;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.context.EnrichedArtifactContext;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ArtifactFilterArtifactFieldLogicVisitor implements ArtifactFilter.IArtifactFilterVisitor {
	private static final DKULogger logger = DKULogger.getLogger("gh.core.models.search.artifact-field-logic-visitor");

	private final IArtifactsDataService artifactsDataService;
	private final EnrichedArtifactWithoutPermissions enrichedArtifact;
	private final String fieldId;
	private final @Nullable FieldDefinition fieldDefinition;
	private final List<Object> fieldValueAsList;
	/**
	 * Null means the condition could not apply: the field is undefined, its type differs from the
	 * logic's type, or a date condition cannot be parsed. Otherwise the value is true or false.
	 */
	protected @Nullable Boolean fieldMatches;

	public ArtifactFilterArtifactFieldLogicVisitor(
		final EnrichedArtifactWithoutPermissions enrichedArtifact,
		final String fieldId,
		final IArtifactsDataService artifactsDataService) {
		this.enrichedArtifact = enrichedArtifact;
		this.fieldId = fieldId;
		this.artifactsDataService = artifactsDataService;
		this.fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
		Object fieldValue = null;
		// The value is read only for a defined field, so an undefined field yields a list holding
		// just null, which every visit filters out.
		if (this.fieldDefinition != null) {
			fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
		}
		// A non-list value, including null for a missing value, is wrapped as a one-element list;
		// for example, a text value "a" becomes ["a"].
		this.fieldValueAsList = (fieldValue instanceof final List<?> fieldValueList)
			? fieldValueList.stream().map(Object.class::cast).toList()
			: Collections.singletonList(fieldValue);
	}

	@Override
	public boolean shouldVisitChildrenArtifactFilters() {
		// Children are not walked by the caller; the AND and OR visits evaluate their children
		// themselves.
		return false;
	}

	@Override
	public boolean shouldVisitChildrenFieldLogics() {
		return false;
	}

	private Stream<Boolean> handleNegation(final Stream<Boolean> fieldValueListMatchesWithoutNegation, final FieldLogic fieldLogic) {
		// Negation flips each element's result, not the overall one. With values ["a","b"], EQUALS
		// "a" and negation, [true,false] becomes [false,true], so the any-match result is still
		// true.
		return fieldValueListMatchesWithoutNegation.map(match -> match != fieldLogic.negateCondition);
	}

	private boolean handleNegationAnyMatch(final Stream<Boolean> fieldValueListMatchWithoutNegation, final FieldLogic fieldLogic) {
		try (final Stream<Boolean> stream = handleNegation(fieldValueListMatchWithoutNegation, fieldLogic)) {
			return stream.anyMatch(match -> match);
		}
	}

	private boolean handleNegationAllMatch(final Stream<Boolean> fieldValueListMatchWithoutNegation, final FieldLogic fieldLogic) {
		try (final Stream<Boolean> stream = handleNegation(fieldValueListMatchWithoutNegation, fieldLogic)) {
			return stream.allMatch(match -> match);
		}
	}

	@Override
	public void visit(final FieldLogic.TextFieldLogic textFieldLogic) {
		if (this.fieldDefinition == null || this.fieldDefinition.fieldType != FieldType.TEXT) {
			this.fieldMatches = null;
		} else {
			// An empty or all-null list gives false, not null, and it stays false even when
			// negated because there is no element to flip.
			this.fieldMatches = handleNegationAnyMatch(this.fieldValueAsList.stream()
					.filter(String.class::isInstance)
					.map(val -> textMatchesTextFieldLogic(((String) val), textFieldLogic))
					, textFieldLogic);
		}
	}

	@Override
	public void visit(final FieldLogic.NumberFieldLogic numberFieldLogic) {
		if (this.fieldDefinition == null || this.fieldDefinition.fieldType != FieldType.NUMBER) {
			this.fieldMatches = null;
		} else {
			this.fieldMatches = handleNegationAnyMatch(this.fieldValueAsList.stream()
					.filter(Double.class::isInstance)
					.map(val -> {
						final Double doubleVal = (Double) val;
						return switch (numberFieldLogic.conditionType) {
							case EQUALS -> doubleVal.equals(numberFieldLogic.condition);
							case UNEQUALS -> !doubleVal.equals(numberFieldLogic.condition);
							case GREATER_THAN -> doubleVal > numberFieldLogic.condition;
							case GREATER_OR_EQUAL -> doubleVal >= numberFieldLogic.condition;
							case LESS_THAN -> doubleVal < numberFieldLogic.condition;
							case LESS_OR_EQUAL -> doubleVal <= numberFieldLogic.condition;
						};
					})
					, numberFieldLogic);
		}
	}

	@Override
	public void visit(final FieldLogic.CategoryFieldLogic categoryFieldLogic) {
		if (this.fieldDefinition == null || this.fieldDefinition.fieldType != FieldType.CATEGORY) {
			this.fieldMatches = null;
		} else {
			this.fieldMatches = handleNegationAnyMatch(this.fieldValueAsList.stream()
					.filter(String.class::isInstance)
					.map(val -> categoryFieldLogic.condition.contains(val))
					, categoryFieldLogic);
		}
	}

	@Override
	public void visit(final FieldLogic.BooleanFieldLogic booleanFieldLogic) {
		if (this.fieldDefinition == null || this.fieldDefinition.fieldType != FieldType.BOOLEAN) {
			this.fieldMatches = null;
		} else {
			// Values are compared against a fixed TRUE or FALSE; any condition type other than
			// IS_TRUE means FALSE.
			final Boolean conditionToMatch = booleanFieldLogic.conditionType == BooleanConditionType.IS_TRUE
					? Boolean.TRUE
					: Boolean.FALSE;
			this.fieldMatches = handleNegationAnyMatch(this.fieldValueAsList.stream()
					.filter(Boolean.class::isInstance)
					.map(conditionToMatch::equals)
					, booleanFieldLogic);
		}
	}

	@Override
	public void visit(final FieldLogic.DateFieldLogic dateFieldLogic) {
		if (this.fieldDefinition == null || this.fieldDefinition.fieldType != FieldType.DATE) {
			this.fieldMatches = null;
		} else if (!DateUtils.isValidDateString(dateFieldLogic.condition)) {
			this.fieldMatches = null;
		} else {
			final Either<OffsetDateTime, LocalDate> parsedDateCondition = DateUtils.parseDate(dateFieldLogic.condition);
			this.fieldMatches = handleNegationAnyMatch(this.fieldValueAsList.stream()
				.filter(val -> val instanceof final String stringVal && DateUtils.isValidDateString(stringVal))
				.map(val -> DateUtils.parseDate(((String) val)))
				.map(val -> switch (dateFieldLogic.conditionType) {
					case EQUALS -> testDateFormats(val, parsedDateCondition, OffsetDateTime::isEqual, LocalDate::isEqual);
					case BEFORE -> testDateFormats(val, parsedDateCondition, OffsetDateTime::isBefore, LocalDate::isBefore);
					// The or-equal cases combine the strict test with the equality test because
					// the java.time types offer no single method for them.
					case BEFORE_OR_EQUAL -> testDateFormats(val, parsedDateCondition, (f, s) -> f.isBefore(s) || f.isEqual(s), (f, s) -> f.isBefore(s) || f.isEqual(s));
					case AFTER -> testDateFormats(val, parsedDateCondition, OffsetDateTime::isAfter, LocalDate::isAfter);
					case AFTER_OR_EQUAL -> testDateFormats(val, parsedDateCondition, (f, s) -> f.isAfter(s) || f.isEqual(s), (f, s) -> f.isAfter(s) || f.isEqual(s));
				})
				, dateFieldLogic);
		}
	}

	@Override
	public void visit(final FieldLogic.ReferenceFieldLogic referenceFieldLogic) {
		if (this.fieldDefinition == null || this.fieldDefinition.fieldType != FieldType.REFERENCE) {
			this.fieldMatches = null;
		} else {
			// Only non-blank string ids are kept, so empty reference slots never trigger a lookup.
			final List<String> fieldValueAsArtifactIdsList = this.fieldValueAsList.stream()
				.filter(String.class::isInstance)
				.map(String.class::cast)
				.filter(StringUtils::isNotBlank)
				.toList();
			final List<EnrichedArtifact> referencedEnrichedArtifacts;
			// The cache checks, the fetch and the final reads all use this one context, so
			// artifacts added by the search are found on the second pass.
			try (final EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {
				final List<String> missingEnrichedArtifactIdsFromCache = fieldValueAsArtifactIdsList.stream()
					.filter(artifactId -> {
						logger.debugV("Retrieving artifact '%s' from cache", artifactId);
						return enrichedArtifactContext.getEnrichedArtifact(artifactId) == null;
					})
					.toList();
				// All cache misses are fetched in a single search filtered by their ids, rather
				// than with one query per reference.
				if (!missingEnrichedArtifactIdsFromCache.isEmpty()) {
					try (final Stream<EnrichedArtifact> results = this.artifactsDataService.searchArtifactsStream(
							ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
							List.of(ArtifactFilter.ArtifactsArtifactFilter.build(missingEnrichedArtifactIdsFromCache)),
							null,
							null)) {
						results.forEach(enrichedArtifactContext::addEnrichedArtifact);
					} catch (final IOException e) {
						// A failed search aborts the evaluation with an unchecked exception that
						// names the requested ids.
						throw new RuntimeException("Did not properly get artifacts " + missingEnrichedArtifactIdsFromCache, e);
					}
				}
				// Ids the search did not return are dropped, so a dangling reference contributes
				// no match.
				referencedEnrichedArtifacts = fieldValueAsArtifactIdsList.stream()
					.map(enrichedArtifactContext::getEnrichedArtifact)
					.filter(Objects::nonNull)
					.toList();
			}
			this.fieldMatches = handleNegationAnyMatch(referencedEnrichedArtifacts.stream()
					.map(ea -> {
						final ArtifactFilterArtifactVisitor subVisitor = new ArtifactFilterArtifactVisitor(
							ea,
							this.artifactsDataService);
						// Each referenced artifact is matched against the nested filter by a
						// separate artifact-level visitor that shares the same data service.
						referenceFieldLogic.artifactFilter.getQueryableArtifactFilter().accept(subVisitor);
						return subVisitor.artifactMatches;
					})
					, referenceFieldLogic);
		}
	}

	@Override
	public void visit(final FieldLogic.FieldLogicAnd fieldLogicAnd) {
		// Not going through accept(IFieldLogicVisitor fieldLogicVisitor) as we do not visit the children
		this.fieldMatches = handleNegationAllMatch(fieldLogicAnd.logics.stream()
				.map(fieldLogic -> {
					final ArtifactFilterArtifactFieldLogicVisitor fieldLogicVisitor = new ArtifactFilterArtifactFieldLogicVisitor(
							this.enrichedArtifact,
							this.fieldId,
							this.artifactsDataService);
					fieldLogic.accept(fieldLogicVisitor);
					// A child that cannot apply, and so leaves null, counts as not matching.
					return Boolean.TRUE.equals(fieldLogicVisitor.fieldMatches);
				})
				, fieldLogicAnd);
	}

	@Override
	public void visit(final FieldLogic.FieldLogicOr fieldLogicOr) {
		// Not going through accept(IFieldLogicVisitor fieldLogicVisitor) as we do not visit the children
		this.fieldMatches = handleNegationAnyMatch(fieldLogicOr.logics.stream()
				.map(fieldLogic -> {
					final ArtifactFilterArtifactFieldLogicVisitor fieldLogicVisitor = new ArtifactFilterArtifactFieldLogicVisitor(
						this.enrichedArtifact,
						this.fieldId,
						this.artifactsDataService);
					fieldLogic.accept(fieldLogicVisitor);
					return Boolean.TRUE.equals(fieldLogicVisitor.fieldMatches);
				})
				, fieldLogicOr);
	}

	/**
	 * Compares only values of the same kind: two offset date-times or two local dates. A date-time
	 * against a plain date returns false, which negation then turns into true.
	 */
	protected boolean testDateFormats(
		final Either<OffsetDateTime, LocalDate> itemValue,
		final Either<OffsetDateTime, LocalDate> conditionValue,
		BiPredicate<OffsetDateTime, OffsetDateTime> offsetDateFn,
		BiPredicate<LocalDate, LocalDate> localDateFn) {
		if (itemValue.isLeft() && conditionValue.isLeft()) {
			return offsetDateFn.test(itemValue.getLeft(), conditionValue.getLeft());
		} else if (itemValue.isRight() && conditionValue.isRight()) {
			return localDateFn.test(itemValue.getRight(), conditionValue.getRight());
		}
		return false;
	}

	/**
	 * The caseSensitive flag alone chooses between the exact String methods and commons-lang3
	 * Strings.CI, which compare ignoring case.
	 */
	protected boolean textMatchesTextFieldLogic(final @NonNull String text, final FieldLogic.TextFieldLogic textFieldLogic) {
		final String condition = textFieldLogic.condition;
		final boolean caseSensitive = textFieldLogic.caseSensitive;
		return switch (textFieldLogic.conditionType) {
			case EQUALS -> caseSensitive
				? text.equals(condition)
				: Strings.CI.equals(text, condition);
			case CONTAINS -> caseSensitive
				? text.contains(condition)
				: Strings.CI.contains(text, condition);
			case START_WITH -> caseSensitive
				? text.startsWith(condition)
				: Strings.CI.startsWith(text, condition);
			case END_WITH -> caseSensitive
				? text.endsWith(condition)
				: Strings.CI.endsWith(text, condition);
		};
	}
}
