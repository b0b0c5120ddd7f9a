/*
 * Immutable holder for two values of possibly different types; equality is not overridden, so two
 * pairs are equal only if they are the same object.
 */
package com.rensarix.utils.c;

public final class Pair<A,B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        super();
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

}
