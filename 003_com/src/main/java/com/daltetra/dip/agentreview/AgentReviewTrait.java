/*
 * Holds a judging trait for agent reviews. A trait has a name, a description, the criteria text an
 * LLM judges against, and the LLM to use. It also records whether the trait is enabled and whether
 * it needs a reference answer or expectations. The two static factories build the standard
 * presets, "Reference" and "Expectations". Each preset gets a new 10-character generated id and
 * fixed criteria, and the two presets set opposite needsReference and needsExpectations flags.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

@PartOfPublicAPI
@UIModel
public class AgentReviewTrait {
  @UINullable public String id;
  public String name;
  public String description;
  public @Nullable String llmId;
  public String criteria;
  /**
   * A new trait starts enabled and requiring a reference answer, but not expectations.
   */
  public boolean enabled = true;
  public boolean needsReference = true;
  public boolean needsExpectations = false;

  /**
   * The Reference preset judges semantic equivalence with a reference answer, so it needs a
   * reference but not expectations.
   */
  public static AgentReviewTrait reference(@Nullable String llmId) {
    var trait = new AgentReviewTrait();
    // Every call generates a new id, so two presets made by separate calls never share an id.
    trait.id = SecretKeyGenerator.generate(10);
    trait.name = "Reference";
    trait.description = "Compare the correctness of the answer to the reference, given the query";
    trait.needsReference = true;
    trait.needsExpectations = false;
    trait.llmId = llmId;
    trait.criteria = """
      The Agent's Answer conveys the same meaning as the Reference Answer.
      Only semantic equivalence or near-equivalence is acceptable.
      Any contradiction, significant omission, or added meaning results in outcome = false.
      Do not judge correctness or quality beyond this comparison.
      """;
    return trait;
  }

  /**
   * The Expectations preset checks the answer and trajectory against the defined expectations, so
   * it needs expectations but not a reference.
   */
  public static AgentReviewTrait expectations(@Nullable String llmId) {
    var trait = new AgentReviewTrait();
    trait.id = SecretKeyGenerator.generate(10);
    trait.name = "Expectations";
    trait.description = "The answer matches the expectations";
    trait.needsReference = false;
    trait.needsExpectations = true;
    trait.llmId = llmId;
    trait.criteria = """
      The Agent's execution (Answer and Trajectory combined) satisfies the defined Expectations.
      Each expected element must be present in the answer, either explicitly or through clear paraphrase.
      No expected element may be missing.
      Additional information is acceptable only if it does not alter or go beyond the Expectations.
      Do not judge factual correctness or answer quality beyond checking alignment with the Expectations.
      """;

    return trait;
  }
}
