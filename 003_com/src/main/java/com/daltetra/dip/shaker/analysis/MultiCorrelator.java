/*
 * Computes pairwise association between the columns of a columnar lino cache, choosing the test
 * from each pair's storage: Pearson for two numeric columns, ANOVA for a numeric and a categorical
 * one, and chi-square with Cramér's V for two categorical ones. run reads the column headers,
 * builds a square matrix of empty Correlation cells and submits tasks to a four-thread pool, one
 * per pair below the diagonal, except that numeric pairs sharing a row are batched into one
 * Pearson task. Each task opens its own reader, streams the column blocks, and writes a type,
 * statistics and a grade into its own cells. Meanwhile run waits on the futures in order to report
 * progress.
 */
package com.daltetra.dip.shaker.analysis;

import com.daltetra.dip.classpathfix.DKUInts;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MultiCorrelator {
    public enum CorrelationType {
        NUM_NUM_PEARSON, NUM_CAT_ANOVA, CAT_CAT_CHI2
    }
    /**
     * One matrix cell. grade stays -1 when no task graded it: cells on or above the diagonal,
     * pairs a task gave up on, or a failed task. Only the fields of the chosen type are set; the
     * others stay null.
     */
    public static class Correlation {
        public int grade = -1;
        public CorrelationType type;
        public Double pearson;
        public Double chi2, cramerV;
        public Double anovaF, cohenF;
    }
    /**
     * A row of the matrix. run gives every row one cell per column, so
     * lines.get(x).correlations.get(y) addresses the pair.
     */
    public static class CorrelationLine {
        public List<Correlation> correlations = new ArrayList<Correlation>();
    }
    public static class MultiCorrelation {
        public List<String> variables = new ArrayList<>();
        public List<CorrelationLine> lines = new ArrayList<>();
    }

    /**
     * Running sums for one numeric pair. They count only records where both values are non-NaN.
     */
    static class PearsonTmpData {
        double sum1 = 0, sum2 = 0, sum1SQ = 0, sum2SQ=0, psum = 0;
        long count;
    }

    /**
     * Runs one correlation pass over a lino folder, using the lino name "cache", and prints the
     * result as pretty JSON.
     */
    public static void main(String[] args) throws Exception {
        MultiCorrelator mc = new MultiCorrelator();
        // The first argument names a lino cache folder of this machine, such as a chart's folder
        // under DIP_HOME/caches/shaker-full-pivot-lino/.
        File linoFolder = new File(args.length > 0 ? args[0] : "/Users/user/dda/caches/shaker-full-pivot-lino/draft_meuh/e0698c22e46dc73df96109b231aefa47/");
        System.out.println(JSON.pretty(mc.run(linoFolder, "cache")));
    }

    /**
     * Fills cell [x][y] for two dictionary-encoded columns, from a contingency table of their
     * integer codes; x and y index out.variables and out.lines.
     */
    public class Chi2Executor implements Runnable {
        File linoFile;
        String linoName;
        MultiCorrelation out;
        int x,y;

        public void run() {
            try (LinoReader reader = new LinoReader(linoFile, linoName)) {            
                int I1,J,N=0;
                // Codes are numbered in first-seen order, so the no-value marker's code (-1 when
                // the column has none) can be any code. It is not a counted category.
                List<String> xDict = reader.getColHeader(out.variables.get(x)).stringDict;
                List<String> yDict = reader.getColHeader(out.variables.get(y)).stringDict;
                I1 = xDict.size();
                J = yDict.size();
                int noValueI = xDict.indexOf("___dku_no_value___"), noValueJ = yDict.indexOf("___dku_no_value___");
                int countedI = noValueI < 0 ? I1 : I1 - 1, countedJ = noValueJ < 0 ? J : J - 1;

                // Caps the table at 100 cells, no-value codes included. For example, 10 by 10
                // codes proceed, while 11 by 10 returns early and leaves the cell with no type and
                // grade -1.
                if(I1*J > 100) {
                    logger.info("Abort correlation "+ reader.getColHeader(out.variables.get(x)).name + reader.getColHeader(out.variables.get(y)).name + ": too many DOF");
                    return;
                }

                int[] Oiplus = new int[I1];
                int[] Oplusj = new int[J];
                // Flattened I1 by J table: cell (i, j) is at I1*j + i, whose largest value,
                // I1*J-1, fits the array.
                int[] Oij = new int[I1*J];
                // first pass: just fill the data
                for(int block = 0; block < reader.nblocks(); block++) {            
                    ColumnBlock xblock = reader.readColumnBlock(out.variables.get(x), block);
                    ColumnBlock yblock = reader.readColumnBlock(out.variables.get(y), block);

                    // N counts every record, including those whose code is the no-value marker,
                    // even though those cells are skipped when T is summed.
                    N+=xblock.nbRecords();

                    for(int r=0;r<xblock.nbRecords();r++) {
                        int i = xblock.ints[r];
                        int j = yblock.ints[r];
                        Oiplus[i]++;
                        Oplusj[j]++;
                        Oij[I1*j + i]++;
                    }
                }

                double T=0.0;
                // then accumulate the Chi2 statistic from the counts of the first pass
                // ignore the no-value marker, since null are not significant for Chi2 tests
                for(int i=0;i<I1;i++) for(int j=0;j<J;j++) {
                    if(i == noValueI || j == noValueJ) continue;
                    double Eij=(double) Oiplus[i] * Oplusj[j] / N;
                    double tdiff = Math.pow(Oij[I1*j+i] - Eij, 2) / Eij;
                    // tdiff is computed before this check; when Eij is 0 it is NaN or infinite and
                    // is left out of T.
                    if(Eij>0) {
                        T+=tdiff;
                    }
                }

                Correlation cor = out.lines.get(x).correlations.get(y);
                cor.type = CorrelationType.CAT_CAT_CHI2;
                cor.chi2 = T;
                // V = sqrt(T / (N * (k-1))), with k the smaller counted category count. With k=1
                // the divisor is 0, which gives NaN when T is also 0; the next test maps that to
                // 0.
                cor.cramerV = Math.sqrt(T / (N * (Math.min(countedI, countedJ)-1)));
                if(Double.isNaN(cor.cramerV))
                    cor.cramerV = 0.0;

                // Thresholds depend on the smaller count of categories. Fewer categories need a
                // larger V for the same grade.
                int mostGroups = Math.min(countedI, countedJ);
                // Example: V=0.25 grades 2 when both columns have at least 4 counted categories,
                // but only 1 when one has 2. When the smaller count is below 2, no branch runs and
                // the grade stays -1.
                if (mostGroups >= 4)  {
                    // Df = (J-1)(I-1)
                    // 0.5 is a large effect size
                    if (cor.cramerV > 0.3) cor.grade = 3;
                    // 0.3 medium
                    else if (cor.cramerV > 0.18) cor.grade = 2;
                    // 0.1 small
                    else if (cor.cramerV > 0.05) cor.grade = 1;
                    else cor.grade = 0;
                } else if (mostGroups == 3) {
                    // Df = 2(J-1)
                    // 0.5 is a large effect size
                    if (cor.cramerV > 0.35) cor.grade = 3;
                    // 0.3 medium
                    else if (cor.cramerV > 0.2) cor.grade = 2;
                    // 0.1 small
                    else if (cor.cramerV > 0.07) cor.grade = 1;
                    else cor.grade = 0;
                } else if (mostGroups == 2) {
                    // Df = (J-1)
                    // 0.5 is a large effect size
                    if (cor.cramerV > 0.5) cor.grade = 3;
                    // 0.3 medium
                    else if (cor.cramerV > 0.3) cor.grade = 2;
                    // 0.1 small
                    else if (cor.cramerV > 0.1) cor.grade = 1;
                    else cor.grade = 0;
                }
            } catch (Exception e) {
                // The exception is only logged, so the future completes normally and the cell
                // keeps whatever was set before the failure.
                logger.error("Failed", e);
            }
        }
    }

    /**
     * Fills cell [x][y] for one categorical and one numeric column, with a one-way ANOVA over the
     * numeric values grouped by category code.
     */
    public class UnrankedANOVA implements Runnable {
        File linoFile;
        String linoName;
        MultiCorrelation out;
        int x,y;

        public void run() {
            try (LinoReader reader = new LinoReader(linoFile, linoName)) {            
                LinoMetaFile.ColumnHeader catVar, numVar;
                // Only x's type is tested: if x is not dictionary-encoded, y is taken as the
                // categorical side.
                if(reader.getColHeader(out.variables.get(x)).memType == ColumnBlock.MemoryType.STRING_DICT) {
                    catVar = reader.getColHeader(out.variables.get(x));
                    numVar = reader.getColHeader(out.variables.get(y));
                } else {
                    catVar = reader.getColHeader(out.variables.get(y));
                    numVar = reader.getColHeader(out.variables.get(x));
                }

                int I1 = catVar.stringDict.size();
                double average = 0,sampleAverages[] = new double[I1];
                int validSamples=0,sampleCounts[] = new int[I1];
                // N counts all records, while validSamples and sampleCounts skip NaN values. So pi
                // and dofResidual below use N, while the group means and cohenf2 use the valid
                // counts.
                int N = 0;

                for(int block = 0; block < reader.nblocks(); block++) {            
                    ColumnBlock catBlock = reader.readColumnBlock(catVar.name, block);
                    ColumnBlock numBlock = reader.readColumnBlock(numVar.name, block);

                    N+=catBlock.nbRecords();

                    for(int r=0;r<catBlock.nbRecords();r++) {
                        int i = catBlock.ints[r];
                        if(!Double.isNaN(numBlock.doubles[r])) {
                            sampleAverages[i] += numBlock.doubles[r];
                            sampleCounts[i]++;
                            average+=numBlock.doubles[r];
                            validSamples++;
                        }
                    }
                }

                for(int i=0;i<I1;i++) {
                    // A category with no valid value keeps a mean of 0, but its count of 0 removes
                    // it from SSB and from the Cohen's f numerator.
                    if(sampleCounts[i] > 0)
                        sampleAverages[i]/=sampleCounts[i];
                }
                if(validSamples > 0)
                    average/=validSamples;
                // compute SSB and cohen's f (numerator)
                double cohenFNumerator = 0;
                double ssb=0;
                for(int i=0;i<I1;i++) {
                    ssb +=  sampleCounts[i] * Math.pow(sampleAverages[i] - average, 2);
                    double pi = sampleCounts[i] / (double)N;
                    cohenFNumerator += pi * Math.pow(sampleAverages[i] - average, 2);
                }

                // compute SSW
                double ssw=0;
                // A second pass over the blocks is needed because the within-group squares use
                // group means that are known only after the first pass.
                for(int block = 0; block < reader.nblocks(); block++) {            
                    ColumnBlock catBlock = reader.readColumnBlock(catVar.name, block);
                    ColumnBlock numBlock = reader.readColumnBlock(numVar.name, block);
                    for(int r=0;r<catBlock.nbRecords();r++) {
                        int i = catBlock.ints[r];
                        if(!Double.isNaN(numBlock.doubles[r])) {
                            ssw += Math.pow(numBlock.doubles[r] - sampleAverages[i], 2);
                        }
                    }
                }

                // Every category is counted. For example, I1=5 and N=1000 give dofFactor=4 and
                // dofResidual=995.
                int dofFactor = I1 - 1;
                int dofResidual = N - I1;

                double s2Factor = ssb / dofFactor;
                // Continuing the example: ssb=40 and ssw=995 give s2Factor=10, s2Residual=1 and
                // F=10.
                double s2Residual = ssw / dofResidual;

                // compute Anova F
                double F = s2Factor / s2Residual;

                // compute cohen's f
                double eta2 = ssb / (ssb + ssw);
                // Logged only; the stored effect size is cohenf2.
                double cohenf = Math.sqrt(eta2 / (1 - eta2));

                // Cohen's f as sqrt(sum pi*(mean_i - mean)^2 / (ssw / validSamples)). This value is
                // the one stored and graded.
                double cohenf2 = Math.sqrt(cohenFNumerator / (ssw / validSamples));

                logger.infoV("ANOVA I=%d ssb=%.2f ssw=%.2f dofF=%d dofR=%d s2F=%.2f s2R=%.2f F=%f cN=%f eta2="+eta2+" cohen=%f compute2=%f", 
                        I1, ssb, ssw, dofFactor,dofResidual, s2Factor, s2Residual, F, cohenFNumerator, cohenf, cohenf2);

                Correlation cor = out.lines.get(x).correlations.get(y);
                cor.type = CorrelationType.NUM_CAT_ANOVA;

                // The type is already set, so such a cell has type NUM_CAT_ANOVA with null
                // statistics and grade -1.
                if (Double.isInfinite(F)||Double.isNaN(F)) {
                    // In rare cases (e.g. a group is a singular point), the
                    // F-stat can be infinite: leave the correlation ungraded
                    return;
                }

                cor.anovaF = F;
                cor.cohenF = cohenf2;

                // Example: a cohenF of 0.3 is above 0.25 but not above 0.4, so the grade is 2.
                if (cor.cohenF > 0.4) cor.grade = 3;
                else if (cor.cohenF > 0.25) cor.grade = 2;
                else if (cor.cohenF > 0.1) cor.grade = 1;
                else cor.grade = 0;
            } catch (Exception e) {
                logger.error("Failed", e);
            }
        }
    }

    /**
     * Fills cells [x][y] for every numeric y in ys, reading x's block once per block and each y's
     * block beside it.
     */
    public class MultiPearsonExecutor implements Runnable {
        File linoFile;
        String linoName;
        int x,ys[];
        MultiCorrelation out;

        public void run() {
            // Like every task, opens its own reader, so no reader is shared across pool threads.
            try (LinoReader reader = new LinoReader(linoFile, linoName)) {
                PearsonTmpData pearsonTMP[] = new PearsonTmpData[ys.length];
                for(int i=0;i<ys.length;i++) {
                    pearsonTMP[i] = new PearsonTmpData();
                }

                for(int block = 0; block < reader.nblocks(); block++) {            
                    ColumnBlock xblock = reader.readColumnBlock(out.variables.get(x), block);

                    for(int yIdx=0; yIdx<ys.length;yIdx++) {
                        int y = ys[yIdx];
                        PearsonTmpData tmp = pearsonTMP[yIdx];
                        ColumnBlock yblock = reader.readColumnBlock(out.variables.get(y), block);

                        for(int i=0;i<xblock.nbRecords();i++) {
                            double d1 = xblock.doubles[i];
                            double d2 = yblock.doubles[i];

                            // Pairwise deletion: a record missing either value counts in none of
                            // the sums, so each pair keeps its own count.
                            if(Double.isNaN(d1) || Double.isNaN(d2))
                                continue;

                            tmp.sum1 += d1;
                            tmp.sum2 += d2;
                            tmp.sum1SQ += Math.pow(d1,2);
                            tmp.sum2SQ += Math.pow(d2, 2);
                            tmp.psum += d1 * d2;
                            tmp.count += 1;
                        }
                    }
                }

                for(int yIdx=0; yIdx<ys.length;yIdx++) {
                    PearsonTmpData tmp = pearsonTMP[yIdx];
                    int y = ys[yIdx];
                    // Pearson r from raw sums: (Σxy − ΣxΣy/n) / sqrt((Σx² − (Σx)²/n)(Σy² −
                    // (Σy)²/n)). A constant column makes d 0 and rho 0. A count of 0 makes both n
                    // and d NaN, and the NaN check below turns rho into 0.
                    double n = tmp.psum - tmp.sum1 * tmp.sum2 / tmp.count;
                    double d = Math.sqrt(
                            (tmp.sum1SQ - tmp.sum1 * tmp.sum1 / tmp.count) *
                            (tmp.sum2SQ - tmp.sum2 * tmp.sum2 / tmp.count)
                            );

                    double rho;
                    if(d==0.) {
                        rho = 0;
                    } else {
                        rho = n  / d;
                    }

                    if(Double.isNaN(rho)) {
                        logger.error("NaN  : "+out.variables.get(x)+ " and "+out.variables.get(y));
                        rho=0.0;
                    }

                    Correlation cor = out.lines.get(x).correlations.get(y);
                    cor.type = CorrelationType.NUM_NUM_PEARSON;
                    cor.pearson = rho;

                    // Example: rho=-0.6 gives floor(2.4)=2, and |rho|=1 gives 4, so Pearson grades
                    // run from 0 to 4.
                    cor.grade = (int) Math.floor(Math.abs(rho)/0.25);
                }
            } catch (IOException e) {
                // Only IOException is caught here. Any other exception escapes run and comes back,
                // wrapped, from Future.get in the outer run.
                logger.error("failed", e);
            }
            // Logged both after success and after a caught IOException.
            logger.info("thread done");
        }
    }

    /**
     * Shared by all tasks of a run and shut down at its end, so each instance serves only one run
     * call; later submissions are rejected.
     */
    private ExecutorService es = Executors.newFixedThreadPool(4, new ThreadFactoryBuilder().setNameFormat("MultiCorrelator-%d").build());

    public MultiCorrelation run(File linoFile, String linoName) throws Exception {
        try(LinoReader reader = new LinoReader(linoFile, linoName)) {
            MultiCorrelation ret = new MultiCorrelation();

            // Every column gets a row holding one ungraded cell per column before any task starts,
            // so tasks only write fields of cells that already exist.
            List<LinoMetaFile.ColumnHeader> headers = reader.getColumns();
            for(LinoMetaFile.ColumnHeader header : headers) {
                ret.variables.add(header.name);
                CorrelationLine cl = new CorrelationLine();
                for(int i=0;i<headers.size();i++)
                    cl.correlations.add(new Correlation());
                ret.lines.add(cl);
            }

            int totalNbCorr=0;
            List<Integer> futureSizes = new ArrayList<>();
            List<Future<?>> futures = new ArrayList<>();
            // Only pairs with y < x are scheduled, filling the lower triangle once per unordered
            // pair. A column whose memory type is neither DOUBLE nor STRING_DICT starts no task as
            // x.
            for(int x=0;x<ret.variables.size();x++) {
                System.out.println(headers.get(x).memType);
                if(headers.get(x).memType == ColumnBlock.MemoryType.DOUBLE) {
                    List<Integer> ys = new ArrayList<>();
                    for(int y=0;y<x;y++) {
                        if(headers.get(y).memType == ColumnBlock.MemoryType.DOUBLE) {
                            ys.add(y);
                        } else {
                            UnrankedANOVA ure = new UnrankedANOVA();
                            ure.linoFile = linoFile;
                            ure.linoName = linoName;
                            ure.out = ret;
                            ure.x = x;
                            ure.y = y;

                            futures.add(es.submit(ure));
                            futureSizes.add(1);
                            totalNbCorr ++;
                        }
                    }
                    if(ys.size()>0) {
                        MultiPearsonExecutor me = new MultiPearsonExecutor();
                        me.linoFile=linoFile;
                        me.linoName=linoName;
                        me.out=ret;
                        me.x=x;
                        me.ys=DKUInts.toArray(ys);
                        futures.add(es.submit(me));
                        // futureSizes records how many cells each future fills, so progress counts
                        // correlations rather than tasks.
                        futureSizes.add(ys.size());
                        totalNbCorr+=ys.size();
                    }
                } else if(headers.get(x).memType == ColumnBlock.MemoryType.STRING_DICT) {
                    for(int y=0;y<x;y++) {
                        if(headers.get(y).memType== ColumnBlock.MemoryType.STRING_DICT) {
                            Chi2Executor c2e = new Chi2Executor();
                            c2e.linoFile = linoFile;
                            c2e.linoName = linoName;
                            c2e.out = ret;
                            c2e.x = x;
                            c2e.y = y;

                            futures.add(es.submit(c2e));
                            futureSizes.add(1);
                            totalNbCorr ++;

                        } else {
                            UnrankedANOVA ure = new UnrankedANOVA();
                            ure.linoFile = linoFile;
                            ure.linoName = linoName;
                            ure.out = ret;
                            ure.x = x;
                            ure.y = y;

                            futures.add(es.submit(ure));
                            futureSizes.add(1);
                            totalNbCorr ++;
                        }
                    }
                }
            }
            logger.info("Starting "+totalNbCorr+" correlations");
            long before = System.currentTimeMillis();
                    
            try (FutureProgress.AutocloseableFutureProgressState computingState = FutureProgress.pushAutoCloseableState("Computing correlations", totalNbCorr, FutureProgressState.StateUnit.RECORDS)) {

                int i=0;
                int done=0;
                // Futures are awaited in submission order. get rethrows, wrapped in
                // ExecutionException, any exception a task let escape, which ends the wait and
                // leaves through the finally.
                for(Future<?> f : futures) {
                    f.get();
                    done+=futureSizes.get(i);
                    i++;
                    FutureProgress.updateState(done);
                }
            }

            // Every future has completed by now, so the wait returns at once and the pool accepts
            // no further work.
            es.shutdown();
            es.awaitTermination(1000l, TimeUnit.HOURS);
            logger.info("Done "+totalNbCorr+" correlations in "+(System.currentTimeMillis() - before)+"ms");
            return ret;
        } finally {
            // Also reached on failure, where it interrupts tasks still running and drops the
            // queued ones.
            es.shutdownNow();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.correlate");
}
