/*
 * Mutable holder of three public ints, all set by the constructor.
 */
package app.dashboard;

public class IntTriple {
    public int first;
    public int second;
    public int third;

    public IntTriple(int first, int second, int third){
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
