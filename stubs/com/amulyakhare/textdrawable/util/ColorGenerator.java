// Working replacement for TextDrawable's ColorGenerator (not served by the registry): a fixed palette, one colour per key.
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;

public class ColorGenerator {

    /** Eight tones, dark enough for white letters, far enough apart to tell the tiles apart. */
    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xffc62828, 0xff6a1b9a, 0xff283593, 0xff0277bd, 0xff00695c, 0xff2e7d32, 0xffef6c00, 0xff4e342e));

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    /** The same key always gives the same colour of the palette. */
    public int getColor(Object key) {
        int hash = key == null ? 0 : key.hashCode();
        return colors.get(Math.abs(hash % colors.size()));
    }
}
