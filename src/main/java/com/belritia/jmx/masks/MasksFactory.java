/*
 * Singleton that maps a mask type name, ignoring case, to one shared Mask; only NUMBER is known,
 * and any other name, null included, throws InvalidMaskTypeException carrying that name.
 */
package com.belritia.jmx.masks;

/**
 * Gives the mask for a type name, in any case.
 */
public class MasksFactory {
    private static final MasksFactory INSTANCE = new MasksFactory();
    private final Mask numberMask = new NumberMask();

    private MasksFactory() {
    }

    public static MasksFactory getInstance() {
        return INSTANCE;
    }

    public Mask create(String type) throws InvalidMaskTypeException {
        if ("NUMBER".equalsIgnoreCase(type)) {
            return numberMask;
        }
        throw new InvalidMaskTypeException(type);
    }
}
