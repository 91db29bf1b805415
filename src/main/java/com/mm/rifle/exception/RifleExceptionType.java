package com.mm.rifle.exception;

/**
 * The kind of a reported exception.
 */
public enum RifleExceptionType {
    JAVA
}
