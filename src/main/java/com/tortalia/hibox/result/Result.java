package com.tortalia.hibox.result;

/**
 * Outcome of a background task: whether it succeeded and an optional message to show.
 */
public class Result {
	private boolean success;
	private String message;

	public Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public static Result getResult(boolean success, String message) {
		return new Result(success, message);
	}

	/**
	 * Success with no message, so nothing is shown.
	 */
	public static Result getEmptyResult() {
		return new Result(true, null);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
