/*
 * A single-method test that decides whether a given string is accepted.
 */
package app.crash;

public interface StringPredicate {
    boolean accept(String str);
}
