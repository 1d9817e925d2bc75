package br.com.jalbetro.onmobile.io;

/**
 * Two ints read directly as fields. Import layouts use it as (offset, width), the offset 0-based.
 */
public final class IntPair {

    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
