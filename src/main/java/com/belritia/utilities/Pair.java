package com.belritia.utilities;

/**
 * A key and its value, as GTools.makeListOfPairs builds them from "key=value" entries.
 */
public class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Throws ClassCastException when first is not a String. A null first gives null.
     */
    public String firstAsString() {
        return (String) first;
    }

    public String secondAsString() {
        return (String) second;
    }

    public String toString() {
        return "[" + first + ", " + second + "]";
    }
}
