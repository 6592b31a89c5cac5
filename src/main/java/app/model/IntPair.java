/*
 * Two public mutable ints, with no constructor or methods.
 */
package app.model;

public class IntPair {
    public int first;
    public int second;}
