package com.belritia.jmx.masks;

/**
 * Formats one cell's value with the mask's argument.
 */
public interface Mask {
    /**
     * arguments has no brackets or enclosing quotes, and is empty when the mask had none.
     */
    String get(String value, String arguments) throws MaskException;
}
