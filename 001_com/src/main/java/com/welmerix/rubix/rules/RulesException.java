/*
 * Rubix exception that carries an error code together with the list of rules involved, readable
 * through getRules.
 */
package com.welmerix.rubix.rules;

import java.util.List;

import rubix.exception.RubixException;

public class RulesException extends RubixException {

    private List<IRule> rules;

    /**
     * @return the rules
     */
    public List<IRule> getRules() {
        return rules;
    }

    public RulesException(String code, List rules) {
        super(code);
        // The list reference is kept as given, so later changes by the caller show through
        // getRules.
        this.rules = rules;
    }

    public RulesException(String code, String message, Throwable cause, List rules) {
        super(code, message, cause);
        this.rules = rules;
    }
}
