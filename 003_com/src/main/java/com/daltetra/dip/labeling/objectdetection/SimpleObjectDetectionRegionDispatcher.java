/*
 * Groups bounding boxes from several answers into regions of overlapping boxes, then judges
 * whether each region is a conflict. Grouping is greedy: every cross-answer pair with positive IoU
 * is sorted from highest to lowest IoU. A pair of two unplaced boxes opens a region, and a pair
 * with one placed box pulls the other box into that box's region. Boxes still unplaced at the end
 * each become a single-box region. The IoU threshold plays no part in grouping and is used only by
 * computeConflict.
 */
package com.daltetra.dip.labeling.objectdetection;

import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.region.LabelingRegion;
import com.daltetra.dip.labeling.region.LabelingRegionDispatcher;
import com.daltetra.dip.labeling.region.RegionElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SimpleObjectDetectionRegionDispatcher extends LabelingRegionDispatcher<BoundingBox> {
    /**
     * Minimum IoU two boxes in one region need in order not to conflict.
     */
    private final double iouThreshold;

    public SimpleObjectDetectionRegionDispatcher(double iouThreshold) {
        this.iouThreshold = iouThreshold;
    }

    @Override
    protected List<LabelingRegion<BoundingBox>> buildRegions(List<? extends BaseLabelingAnswer> answers) {
        // The position of each answer in the list is passed along as its answer index, which
        // pairing and hasElementFrom use to tell answers apart.
        List<List<RegionElement<BoundingBox>>> regionElementsLists = IntStream.range(0, answers.size())
            .mapToObj(i -> regionElementsFromAnswers(answers.get(i), i)).collect(Collectors.toList());
        // Box ids must be unique across all answers, because Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, RegionElement<BoundingBox>> boxesLeftToDispatch = regionElementsLists.stream()
            .flatMap(Collection::stream).collect(Collectors.toMap(p -> p.id, p -> p));
        Map<String, Integer> boxIdToRegionIdx = new HashMap<>();
        List<BoxesPairWithIOU> boxesPairsWithIOU = computeIoUs(regionElementsLists);
        // Sorting in descending order lets each box join through its strongest overlap first.
        // List.sort is stable, so pairs with equal IoU keep the order computeIoUs produced.
        boxesPairsWithIOU.sort(Collections.reverseOrder());

        List<LabelingRegion<BoundingBox>> regions = new ArrayList<>();
        for (BoxesPairWithIOU boxesPair: boxesPairsWithIOU) {
            boolean shouldDispatchBox1 = boxesLeftToDispatch.containsKey(boxesPair.box1.id);
            boolean shouldDispatchBox2 = boxesLeftToDispatch.containsKey(boxesPair.box2.id);

            if (shouldDispatchBox1 && shouldDispatchBox2) {
                LabelingRegion<BoundingBox> newRegion = new LabelingRegion<>(boxesPair.box1, boxesPair.box2);
                regions.add(newRegion);
                boxIdToRegionIdx.put(boxesPair.box1.id, regions.size() - 1);
                boxIdToRegionIdx.put(boxesPair.box2.id, regions.size() - 1);
                boxesLeftToDispatch.remove(boxesPair.box1.id);
                boxesLeftToDispatch.remove(boxesPair.box2.id);
            } else if (shouldDispatchBox1 || shouldDispatchBox2) {
                int regionIndex = boxIdToRegionIdx.get(shouldDispatchBox1 ? boxesPair.box2.id : boxesPair.box1.id);
                LabelingRegion<BoundingBox> region = regions.get(regionIndex);
                RegionElement<BoundingBox> boxToDispatch = shouldDispatchBox1 ? boxesPair.box1 : boxesPair.box2;
                // A box rejected here stays in boxesLeftToDispatch. It can still join through a
                // later, weaker pair, or else end up alone.
                if (!region.hasElementFrom(boxToDispatch.answerIdx)) {
                    region.elements.add(boxToDispatch);
                    boxesLeftToDispatch.remove(boxToDispatch.id);
                    boxIdToRegionIdx.put(boxToDispatch.id, regionIndex);
                }
            }
        }

        regions.addAll(boxesLeftToDispatch.values().stream().map(LabelingRegion::new).collect(Collectors.toList()));
        return regions;
    }

    @Override
    public boolean computeConflict(LabelingRegion<BoundingBox> region, int totalNbAnswers) {
        // A region that lacks a box from some answer is a conflict. For example, with 3 answers a
        // two-box region returns true. A single box with 1 total answer falls through, the loops
        // run zero times, and it returns false.
        if (region.elements.size() < totalNbAnswers) {
            return true;
        }
        for (int i = 0; i < region.elements.size() - 1; i ++) {
            for (int j = i + 1; j < region.elements.size(); j++) {
                if (isConflicting(region.elements.get(i), region.elements.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares every box of answer i with every box of answer j>i, so boxes from the same answer
     * are never paired. Pairs with zero IoU are dropped, so boxes that do not overlap can never
     * share a region.
     */
    private List<BoxesPairWithIOU> computeIoUs(List<List<RegionElement<BoundingBox>>> regionElementsLists) {
        List<BoxesPairWithIOU> IoUs = new ArrayList<>();
        for (int i = 0; i < regionElementsLists.size(); i ++) {
            for (int j = i + 1; j < regionElementsLists.size(); j ++) {
                List<RegionElement<BoundingBox>> regionElements1 = regionElementsLists.get(i);
                List<RegionElement<BoundingBox>> regionElements2 = regionElementsLists.get(j);
                for (RegionElement<BoundingBox> regionElement1 : regionElements1) {
                    for (RegionElement<BoundingBox> regionElement2 : regionElements2) {
                        double iou = regionElement1.annotation.bbox.computeIoUWith(regionElement2.annotation.bbox);
                        if (iou > 0.0) {
                            IoUs.add(new BoxesPairWithIOU(regionElement1, regionElement2, iou));
                        }
                    }
                }
            }
        }
        return IoUs;
    }

    private double computeIoU(RegionElement<BoundingBox> regionElement1, RegionElement<BoundingBox> regionElement2) {
        return regionElement1.annotation.bbox.computeIoUWith(regionElement2.annotation.bbox);
    }

    private boolean isConflicting(RegionElement<BoundingBox> box1, RegionElement<BoundingBox> box2) {
        // Two boxes conflict when their categories differ or when they overlap less than
        // iouThreshold, even if they were grouped together.
        return !box1.annotation.category.equals(box2.annotation.category) || computeIoU(box1, box2) < iouThreshold;
    }

    /**
     * Orders pairs by IoU alone, which is what the descending sort in buildRegions relies on.
     */
    private static class BoxesPairWithIOU implements Comparable<BoxesPairWithIOU> {
        public RegionElement<BoundingBox> box1;
        public RegionElement<BoundingBox> box2;
        public double IoU;

        BoxesPairWithIOU (RegionElement<BoundingBox> box1, RegionElement<BoundingBox> box2, double IoU) {
            this.box1 = box1;
            this.box2 = box2;
            this.IoU = IoU;
        }

        @Override
        public int compareTo(BoxesPairWithIOU pair) {
            return Double.compare(IoU, pair.IoU);
        }
    }
}
