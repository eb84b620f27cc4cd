/*
 * Bundles one rectangle and its weight as final public fields; the constructor checks no ranges,
 * so callers must keep all five values within them.
 */
package com.talbetro.camera;

/**
 * A metering area in the camera's coordinates (-1000..1000 on both axes) with its weight
 * (1..1000).
 */
public class MeteringArea {

    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int weight;

    public MeteringArea(int x, int y, int width, int height, int weight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.weight = weight;
    }
}
