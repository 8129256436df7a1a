/*
 * Picks and builds the binner that matches an axis definition from the data already read for that
 * axis, and also estimates how many bins that data will give. The axis type and numerical binning
 * mode decide both the cast applied to the data object and the binner class. getStorageType states
 * which element class the data is expected to hold for each definition, and that matches those
 * casts. The column stats and the total-bin flag given to the constructor are passed on to every
 * binner built here.
 */
package com.daltetra.dip.pivot.backend.sql.binners;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.utils.NullableDoubleArrayList;
import com.daltetra.dip.pivot.backend.sql.utils.NullableLongArrayList;

import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class BinnerBuilder {

	private final BasicStatsBuilder.BasicStats stats;
	private final boolean generateTotalBin;

	public BinnerBuilder(BasicStatsBuilder.BasicStats stats, boolean generateTotalBin) {
		this.stats = stats;
		this.generateTotalBin = generateTotalBin;
	}

	/**
	 * Only axes whose values are bin ids (numerical FIXED_NB or FIXED_SIZE, or dates) are accepted
	 * for 2D data, and they are built exactly as in buildFromAxis; every other case throws.
	 */
	public AxisBinner buildFromData(AxisDef def, Object data) {
		if (def.type == AxisDef.Type.NUMERICAL) {
			if (def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB || def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_SIZE) {
				return buildFromAxis(def, data);
			}
		} else if (def.type == AxisDef.Type.DATE) {
			return buildFromAxis(def, data);
		}
		throw new UnsupportedOperation("Failed to construct the appropriate binner from 2D data");
	}

	/**
	 * data is cast unchecked to the type that getStorageType implies, so a mismatched object fails
	 * with ClassCastException.
	 */
	public AxisBinner buildFromAxis(AxisDef def, Object data) {
		AxisBinner binner = null;
		switch (def.type) {
		case ALPHANUM:
			binner = buildAlphanumBinner(def, (ArrayList<String>) data);
			break;
		case NUMERICAL:
			binner = buildNumericalBinner(def, data);
			break;
		case DATE:
			binner = buildDateBinner(def, (TLongArrayList) data);
			break;
		default:
			throw new UnsupportedOperationException("Failed to construct the appropriate binner from the materialized axis");
		}
		return binner;
	}

	/**
	 * Null data counts as no bins.
	 */
	public int getNbBins(AxisDef def, Object data) {
		if (data == null) {
			return 0;
		}
		switch (def.type) {
		case ALPHANUM:
			// Nulls are left out of the count because the binners skip them.
			Long sCount = ((ArrayList<String>) data).stream().filter(s -> s != null).collect(Collectors.counting());
			// Two slots are added on top of the values, covering the others and total bins the
			// alphanumeric and unbinned numerical binners can append.
			return 2 + (sCount == null ? 0 : sCount.intValue());
		case NUMERICAL:
			if (def.numParams.mode == NumericalAxisParams.BinningMode.NONE) {
				return 2 + ((NullableDoubleArrayList) data).countNonNull();
			} else if (def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_SIZE) {
				NullableLongArrayList values = (NullableLongArrayList) data;
				// This is the number of integer ids in the inclusive range: min 2 and max 5 give
				// 4.
				return 1 + (int) (values.max() - values.min());
			} else if (def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB) {
				// nbBins plus one.
				return 1 + def.numParams.nbBins;
			} else if (def.numParams.mode == NumericalAxisParams.BinningMode.CUSTOM) {
				// n custom boundaries split the axis into n + 1 intervals.
				return def.numParams.customBinValues.size() + 1;
			} else {
				throw new UnsupportedOperationException("Invalid numerical binning mode: " + def.numParams.mode);
			}
		case DATE:
			// Dates count the bin ids between the first and last value's bins, as
			// DateBinner.getNbBins does.
			return DateBinner.getNbBins(def.dateParams.mode, (TLongArrayList) data);
		default:
			throw new UnsupportedOperationException("Failed to construct the appropriate binner from the materialized axis");
		}
	}

	private AlphanumAxisBinner buildAlphanumBinner(AxisDef def, ArrayList<String> data) {
		return new AlphanumAxisBinner(data, def.sortPrune.generateOthersCategory, generateTotalBin);
	}

	private AxisBinner buildNumericalBinner(AxisDef def, Object data) {
		if (def.numParams.mode == NumericalAxisParams.BinningMode.NONE) {
			return new UnbinnedNumericalAxisBinner((NullableDoubleArrayList) data, def.sortPrune.generateOthersCategory, generateTotalBin);
		} else if (def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB
			  || def.numParams.mode == NumericalAxisParams.BinningMode.FIXED_SIZE
			  || def.numParams.mode == NumericalAxisParams.BinningMode.CUSTOM) {
			// Binned modes use the natural order only when the axis sort type is NATURAL; custom
			// mode overrides this inside the binner.
			return new BinnedNumericalAxisBinner((NullableLongArrayList) data, def, stats, def.sortPrune.sortType == AxisSortPrune.SortType.NATURAL, generateTotalBin);
		} else {
			throw new UnsupportedOperationException("Invalid numerical binning mode: " + def.numParams.mode);
		}
	}

	private DateBinner buildDateBinner(AxisDef def, TLongArrayList data) {
		boolean naturalOrder = def.sortPrune.sortType == AxisSortPrune.SortType.NATURAL;
		return new DateBinner(def.dateParams.mode, data, naturalOrder, generateTotalBin);
	}

	/**
	 * NONE keeps raw Double values, while the binned numerical modes and dates hold Long bin ids
	 * or timestamps.
	 */
	public static Class<?> getStorageType(AxisDef def) {
		Class<?> c;
		switch (def.type) {
		case ALPHANUM:
			c = String.class;
			break;
		case NUMERICAL:
			c = getNumericalStorageType(def.numParams.mode);
			break;
		case DATE:
			c = Long.class;
			break;
		default:
			throw new UnsupportedOperationException("Unsupported axis type: " + def.type);
		}
		return c;
	}

	private static Class<?> getNumericalStorageType(NumericalAxisParams.BinningMode mode) {
		Class<?> c;
		switch (mode) {
		case NONE:
			c = Double.class;
			break;
		case FIXED_NB:
		case FIXED_SIZE:
		case CUSTOM:
			c = Long.class;
			break;
		default:
			throw new UnsupportedOperationException("Unsupported binning mode: " + mode);
		}
		return c;
	}
}
