package com.belritia.jmx.masks;

/**
 * No mask of that type exists.
 */
public class InvalidMaskTypeException extends Exception {
    /**
     * The message is the type name exactly as it was asked for, with its case kept.
     */
    public InvalidMaskTypeException(String type) {
        super(type);
    }
}
