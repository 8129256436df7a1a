/*
 * Builds bit masks where impact flags start at bit 2, creation flags at bit 6 and delete flags at
 * bit 10, with one more bit set per depth level.
 */
package com.daltetra.dip.datalayer.memimpl;

public class MemTableTracking {

	public static final int FLAG_RESETABLE_IMPACTED_FIRST  = 1 << 2;
	public static final int FLAG_RESETABLE_CREATED_FIRST   = 1 << 6;
	public static final int FLAG_RESETABLE_DELETED_FIRST   = 1 << 10;
	
	/**
	 * Sets depth+1 consecutive bits from bit 10 upward. For example, addDeleteFlags(0, 1) gives
	 * 1024 | 2048 = 3072, and a negative depth returns flags unchanged.
	 */
	public static int addDeleteFlags(int flags, int depth) {
		int f = 1 << 10;
		for (int d = 0; d <= depth; d++) {
			flags |= f;
			f = f << 1;
		}
		return flags;
	}

	/**
	 * addImpactFlags(0, 1) sets bits 2 and 3, giving 12. Depths above 3 reach bit 6, where
	 * creation flags start.
	 */
	public static int addImpactFlags(int flags, int depth) {
		int f = 1 << 2;
		for (int d = 0; d <= depth; d++) {
			flags |= f;
			f = f << 1;
		}
		return flags;
	}

	public static int addCreationFlags(int flags, int depth) {
		int f = 1 << 6;
		for (int d = 0; d <= depth; d++) {
			flags |= f;
			f = f << 1;
		}
		return flags;
	}
	
}
