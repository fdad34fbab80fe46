package com.belritia.jmx.masks;

import java.text.DecimalFormat;

/**
 * NUMBER("#,##0.00"): formats the value's leading number with a DecimalFormat pattern and keeps
 * any text from the first space onward, so "1234.5 ms" becomes "1,234.50 ms".
 */
class NumberMask implements Mask {

    public String get(String value, String arguments) throws MaskException {
        // Only a space ends the number, so "12ms" is not a number. With a leading space, the whole
        // value is parsed.
        int index = value.indexOf(" ");
        String number = index > 0 ? value.substring(0, index) : value;
        try {
            // NumberFormatException extends IllegalArgumentException, so its catch must come first
            // to tell a bad value from a bad pattern.
            String formatted = new DecimalFormat(arguments).format(Double.parseDouble(number));
            return index > 0 ? formatted + value.substring(index) : formatted;
        } catch (NumberFormatException e) {
            throw new MaskException("Not a number: " + value);
        } catch (IllegalArgumentException e) {
            throw new MaskException("Invalid number pattern: " + arguments);
        }
    }
}
