/*
 * Holds three values in final fields, so unlike Pair it has no setters once built. Null values are
 * allowed.
 */
package common.tuple;

/**
 * Three values held together.
 */
public class Triple<A, B, C> {
    private final A first;
    private final B second;
    private final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    public C third() {
        return third;
    }
}
