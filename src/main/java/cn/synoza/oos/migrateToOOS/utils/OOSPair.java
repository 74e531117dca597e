package cn.synoza.oos.migrateToOOS.utils;

import common.tuple.Pair;

/**
 * The base library's Pair, read with getFirst() and getSecond().
 */
public class OOSPair<A, B> extends Pair<A, B> {
    public OOSPair(A first, B second) {
        super(first, second);
    }

    public A getFirst() {
        return first();
    }

    public B getSecond() {
        return second();
    }
}
