/*
 * Maps each Insta error code string, such as INST-3003, to the action the executor takes for it.
 * InstaUtils.getRubixAction turns the prefix of a TApplicationException message into a constant
 * name and looks it up here.
 */
package com.welmerix.rubix.insta;

public enum InstaErrorCode {
	
	INST_1001("INST-1001", RubixAction.RETRY),
	INST_1002("INST-1002", RubixAction.RETRY),
	INST_1003("INST-1003", RubixAction.RETRY),
	INST_2001("INST-2001", RubixAction.EXCEPTION),
	INST_2002("INST-2002", RubixAction.BREAK_QUERY),
	INST_2003("INST-2003", RubixAction.EXCEPTION),
	INST_3001("INST-3001", RubixAction.BREAK_QUERY),
	INST_3002("INST-3002", RubixAction.RETRY),
	INST_3003("INST-3003", RubixAction.REDIRECT),
	INST_3004("INST-3004", RubixAction.RETRY),
	INST_4001("INST-4001", RubixAction.REDIRECT);
	
	private final String errorCode;
	
	private final RubixAction rubixAction;
	
	/**
	 * On RETRY the executor resubmits after a backoff sleep, BREAK_QUERY and REDIRECT raise their
	 * own exceptions, and EXCEPTION fails the task.
	 */
	public static enum RubixAction {
		REDIRECT,
		RETRY,
		BREAK_QUERY,
		EXCEPTION;
	}
	
	InstaErrorCode(String errorCode, RubixAction rubixAction) {
		this.errorCode = errorCode;
		this.rubixAction = rubixAction;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public RubixAction getRubixAction() {
		return rubixAction;
	}
}
