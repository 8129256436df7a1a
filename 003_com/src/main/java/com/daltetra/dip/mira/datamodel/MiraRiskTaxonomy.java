/*
 * Describes a risk taxonomy as two independent category lists, one for agents and one for
 * portfolios. Each category owns a list of risks, and each risk owns a list of controls.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
@PartOfPublicAPI
public class MiraRiskTaxonomy {
    public List<MiraRiskCategory> agentCategories = new ArrayList<>();
    public List<MiraRiskCategory> portfolioCategories = new ArrayList<>();

    @UIModel
    @PartOfPublicAPI
    public static class MiraRiskCategory {
        public String id;
        public String title;
        public String description;
        public List<MiraRisk> risks = new ArrayList<>();

        /**
         * Leaves every field at its default, so risks starts as an empty list and the strings
         * start as null.
         */
        public MiraRiskCategory() {
        }

        public MiraRiskCategory(String id, String title, String description, List<MiraRisk> risks) {
            this.id = id;
            this.title = title;
            this.description = description;
            // Stores the passed list reference as is, with no copy, so a null argument leaves
            // risks null.
            this.risks = risks;
        }
    }

    @UIModel
    @PartOfPublicAPI
    public static class MiraRisk {
        public String id;
        public String title;
        public String description;
        /**
         * Defaults to true, and the four-argument constructor does not touch it, so risks built
         * that way also keep true.
         */
        public boolean requiresAllControls = true;
        public List<MiraRiskControl> controls = new ArrayList<>();

        public MiraRisk() {
        }

        public MiraRisk(String id, String title, String description, List<MiraRiskControl> controls) {
            this.id = id;
            this.title = title;
            this.description = description;
            // As with categories, the given list is kept by reference, and null is stored
            // unchanged.
            this.controls = controls;
        }
    }

    @UIModel
    @PartOfPublicAPI
    public static class MiraRiskControl {
        public String id;
        public String description;

        public MiraRiskControl() {
        }

        public MiraRiskControl(String id, String description) {
            this.id = id;
            this.description = description;
        }
    }
}
