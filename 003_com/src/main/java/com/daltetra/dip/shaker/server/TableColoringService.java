/*
 * Computes coloring data for an in-memory table and maps individual cell values to color bins. For
 * numeric columns it stores a histogram analysis; for other columns it stores a frequency facet.
 * It also sets a palette name and progress-bar chunks that summarise how values spread over the
 * bins. Rule-based schemes instead count, for each row, the first filter rule it matches.
 * getColorBin reads the analysis or facet stored on the column, so the prepare methods must run on
 * that column first. Hash-based coloring uses a hash function seeded from the clock, so the colors
 * differ between instances and after randomizeColors.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalysis;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalyzer;
import com.daltetra.dip.shaker.facet.AlphanumFacetBuilderNoHapax;
import com.daltetra.dip.shaker.facet.AlphanumFacetWithMap;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.types.Gender;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class TableColoringService {

	public TableColoringService() {
        randomizeColors();
	}

	/**
	 * The seed is the current time in milliseconds, cast to int. Calling this again changes which
	 * bin every value gets in HASH mode.
	 */
	public void randomizeColors() {
        hashfunc = Hashing.murmur3_128((int)System.currentTimeMillis());
	}

    /**
     * Special results of getColorBin are zero or negative, so real colored bins always start at 1.
     */
    public static final int BIN_UNCOLORED = 0;
    public static final int BIN_EMPTY = -1;
	public static final int BIN_HAPAX = -2;
	public static final int BIN_INVALID = -3;

    /**
     * This value is both the facet size for non-numeric columns and the default number of colored
     * bins for hash coloring.
     */
    public static final int ALPHANUM_MAX_COLORED_BINS = 11;


    /**
     * Returns early when there is no column or no selected type. Otherwise it builds the scale
     * with prepareColorScaleScheme and derives one progress-bar chunk per histogram bin or per
     * facet value. It always replaces column.progressBarChunks, with an empty list when neither an
     * analysis nor a facet was produced.
     */
    public void prepareColorScaleSchemeAndSetProgressBar(SerializedShakerScript.TableColoring coloring, MemTable table, MemColumn column, int maxColoredBins, ColoringDefinition.ColorScaleDef colorScaleDef) {
        if (column == null) {
            return;
        }
        if (column.selectedType == null) {
            return;
        }

        prepareColorScaleScheme(table, column, colorScaleDef);

        // set progress bar
        List<SerializedMemTableV2.Header.ProgressBarChunk> progressBarChunks = new ArrayList<>();
        if (column.analysisForColoring != null) {

            NumericalVariableAnalysis analysis = column.analysisForColoring;

            // The denominator counts bin contents plus missing, bad and outlier values. Example:
            // bins [3,5], bottom outliers 1, top outliers 2, missing 1 gives a total of 12, so the
            // ratios are 4/12 and 7/12. The ratios only add up to 1 when there are no missing or
            // bad values.
            long total = 0;
            for (int i = 0; i < analysis.histogramLowerBounds.length; i++) {
                total += analysis.histogram[i];
            }
            total += analysis.missing + analysis.bad;
            total += analysis.bottomOutliers + analysis.topOutliers;
            int indexMax = analysis.histogramLowerBounds.length - 1;

            for (int i = 0; i < analysis.histogramLowerBounds.length; i++) {
                double lower = analysis.histogramLowerBounds[i];
                double upper = analysis.histogramUpperBounds[i];
                double ratio = 0;
                // A zero total leaves every ratio at 0 and avoids dividing by zero.
                if (total > 0) {
                    int value = analysis.histogram[i];
                    if (i == 0) {
                        value += analysis.bottomOutliers; // merge first bin with bottom outliers
                    }
                    // With a single bin, both the bottom and the top outliers are added to that
                    // one bin.
                    if (i == indexMax) {
                        value += analysis.topOutliers; // merge last bin with top outliers
                    }
                    ratio = value / (double)total;
                }
                progressBarChunks.add(new SerializedMemTableV2.Header.ProgressBarChunk("CN-" + (i + 1), lower, upper, ratio));
            }

        } else if (column.facetForColoring != null) {

            AlphanumFacetWithMap facet = column.facetForColoring;
            for (int i = 0; i < facet.counts.length; i++) {
                String val = facet.values[i];
                // The chunk's class is the palette plus the integer bin. Facet columns only ever
                // get whole bin numbers from getColorBin, so the cast loses nothing there.
                int bin = (int)getColorBin(coloring.valueColoringMode, column, val, maxColoredBins);
                progressBarChunks.add(new SerializedMemTableV2.Header.ProgressBarChunk(column.colorPalette + "-" + bin, val, facet.percentages[i]));
            }

        }

        column.progressBarChunks = progressBarChunks;

    }

	public void prepareColorScaleScheme(MemTable table, MemColumn column, ColoringDefinition.ColorScaleDef colorScaleDef) {
        if (column == null) {
            return;
        }
        if (column.selectedType == null) {
            return;
        }

		// Numeric columns use one fewer histogram bin than the number of colors. Example: a scale
		// sample of 6 colors gives 5 bins, and the default of 5 gives 4.
		if (column.selectedType.type.isDouble()) {
            int nbBins;

            if (colorScaleDef != null && colorScaleDef.sample != null && colorScaleDef.sample.size() > 0) {
                nbBins = colorScaleDef.sample.size();
            } else {
                nbBins = 5;
            }

            // analysis gives number of bins ( - 1 for color)
            nbBins--;

            NumericalVariableAnalyzer analyzer = new NumericalVariableAnalyzer(nbBins);
            analyzer.niceBounds = false;
			analyzer.analyse(table, column.getName(), null);

            // A scale definition overrides the analysed range only when its min is below its max,
            // or equal to it within 1e-6. In other cases the range found by the analyser is kept.
            // The override is placed between analyse and compute, so compute works with the given
            // bounds.
            if (colorScaleDef != null && (colorScaleDef.min < colorScaleDef.max || Math.abs(colorScaleDef.max - colorScaleDef.min) < 1e-6)) {
                NumericalVariableAnalysis out = analyzer.getOut();
                if (out != null) {
                    out.max = colorScaleDef.max;
                    out.min = colorScaleDef.min;

                    // fix glitch for all same value
                    if (Math.abs(out.max - out.min) < 1e-6) {
                        // Example: min = max = 10 becomes the range [9, 10], which keeps the width
                        // above zero.
                        out.min -= 1;
                    }
                }
            }

            analyzer.compute();
            column.analysisForColoring = analyzer.getOut();

		} else {
			column.facetForColoring = new AlphanumFacetBuilderNoHapax().build(table, column, ALPHANUM_MAX_COLORED_BINS);
		}
        // The palette is chosen last because getColorPalette looks at the analysis set just above.
        column.colorPalette = getColorPalette(column);
	}

    /**
     * Evaluates the rules on every row and counts the index of the first rule each row matches.
     * Each rule with matches becomes one chunk whose ratio is count / row count. Example: 10 rows,
     * rule 0 matching 3 rows and rule 1 matching 5 rows gives chunks "0" = 0.3 and "1" = 0.5. Rows
     * that match nothing add no chunk. Chunk order follows HashMap iteration, not rule order.
     */
    private void setRulesSchemeProgressBarFromFilterDescs(MemTable table, String columnName, List<FilterDesc> filterDescs) {
        MemColumn col = table.getColumn(columnName);
        // An unknown column leaves everything untouched. An empty table yields no chunks, so there
        // is never a division by zero.
        if (col == null) {
            return;
        }

        Map<Integer, Integer> matchedRuleIndexToCounts = new HashMap<>();

        List<Expression> expressions = TableColoringService.buildExpressions(filterDescs, table);

        for (int rowIndex = 0; rowIndex < table.rows.size(); rowIndex++) {
            MemRow row = table.rows.get(rowIndex);
            int matchedRuleIndex = TableColoringService.findFirstMatchingRule(expressions, row);
            if (matchedRuleIndex == -1) continue;
            matchedRuleIndexToCounts.merge(matchedRuleIndex, 1, Integer::sum);
        }

        col.progressBarChunks = matchedRuleIndexToCounts.entrySet().stream()
                .map(kv -> new SerializedMemTableV2.Header.ProgressBarChunk(kv.getKey().toString(), (double) kv.getValue() / table.rows.size()))
                .collect(Collectors.toList());
    }

    private void setRulesSchemeProgressBarFromColumnsRules(MemTable table, String columnName, List<ColoringDefinition.ColumnRules> columnsRules) {
        // Only the first rules entry for this column is used. When no entry names the column, no
        // progress bar is set.
        columnsRules.stream()
            .filter(r -> r.column.equals(columnName))
            .findFirst()
            .ifPresent(rules -> setRulesSchemeProgressBarFromFilterDescs(table, columnName, rules.rulesDesc));
    }

    private void setRulesSchemeProgressBarFromRulesGroup(MemTable table, String columnName, ColoringDefinition.RulesGroup rulesGroup) {
        List<FilterDesc> filterDescs = rulesGroup.getBasedOnColumnFilterDescs(columnName);  // Note: we pass columnName as the "origin" column
        setRulesSchemeProgressBarFromFilterDescs(table, columnName, filterDescs);
    }

    /**
     * Dispatches on the coloring scheme. Value schemes prepare a scale with 11 bins and no scale
     * definition; a null column from getColumn is ignored by the early return. Rule schemes only
     * compute rule progress bars. Single-column schemes act only when the column exists and is not
     * deleted.
     */
    public void prepareColoring(SerializedShakerScript.TableColoring coloring, MemTable table) {
		switch(coloring.scheme) {
		case INDIVIDUAL_COLUMNS_VALUES:
			for (String column : coloring.individualColumns) {
                prepareColorScaleSchemeAndSetProgressBar(coloring, table, table.getColumn(column), ALPHANUM_MAX_COLORED_BINS, null);
            }
			break;

		case ALL_COLUMNS_VALUES:
			for (MemColumn col : table.columnsList) {
				prepareColorScaleSchemeAndSetProgressBar(coloring, table, col, ALPHANUM_MAX_COLORED_BINS, null);
			}
			break;

		case SINGLE_COLUMN_VALUES:
			if (table.hasNonDeletedColumn(coloring.singleColumn)) {
                prepareColorScaleSchemeAndSetProgressBar(coloring, table, table.getColumn(coloring.singleColumn), ALPHANUM_MAX_COLORED_BINS, null);
            }
			break;

        case INDIVIDUAL_COLUMNS_RULES:
            for (ColoringDefinition.ColumnRules columnRules: coloring.individualColumnsRules) {
                setRulesSchemeProgressBarFromFilterDescs(table, columnRules.column, columnRules.rulesDesc);
            }
            break;

        case SINGLE_COLUMN_RULES:
            if (table.hasNonDeletedColumn(coloring.singleColumn)) {
                setRulesSchemeProgressBarFromColumnsRules(table, coloring.singleColumn, coloring.individualColumnsRules);
            }
            break;

        case COLORING_GROUPS:
            for (MemColumn col : table.columnsList) {  // Note: col is possibly deleted
                ColoringDefinition.ColoringGroup coloringGroup = ColoringDefinition.findAppliedColoringGroup(coloring.coloringGroups, col.getName());
                if (coloringGroup == null) continue;
                // A column that is itself targeted by its group gets a full scale with a progress
                // bar, or a rules progress bar, but only for the two listed scopes. A column
                // colored from another column gets no progress bar of its own. Instead, the base
                // column's scale is prepared.
                if (coloringGroup.isBasedOnTargetedColumn(col.getName())) {
                    if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.COLOR_SCALE) {
                        // With a scale definition that has a sample, the number of colored bins is its sample size.
                        int maxColoredBins = (coloringGroup.colorScaleDef != null && coloringGroup.colorScaleDef.sample != null) ? coloringGroup.colorScaleDef.sample.size() : ALPHANUM_MAX_COLORED_BINS;
                        prepareColorScaleSchemeAndSetProgressBar(coloring, table, col, maxColoredBins, coloringGroup.colorScaleDef);

                    } else if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.RULES) {
                        if ((coloringGroup.scope == ColoringDefinition.ColoringGroupScope.COLUMNS) || (coloringGroup.scope == ColoringDefinition.ColoringGroupScope.ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN)) {
                            setRulesSchemeProgressBarFromRulesGroup(table, col.getName(), coloringGroup.rulesGroup);
                        }
                    }
                } else if (coloringGroup.isBasedOnAnotherColumn(col.getName())) {
                    if (coloringGroup.scheme == ColoringDefinition.ColoringGroupScheme.COLOR_SCALE) {
                        if (table.hasNonDeletedColumn(coloringGroup.basedOnColumnName)) {
                            // we need to prepare coloring for this other column
                            MemColumn basedOnColumn = table.getColumn(coloringGroup.basedOnColumnName);
                            // Several columns can point at the same base column. This check
                            // computes its scale only once.
                            if (basedOnColumn.analysisForColoring == null && basedOnColumn.facetForColoring == null) {
                                prepareColorScaleScheme(table, basedOnColumn, coloringGroup.colorScaleDef);
                            }
                        }
                    }
                }
            }
            break;
		}
	}

	private HashFunction hashfunc;
	private Gender genderMeaning = new Gender();
	private com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();

	/**
	 * Returns BIN_EMPTY for null, empty or whitespace values before looking at the column. Numeric
	 * columns get a 1-based bin plus a fraction for the position inside it. Boolean and Gender
	 * columns get 1 or 2. Other columns get a frequent-value bin, BIN_UNCOLORED for infrequent
	 * values, or BIN_HAPAX for values absent from the facet. A column with neither an analysis nor
	 * a facet yields BIN_INVALID.
	 */
	public float getColorBin(ColoringDefinition.ValueColoringMode valueColoringMode, MemColumn column, String val, int maxColoredBins) {

        if (StringUtils.isBlank(val)) {
            return BIN_EMPTY;
        }

        if (column.analysisForColoring != null) {

			double dval = column.selectedType.type.doubleValue(val);

			if (Double.isNaN(dval)) {
				return BIN_INVALID;
			}

			int bin = getHistogramColorBin(column.analysisForColoring, dval);
			// getHistogramColorBin returns 0 only when the histogram has no bins.
			if (bin == 0) {
				return BIN_UNCOLORED;
			}

			// infinite number of bin values in [bin, bin+1[
			double[] histogram = column.analysisForColoring.chistogram[bin - 1];

			// The three entries of a bin's row are read as its min, its max and a count. A count
			// of 0 returns the whole bin number.
			double nbValues = histogram[2];
			if (nbValues == 0) {
				return bin;
			}
			double min = histogram[0];
			double max = histogram[1];
			
			double coefficient = (max - min) / nbValues;
			// linear search for the position of the value inside the bin
			double numerator = 0;
			// Finds the smallest step k with dval <= min + k * (max - min) / n, capped at n, and
			// returns bin + k / n. Example: bin 2, min 10, max 20, n = 4 gives a step of 2.5. A
			// dval of 14 stops at k = 2 and returns 2.5. The loop can run up to n times.
			while (!(numerator >= nbValues || dval <= min + numerator * coefficient)) {
				numerator += 1;
			}
			
			return bin + (float)(numerator / nbValues);
		}
		
		else if (column.facetForColoring != null) {
			
			// Boolean and Gender have fixed bins: true is 2 and false is 1, female is 1 and other
			// valid genders are 2. Unparseable values are invalid.
			if (column.selectedType.type.getMeaningId().equals("Boolean")) {
				Boolean b = booleanMeaning.parseNoFail(val);
				if (b == null) {
					return BIN_INVALID;
				} else if (b) {
					return 2;
				} else {
					return 1;
				}
			} else if (column.selectedType.type.getMeaningId().equals("Gender")) {
				Gender.ValidGender vg = genderMeaning.parseNoFail(val);
				if (vg == null) {
					return BIN_INVALID;
				} else if (vg.isFemale) {
					return 1;
				} else {
					return 2;
				}
			} else {
				
				if (column.facetForColoring.frequent.contains(val)) {
					if (valueColoringMode == ColoringDefinition.ValueColoringMode.HASH && maxColoredBins > 0) {
						// In HASH mode, the bin is the hash modulo maxColoredBins, shifted to
						// start at 1. Otherwise it follows the value's position in the facet,
						// shifted by 1.
						return 1 + Math.abs(hashfunc.hashString(val, StandardCharsets.UTF_8).asInt()) % maxColoredBins;
					} else {
						return column.facetForColoring.frequentIndex.get(val) + 1; // 0 is for BIN_UNCOLORED
					}
				} else if (column.facetForColoring.infrequent.contains(val)) {
					return BIN_UNCOLORED;
				} else {
					return BIN_HAPAX;
				}
			}
		}

		return BIN_INVALID;
	}

	/**
	 * Returns the 1-based index of the first bin whose upper bound is at least the value, with
	 * 1e-6 tolerance. Values above every upper bound land in the last bin. Example: upper bounds
	 * [10, 20, 30] give bin 2 for 20.0000005 and bin 3 for 35.
	 */
	private int getHistogramColorBin(NumericalVariableAnalysis analysisForColoring, double value) {
		for (int i = 0; i < analysisForColoring.histogramLowerBounds.length; i++) {
			if (value < analysisForColoring.histogramUpperBounds[i] || Math.abs(value - analysisForColoring.histogramUpperBounds[i]) < 1e-6) {
				return i + 1;
			}
		}
		return analysisForColoring.histogramLowerBounds.length;
	}

	/**
	 * The meaning is checked before the analysis, so Boolean and Gender columns keep their own
	 * palette. Numeric columns get "CN", which matches the "CN-" prefix used for histogram chunks.
	 */
	public String getColorPalette(MemColumn column) {

		if (column.selectedType.type.getMeaningId().equals("Boolean")) {
			return "CB";
		} else if (column.selectedType.type.getMeaningId().equals("Gender")) {
			return "CG";
		} else if (column.analysisForColoring == null) {
			return "CA1"; // alpha 1 bin
		} else {
			return "CN";
		}
	}



    // Returns the list of expressions (null if expression has invalid syntax)
    public static List<Expression> buildExpressions(List<FilterDesc> filterDescs, MemTable table) {
        // Returns one entry per filter, in the same order. Failed translations become null so that
        // positions still line up with rule indices.
        return filterDescs.stream().map(filter -> {
            try {
                String grel = FilterDescUtils.translateAstToGrel(filter);
                Expression expr = new Expression(grel);
                expr.setColumnFactory(table);
                return expr;
            } catch (Exception e) {
                logger.warn("Unable to parse rule");
                return null;
            }
        }).collect(Collectors.toList());
    }

    // Find (or -1) the first matching rule (index)
    public static int findFirstMatchingRule(List<Expression> expressions, MemRow row) {
        // Null expressions are skipped. An evaluation error is logged and treated as no match.
        // Only a Boolean TRUE result counts as a match.
        for (int exprIndex = 0; exprIndex < expressions.size(); exprIndex++) {
            Expression expr = expressions.get(exprIndex);
            if (expr == null) continue;

            try {
                Object res = expr.evaluate(row);
                if ((res instanceof Boolean) && Boolean.TRUE.equals(res)) {
                    return exprIndex;
                }
            } catch (Exception e) {
                logger.warn("Unable to apply rule");
            }
        }
        return -1;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.coloring");
}
