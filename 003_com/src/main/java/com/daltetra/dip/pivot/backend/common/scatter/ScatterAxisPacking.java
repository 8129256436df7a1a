/*
 * Converts scatter axis arrays into Base64 strings of little-endian binary values for a compact
 * response. compactAxis moves each present numeric, timestamp and string-index array into its
 * packed counterpart and clears the raw array, so only the packed copy remains on the axis.
 * Timestamps try a 32-bit form first and fall back to 64-bit doubles only when no 32-bit form
 * fits. packIntArray exposes the 32-bit integer encoding for other arrays. Every byte size passes
 * an overflow check before a buffer is allocated.
 */
package com.daltetra.dip.pivot.backend.common.scatter;

import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

public final class ScatterAxisPacking {
	/**
	 * Encoding labels are written into PackedAxisData.encoding. The x1000 variant stores value /
	 * 1000, so readers multiply by 1000 to recover the original values.
	 */
	private static final String F64_LE_BASE64 = "f64le-base64";
	private static final String I32_LE_BASE64 = "i32le-base64";
	private static final String I32_LE_BASE64_X1000 = "i32le-base64-x1000";

	private record CompactLongEncoding(String encoding, String data) {}

	private ScatterAxisPacking() { }

	public static void compactAxis(PTCommonScatterResponse.ScatterAxis axis) {
		if (axis == null) {
			return;
		}

		if (axis.num != null && axis.num.data != null) {
			PTCommonScatterResponse.PackedAxisData packed = new PTCommonScatterResponse.PackedAxisData();
			packed.length = axis.num.data.length;
			packed.encoding = F64_LE_BASE64;
			packed.data = encodeDoubleArray(axis.num.data);
			axis.numPacked = packed;
			axis.num.data = null;
		}

		if (axis.ts != null && axis.ts.data != null) {
			PTCommonScatterResponse.PackedAxisData packed = new PTCommonScatterResponse.PackedAxisData();
			packed.length = axis.ts.data.length;
			// Prefer lossless compression for timestamps first
			CompactLongEncoding compactLongEncoding = encodeLongArrayCompact(axis.ts.data);
			// Null means neither 32-bit form fits, so the timestamps are written as doubles
			// instead.
			if (compactLongEncoding == null) {
				packed.encoding = F64_LE_BASE64;
				packed.data = encodeLongArrayAsDouble(axis.ts.data);
			} else {
				packed.encoding = compactLongEncoding.encoding();
				packed.data = compactLongEncoding.data();
			}
			axis.tsPacked = packed;
			axis.ts.data = null;
		}

		if (axis.str != null && axis.str.data != null) {
			PTCommonScatterResponse.PackedAxisData packed = new PTCommonScatterResponse.PackedAxisData();
			packed.encoding = I32_LE_BASE64;
			packed.length = axis.str.data.length;
			packed.data = encodeIntArray(axis.str.data);
			axis.strPacked = packed;
			axis.str.data = null;
		}
	}

	public static PTCommonScatterResponse.PackedAxisData packIntArray(int[] values) {
		if (values == null) {
			return null;
		}
		PTCommonScatterResponse.PackedAxisData packed = new PTCommonScatterResponse.PackedAxisData();
		packed.encoding = I32_LE_BASE64;
		packed.length = values.length;
		packed.data = encodeIntArray(values);
		return packed;
	}

	private static String encodeDoubleArray(double[] values) {
		ByteBuffer buffer = ByteBuffer.allocate(checkedByteSize(values.length, Double.BYTES)).order(ByteOrder.LITTLE_ENDIAN);
		for (double value : values) {
			buffer.putDouble(value);
		}
		return Base64.getEncoder().encodeToString(buffer.array());
	}

	/**
	 * Each long is widened to a double before writing, giving the same f64 layout as numeric axes.
	 */
	private static String encodeLongArrayAsDouble(long[] values) {
		ByteBuffer buffer = ByteBuffer.allocate(checkedByteSize(values.length, Double.BYTES)).order(ByteOrder.LITTLE_ENDIAN);
		for (long value : values) {
			buffer.putDouble(value);
		}
		return Base64.getEncoder().encodeToString(buffer.array());
	}

	// Prefer 32-bit seconds when every value is a whole second that fits, otherwise raw 32-bit values;
	// signal incompatibility with null so caller can use f64.
	private static CompactLongEncoding encodeLongArrayCompact(long[] values) {
		// [1000, 2000] packs as seconds [1, 2] under the x1000 label. [1500] is not a whole second
		// but fits in an int, so it packs raw. A value above Integer.MAX_VALUE that is not a
		// multiple of 1000 returns null. Seconds win even when the raw values also fit, and an
		// empty array yields the seconds label with empty data.
		boolean canUseInt32 = true;
		boolean canUseInt32Seconds = true;
		for (long value : values) {
			if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
				canUseInt32 = false;
			}
			if (value % 1000 != 0) {
				canUseInt32Seconds = false;
			} else {
				long seconds = value / 1000;
				if (seconds < Integer.MIN_VALUE || seconds > Integer.MAX_VALUE) {
					canUseInt32Seconds = false;
				}
			}
			// Once both forms are ruled out, the rest of the array need not be scanned.
			if (!canUseInt32 && !canUseInt32Seconds) {
				return null;
			}
		}
		ByteBuffer buffer = ByteBuffer.allocate(checkedByteSize(values.length, Integer.BYTES)).order(ByteOrder.LITTLE_ENDIAN);
		if (canUseInt32Seconds) {
			for (long value : values) {
				buffer.putInt((int) (value / 1000));
			}
			return new CompactLongEncoding(I32_LE_BASE64_X1000, Base64.getEncoder().encodeToString(buffer.array()));
		}
		for (long value : values) {
			buffer.putInt((int) value);
		}
		return new CompactLongEncoding(I32_LE_BASE64, Base64.getEncoder().encodeToString(buffer.array()));
	}

	private static String encodeIntArray(int[] values) {
		ByteBuffer buffer = ByteBuffer.allocate(checkedByteSize(values.length, Integer.BYTES)).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : values) {
			buffer.putInt(value);
		}
		return Base64.getEncoder().encodeToString(buffer.array());
	}

	/**
	 * Math.multiplyExact throws on int overflow; for example, 300,000,000 doubles × 8 bytes
	 * exceeds Integer.MAX_VALUE. That is rethrown as an IllegalArgumentException that names both
	 * sizes.
	 */
	private static int checkedByteSize(int length, int bytesPerValue) {
		try {
			return Math.multiplyExact(length, bytesPerValue);
		} catch (ArithmeticException e) {
			throw new IllegalArgumentException(String.format("Scatter axis is too large to pack: length=%d bytesPerValue=%d", length, bytesPerValue), e);
		}
	}
}
