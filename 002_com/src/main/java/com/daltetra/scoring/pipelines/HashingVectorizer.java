/*
 * Turns text columns of a raw observation into hashed token-count features written back into that
 * observation. For each column, the tokenizer at the same position counts tokens, and each token
 * is hashed into a bucket below that column's feature count. Counts landing in one bucket are
 * summed, and each bucket becomes an entry named from the column and bucket index.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.HashMap;
import java.util.Map;

public class HashingVectorizer implements Processor {

    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final Hasher hasher;
    /**
     * Indexed in parallel with columns, as is numFeatures, so both arrays need at least as many
     * entries as columns.
     */
    private final Tokenizer[] tokenizer;
    private final int[] numFeatures;

    public HashingVectorizer(String[] columns, Method method, Tokenizer[] tokenizer, int[] numFeatures) {
        this.columns = columns;
        this.tokenizer = tokenizer;
        this.numFeatures = numFeatures;
        this.hasher = method.hasher;
    }

    private static String name(String col, int hash) {
        return "hvect:"+col+":"+hash;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            String col = columns[i];
            Object s = data.get(col);
            if (s == null || !(s instanceof String)) {
                data.setError("Found non-text or missing data in " + col);
                // Columns handled before the failing one have already written their features,
                // since the return only skips the remaining columns.
                return;
            }
            Map<String, Double> counts = this.tokenizer[i].tokenCounts((String) s);
            Map<Integer, Double> hashed = new HashMap<>();
            for (Map.Entry<String, Double> e : counts.entrySet()) {
                int hash = this.hasher.hash(e.getKey(), this.numFeatures[i]);
                // Distinct tokens that collide in one bucket add their counts, so counts 2 and 1
                // give 3.
                hashed.merge(hash, e.getValue(), Double::sum);
            }
            for (Map.Entry<Integer, Double> h : hashed.entrySet()) {
                data.put(HashingVectorizer.name(col, h.getKey()), h.getValue());
            }
        }
    }

    /*
     * Hasher to map key to index among distinct possible values
     */
    interface Hasher {
        int hash(String token, int numFeatures);
    }

    /*
     * All known hashers
     */
    public enum Method{
        MLLIB(new Hasher() {
            @Override
            public int hash(String s, int numFeatures) {
                int raw = s.hashCode() % numFeatures;
                // Java's remainder keeps the sign of hashCode, so a negative result is shifted up:
                // hashCode -7 with 5 features gives -2, then 3. A feature count of zero makes the
                // remainder throw ArithmeticException.
                return raw < 0 ? raw + numFeatures : raw;
            }
        });
        final Hasher hasher;

        Method(Hasher hasher) {
            this.hasher = hasher;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("HashingVectorizer(");
        for (int i = 0; i < this.columns.length; i++) {
            s.append(this.columns[i]);
            if (i != this.columns.length - 1) s.append(" ; ");
        }
        return s.append(")").toString();
    }

}
