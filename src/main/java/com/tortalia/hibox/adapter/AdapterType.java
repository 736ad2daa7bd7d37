package com.tortalia.hibox.adapter;

/**
 * Expected list item type
 *
 */
public enum AdapterType {
	/**
	 * NO_DETAIL hides the detail icon in contact rows; WITH_DETAIL shows it.
	 */
	NO_DETAIL,
	WITH_DETAIL,
}
