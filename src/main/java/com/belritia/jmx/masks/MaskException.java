package com.belritia.jmx.masks;

/**
 * A value the mask can't format; the message is shown in the cell instead.
 */
public class MaskException extends Exception {
    /**
     * NumberMask throws it for a value that is not a number or for a bad pattern.
     */
    public MaskException(String message) {
        super(message);
    }
}
