package com.tortalia.model.pab.json;

/**
 * Same as JsonBooleanResult, but the value is under result. An absent value reads as false.
 */
public class JsonBooleanResult2{
	private boolean result;

	public boolean getResult() {
		return result;
	}
}
