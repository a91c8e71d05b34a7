/*
 * Error codes for rule failures; toString returns the code string, which for both constants equals
 * the constant name.
 */
package com.welmerix.rubix.rules;

public enum RulesExceptionConstants {

    OVERLAPPING_RULES_EXIST("OVERLAPPING_RULES_EXIST"),
    DIMENSION_VALUE_NOT_FOUND("DIMENSION_VALUE_NOT_FOUND");

    private String name;

    private RulesExceptionConstants(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
