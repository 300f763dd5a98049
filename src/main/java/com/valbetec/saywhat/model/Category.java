/*
 * Immutable set of a category id plus the Android resource ids for its title, selection color and
 * the drawables used to show it.
 */
package com.valbetec.saywhat.model;

public class Category {

	private final int mTitleResId;
	private final int mCategoryId;
	private final int mColorSelResId;
	private final int mDrawableBackResId;
	private final int mDrawableTrResId;
	private final int mDrawableTrAddResId;
	private final int mDrawableSelBackResId;

	/**
	 * The category id comes before the title id, unlike the field order; every argument is an int,
	 * so a swapped pair still compiles.
	 */
	public Category(int aCategoryId, int aTitleResId, int aColorSelResId,
			int aDrawableBackResId, int aDrawableTrResId,
			int aDrawableTrAddResId, int aDrawableSelBackResId) {
		mCategoryId = aCategoryId;
		mTitleResId = aTitleResId;
		mColorSelResId = aColorSelResId;
		mDrawableBackResId = aDrawableBackResId;
		mDrawableTrResId = aDrawableTrResId;
		mDrawableTrAddResId = aDrawableTrAddResId;
		mDrawableSelBackResId = aDrawableSelBackResId;
	}

	public int getTitleResId() {
		return mTitleResId;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public int getColorSelResId() {
		return mColorSelResId;
	}

	public int getBackgroundResId() {
		return mDrawableBackResId;
	}

	public int getDrawableTrResId() {
		return mDrawableTrResId;
	}

	public int getDrawableTrAddResId() {
		return mDrawableTrAddResId;
	}

	public int getDrawableSelBackResId() {
		return mDrawableSelBackResId;
	}
}
