/*
 * Lists the names of features whose encoded form would be sparse, judged only from each feature's
 * preprocessing settings. Each public method passes the per-feature settings of a
 * PreprocessingParams to a private helper. The helper skips rejected features and checks text and
 * category features by handling method and bin count. Other feature types never appear in either
 * list.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.CategoryHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureType;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams.TextHandlingMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FeatureUtils {

    /**
     * Returns names of non-rejected features hashed into more than 10000 buckets. The list follows
     * the iteration order of the per-feature values.
     */
    public static List<String> getVerySparseFeatures(PreprocessingParams pp) {
        return getVerySparseFeatures(pp.per_feature.values());
    }
    
    /**
     * Returns names of features hashed into 201 to 9999 buckets, plus count or TF-IDF text
     * features whose maxWords is 0.
     */
    public static List<String> getQuiteSparseFeatures(PreprocessingParams pp) {
        return getQuiteSparseFeatures(pp.per_feature.values());
    }
    
    private static List<String> getVerySparseFeatures(Collection<FeaturePreprocessingParams> fp){
        List<String> ret = new ArrayList<String>();
        for(FeaturePreprocessingParams f: fp) {
            if(f.role == Role.REJECT) {
                continue;
            }
            
            if(f.type == FeatureType.TEXT) {
                // The cast holds only if every TEXT-typed entry is a
                // TextFeaturePreprocessingParams; otherwise it throws ClassCastException.
                TextFeaturePreprocessingParams tf = (TextFeaturePreprocessingParams) f;

                // The check is strictly greater, so a hashSize of exactly 10000 lands in neither
                // this list nor the quite-sparse one.
                if(tf.text_handling == TextHandlingMethod.TOKENIZE_HASHING 
                        && tf.hashSize > 10000) {
                    ret.add(f.name);
                }
              
            } else if(f.type == FeatureType.CATEGORY) {
                CatFeaturePreprocessingParams cf = (CatFeaturePreprocessingParams) f;

                if(cf.category_handling == CategoryHandlingMethod.HASHING 
                        && cf.nb_bins_hashing > 10000) {
                    ret.add(f.name);
                }                
            }
        }
        return ret;
    }
    
    private static List<String> getQuiteSparseFeatures(Collection<FeaturePreprocessingParams> fp){
        List<String> ret = new ArrayList<String>();
        for(FeaturePreprocessingParams f: fp) {
            if(f.role == Role.REJECT) {
                continue;
            }
            
            if(f.type == FeatureType.TEXT) {
                TextFeaturePreprocessingParams tf = (TextFeaturePreprocessingParams) f;
 
                // Only a maxWords of exactly 0 selects these tokenizations; any other value leaves
                // the feature out.
                if((tf.text_handling == TextHandlingMethod.TOKENIZE_COUNTS 
                        || tf.text_handling == TextHandlingMethod.TOKENIZE_TFIDF)
                        && tf.maxWords == 0) {
                    ret.add(f.name);
                }    
                
                // Both bounds are exclusive: a hashSize of 5000 qualifies, but 200 does not. A
                // feature has one handling method, so it cannot pass both this check and the one
                // above, and its name is added at most once.
                if(tf.text_handling == TextHandlingMethod.TOKENIZE_HASHING 
                        && tf.hashSize > 200 && tf.hashSize < 10000) {
                    ret.add(f.name);
                }    
             
            } else if(f.type == FeatureType.CATEGORY) {
                CatFeaturePreprocessingParams cf = (CatFeaturePreprocessingParams) f;       

                // The same exclusive 200 to 10000 window applies to hashed category bins.
                if(cf.category_handling == CategoryHandlingMethod.HASHING
                        && cf.nb_bins_hashing > 200 && cf.nb_bins_hashing < 10000) {
                    ret.add(f.name);
                }          
            }   
        }
        return ret;
    }
  
}
