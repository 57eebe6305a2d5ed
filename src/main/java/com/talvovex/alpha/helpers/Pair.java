/*
 * Immutable two-value tuple whose equality and hash depend on both values, with nulls allowed.
 */
package com.talvovex.alpha.helpers;

import java.util.Objects;

public class Pair<F, S> {
    public final F  first;
    public final S  second;

    public Pair(F f, S s) {
        first = f;
        second = s;
    }

    public static <A,B> Pair<A,B> of(A a, B b) {
        return new Pair<A,B>(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair p = (Pair)o;
        // Compares elements null-safely and ignores the type parameters.
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        // Nulls hash as 0 and the two hashes are XORed, so Pair.of(a, b) and Pair.of(b, a) share a
        // hash and Pair.of(x, x) hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }

}
