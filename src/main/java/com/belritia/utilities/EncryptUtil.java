/*
 * Reversibly scrambles a string by replacing spaces with '}' and shifting each character up or
 * down by one, prefixing the result with +en+. decode undoes encode, and returns input without the
 * prefix unchanged.
 */
package com.belritia.utilities;

public class EncryptUtil {

	// Encoded strings are prefixed with +en+
    public static String encode(String x) {
        String s = "+en+";
        
        Character c = null;
        for(int i=0; i<x.length(); i++) {
            c = x.charAt(i);
            if(c == ' ') {
            	c = '}';
            }
            // Even positions shift up and odd ones down, so "ab" encodes to "+en+ba".
            if(i % 2 == 0) {
                c++;
            }
            else {
                c--;
            }
            s += c.toString();
        }
    
        return s;
    }
    
    public static String decode(String x) {
        String s = "";
        
        if (!x.startsWith("+en+")) {
        	return x;
        }
        
        Character c = null;
        int j = 0;
        // j counts from the first character after the prefix, so its parity matches the positions
        // encode used.
        for(int i=4; i<x.length(); i++) {
            if(j % 2 == 0) {
                c = (char)(x.charAt(i) - 1);
            }
            else {
                c = (char)(x.charAt(i) + 1);
            }
            if (c.compareTo('}') == 0) {
            	c = ' ';
            }
            s += c;
            j++;
        }
        
        return s;
    }
}
