package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.Node;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier.GeoMatcher;
import com.daltetra.dip.shaker.types.GeoPoint;

import de.biomedical_imaging.edu.wlu.cs.levy.CG.KDTree;
import de.biomedical_imaging.edu.wlu.cs.levy.CG.KeyDuplicateException;
import de.biomedical_imaging.edu.wlu.cs.levy.CG.KeySizeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Indexes each record as one point with one coordinate per join value. A search is a box query
 * around the query's point, one interval per coordinate.
 */
public class KDSelectionExecutor extends SelectionExecutor  {

    private final int nJoinValues;
    private final KDTree<Node> tree;
    private final double[] lowk;
    private final double[] uppk;
    /**
     * Rebuilt from matchDesc on every search, not in the constructor.
     */
    private double[] thresholds;

    public KDSelectionExecutor(List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> matchDescs) {
        super(matchDescs);
        nJoinValues = matchDescs.size();
        // The tree dimension is the number of match descriptors. Every signature and bound array
        // has exactly that length.
        tree = new KDTree<>(nJoinValues);
        lowk = new double[nJoinValues];
        uppk = new double[nJoinValues];
    }

    /**
     * Element are positioned following a signature over its values. If signature already exists,
     * then we fetch instead of inserting.
     * @param joinValues
     * @return
     */
    @Override
    public List<Node> addJoinValues(List<String> joinValues) {
        // TODO : introduce case of long tuple ?
        double [] signatures = computeSignatures(joinValues);

        Node node = new Node();
        try {
            tree.insert(signatures, node);
        } catch (KeySizeException e) {
            // The fresh node is still returned here even though the insert did not store it.
            logger.error("Key size of KDTree is lower than number of join values", e);
        } catch (KeyDuplicateException e) {
            // /!\ if element exists because of signature, the underlying tree is not updated with join values.
            // Only memberships are added.
            try {
                // Records whose signature points are identical all receive this one stored node.
                node = tree.search(signatures);
            } catch (KeySizeException keySizeException) {
                logger.error(keySizeException);
            }
        }
        return Collections.singletonList(node);
    }


    @Override
    public List<Node> searchValidNodes(List<String> joinValues) {
        List<Node> nodes;
        double [] signatures = computeSignatures(joinValues);

        computeThresholds(matchDesc);

        // Compute low / up bound for query
        for(int i = 0; i < nJoinValues; i++) {
            FuzzyJoinRecipePayloadParams.FuzzyMatchDesc matchDesc = this.matchDesc.get(i);
            if(matchDesc.distanceType == FuzzyJoinRecipePayloadParams.DistanceType.GEO) {
                thresholds[i] = widenGeoThreshold(thresholds[i], joinValues.get(i));
            }
            // Example, signature 10 and threshold 0.2. With relativeTo 0 the interval is [8, 12].
            // Otherwise it is [10 / 1.2, 10 / 0.8], about [8.33, 12.5].
            if(matchDesc.isRelative()) {
                // We must as if threshold is positive relative.
                // Cannot accept relative threshold > 1 (normalised similarity measures!)
                lowk[i] = matchDesc.relativeTo == 0 ?
                        signatures[i] * (1 - thresholds[i]) :
                        signatures[i] / (1 + thresholds[i]);
                uppk[i] = matchDesc.relativeTo == 0 ?
                        signatures[i] * (1 + thresholds[i]) :
                        signatures[i] / (1 - thresholds[i]);
                if(lowk[i] > uppk[i]) {
                    double tmp = lowk[i];
                    lowk[i] = uppk[i];
                    uppk[i] = tmp;
                }
            }
            else {
                // Absolute threshold: signature 10 and threshold 2 give the interval [8, 12].
                lowk[i] = signatures[i] - thresholds[i];
                uppk[i] = signatures[i] + thresholds[i];
            }
        }

        nodes = new ArrayList<>();
        try {
            // WOOOF - API may allow signature overlap here
            nodes = tree.range(lowk, uppk);
        } catch (KeySizeException e) {
            // On this error the empty list above is returned, so the search yields no candidates.
            logger.info("Key size of KDTree is lower than number of join values", e);
        }
        return nodes;
    }

