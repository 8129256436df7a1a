/*
 * Defines the plan model as plain mutable data: a plan holds a status, title, description and an
 * ordered list of milestones. Each milestone carries its own status, free-text steps, a completion
 * checklist and optional implementation notes. Every class here compares and hashes by reflection
 * over its fields, so two values are equal only when every field matches, ids included.
 */
package com.daltetra.dip.server.cobuild.planning;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@UIModel
public class CobuildPlan {

    /**
     * Plans move from DRAFT to ACTIVE on approval. Amending turns the ACTIVE plan INACTIVE and
     * attaches a DRAFT copy, while discarding sets INACTIVE from any status.
     */
    @UIModel
    public enum PlanStatus {
        DRAFT,
        ACTIVE,
        INACTIVE
    }

    @UIModel
    public enum MilestoneStatus {
        NOT_STARTED,
        IN_PROGRESS,
        DONE
    }

    @UIModel
    public static class ImplementationNotes {
        public List<String> tools = new ArrayList<>();
        public String details;

        public ImplementationNotes() {
        }

        public ImplementationNotes(List<String> tools, String details) {
            // The list is stored as given, not copied, and a null argument replaces the empty
            // default with null.
            this.tools = tools;
            this.details = details;
        }

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }

    @UIModel
    public static class Milestone {
        /**
         * Each new milestone gets a fresh random id from either constructor, so two milestones
         * built from the same arguments are not equal.
         */
        public String id = UUID.randomUUID().toString();
        public MilestoneStatus status = MilestoneStatus.NOT_STARTED;
        public String title;
        public String steps;
        public List<String> completionChecklist = new ArrayList<>();
        public String outputDescriptionSummary;
        @Nullable public ImplementationNotes implementationNotes;

        public Milestone() {
        }

        public Milestone(MilestoneStatus status, String title, String steps, List<String> completionChecklist, String outputDescriptionSummary, @Nullable ImplementationNotes implementationNotes) {
            this.status = status;
            this.title = title;
            this.steps = steps;
            this.completionChecklist = completionChecklist;
            this.outputDescriptionSummary = outputDescriptionSummary;
            this.implementationNotes = implementationNotes;
        }

        @Override
        public boolean equals(Object o) {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }

    /**
     * No default; the plan store overwrites it with a fresh UUID whenever the plan is attached or
     * replaced.
     */
    public String id;
    public PlanStatus status = PlanStatus.DRAFT;
    public String title;
    public String description;
    public List<Milestone> milestones = new ArrayList<>();

    public CobuildPlan() {
    }

    public CobuildPlan(String id, PlanStatus status, String title, String description, List<Milestone> milestones) {
        this.id = id;
        this.status = status;
        this.title = title;
        this.description = description;
        this.milestones = milestones;
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
