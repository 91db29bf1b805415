/*
 * Created only through Builder, whose constructor fixes the type and whose setCallStack is
 * optional, leaving callStack null when it is skipped. The array is stored by reference, so later
 * changes to it show in getCallStack.
 */
package com.mm.rifle.exception;

/**
 * An exception the host app reports through Rifle.reportException: its type and call stack.
 */
public class RifleException {
    private final RifleExceptionType type;
    private final String[] callStack;

    private RifleException(Builder builder) {
        type = builder.type;
        callStack = builder.callStack;
    }

    public RifleExceptionType getType() {
        return type;
    }

    public String[] getCallStack() {
        return callStack;
    }

    public static final class Builder {
        private final RifleExceptionType type;
        private String[] callStack;

        public Builder(RifleExceptionType type) {
            this.type = type;
        }

        public Builder setCallStack(String... callStack) {
            this.callStack = callStack;
            return this;
        }

        public RifleException build() {
            return new RifleException(this);
        }
    }
}