    /**
     * Widens a degree threshold on longitude for the highest latitude reachable from the query.
     */
    private double widenGeoThreshold(double thresholdDeg, String joinValue) {
        GeoPoint.Coords loc = joinValue == null ? null : GeoPoint.convert(joinValue);
        if(loc == null) {
            return thresholdDeg;
        }
        double maxLat = Math.abs(loc.latitude) + thresholdDeg;
        if(maxLat >= 90) {
            return 360;
        }
        return thresholdDeg / Math.cos(Math.toRadians(maxLat));
    }

    private void computeThresholds(List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> matchDescs) {
        thresholds = new double [nJoinValues];
        int i = 0;
        for(FuzzyJoinRecipePayloadParams.FuzzyMatchDesc matchDesc : matchDescs) {
            if(matchDesc.distanceType == FuzzyJoinRecipePayloadParams.DistanceType.GEO) {
                // Converts km along a great circle into degrees. 100 km / 6371 * 57.2958 is about
                // 0.90 degrees, the same unit as the longitude signature.
                thresholds[i] = (matchDesc.threshold / GeoMatcher.EARTH_RADIUS_KM) * (180 / Math.PI) ;
            } else {
                thresholds[i] = matchDesc.threshold;
            }
            i++;
        }
    }

    /**
     * Compute signatures for each join value.
     * A Node gathering points with the exact same signature will be used for fetching potential solutions.
     *
     * @param  joinValues list of join values
     * @return double [], one double per join value
     */
    private double[] computeSignatures(List<String> joinValues) {
        double [] signatures = new double[nJoinValues];

        for(int i = 0; i < nJoinValues; i++) {
            FuzzyJoinRecipePayloadParams.DistanceType distanceType = matchDesc.get(i).distanceType;
            // Important : special case for null values
            if(joinValues.get(i) == null) {
                // Null, unparseable numbers and unparseable geo values all map to coordinate 0, so
                // they sit together in the tree.
                signatures[i] = 0;
            }
            else if (distanceType == FuzzyJoinRecipePayloadParams.DistanceType.LEVENSHTEIN || distanceType == FuzzyJoinRecipePayloadParams.DistanceType.HAMMING) {
                signatures[i] = computeSignatureEdit(joinValues.get(i));
            }
            else if(distanceType == FuzzyJoinRecipePayloadParams.DistanceType.EUCLIDEAN) {
                signatures[i] = computeSignatureEuclidean(joinValues.get(i));
            }
            else if(distanceType == FuzzyJoinRecipePayloadParams.DistanceType.GEO) {
                signatures[i] = computeSignatureGeo(joinValues.get(i));
            }
            else {
                // This case should not occurs because, for other distances types,
                // we do not instantiate a KDTree.
                // All the following are not supported for this index
                // DATE 
                // JACCARD, COSINE
                // EXACT
                throw new IllegalStateException("Incorrect usage of KD Tree - can only be applied to certain distance functions");
            }
        }
        return signatures;
    }

    /**
     * Simple signature for edit distances: we use the length of the String.
     * @param joinValue
     * @return length of the string
     */
    private double computeSignatureEdit(String joinValue) {
        // Levenshtein and Hamming distances are never below the difference in lengths. Bounding
        // the length by the threshold therefore drops no pair within it.
        return (double) joinValue.length();
    }

    /**
     * For Euclidean, we parse the value.
     * If not a number, we have a zero signature.
     * @param joinValue
     * @return
     */
    private double computeSignatureEuclidean(String joinValue) {
        try {
            // Any string Double.parseDouble accepts becomes the coordinate as is.
            return Double.parseDouble(joinValue);
        }
        catch (NumberFormatException e) {
            // we do not signal the mistake, because we report it later on at comparison time.
            // if value in error is the query, we should not take it into account for the search delimiters:
            // we use 0.
            return 0.0d;
        }
    }

    /**
     * For Geo distance, we first try to parse the value.
     * Then, we use the longitude as a projection on the equator.
     * If the value cannot be parsed, we have a zero signature.
     * @param joinValue
     * @return
     */
    private double computeSignatureGeo(String joinValue) {
        GeoPoint.Coords loc = GeoPoint.convert(joinValue);
        // Only longitude becomes the coordinate, and the degree threshold is applied to it alone.
        // Latitude only widens that threshold at search time.
        return loc != null ? loc.longitude : 0; // longitude or latitude ?
    }


    private static final Logger logger = Logger.getLogger("dku.recipe.fuzzyjoin.builtin.selector.KDinstance");


}
