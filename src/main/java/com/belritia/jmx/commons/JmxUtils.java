package com.belritia.jmx.commons;

import com.belritia.utilities.EncryptUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JmxUtils {

    /**
     * Counts the number of distinctive object names found in the text
     * @param text  the given text
     * @return int  the number of distinctive references found in the text.
     */
    public static int countDifferentMBeanReferences(String text) {
        // Collect each bean name from a '$' up to the following '.' or ':'.
        final int OUTSIDE = 0;
        final int INSIDE = 1;
        int state = OUTSIDE;
        Set beanNames = new HashSet();
        char[] array =  text.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            char curr = array[i];
            switch (state) {
                case OUTSIDE:
                    if( curr == '$') {
                        state = INSIDE;
                        sb.append(curr);
                    }
                    break;
                case INSIDE:
                    if (curr == '.' || curr == ':') {
                        beanNames.add(sb.toString());
                        sb.delete(0, sb.length());
                        state = OUTSIDE;
                    } else {
                       sb.append(curr);
                    }
                    break;
            }
        }
        // Example: "$a.x + $b:y + $a.z" gives the names "$a" and "$b", so the result is 2.
        return beanNames.size();
    }

    /**
     * Transforms the given string into a regex value where all the special
     * characters are being escaped and preceded with a backslash character (\).
     * Regex special characters are: ([{\^-$|]})?*+.
     * @param   text  the string to be escaped
     * @return  the escaped version of the given string.      e.g. before: ?*+
     *          after: \?\*\+
     */
    public static String escape(String text){
	StringBuffer sb = new StringBuffer();
	// Each special character gets one backslash, so "a.b" becomes "a\\.b" when written as a Java
	// literal.
	char[] special = "([{\\^-$|]})?*+.".toCharArray();
        char[] tmpChar = text.toCharArray();
	for (int i = 0; i < tmpChar.length; i++) {
	    for (int j = 0; j < special.length; j++) {
		if (tmpChar[i] == special[j]) {
                    sb.append("\\");
                    break;
		}
	    }
	    sb.append(tmpChar[i]);
	}
	return sb.toString();
    }

    /**
     * Decodes the password value held in the properties, if present.
     * @param   props  Properties object containing 'password'
     */
    public static void ensurePasswordDecoded(Properties props) {
        String pwdKey = getPasswordKey(props);
        // If no password key is found, getPassword returns "", and containsKey("") is normally
        // false, so nothing is decoded.
        if (props.containsKey(pwdKey)) {
            props.put(pwdKey, EncryptUtil.decode(
                    props.get(pwdKey).toString()) );
        }
    }

    /**
     * Retrieves the password key. Note: the JMX configuration file allows
     * passwords keys in various combinations such as "password",
     * "Password", "PaSsWord", etc. This method finds the key actually used.
     * @param props  the properties
     * @return String  the password key, or an empty string if none is found.
     */
    private static String getPasswordKey(Properties props) {
        Object key;
        for (Iterator i = props.keySet().iterator();i.hasNext();) {
            key = i.next();
            String strTmp = key.toString().trim();
            if (strTmp.equalsIgnoreCase("password")) {
                // Returns the trimmed key; if the stored key has spaces around it, containsKey in
                // the caller will not find it.
                return strTmp;
            }
        }
        return "";
    }

    /**
     * Case insensitive search of the properties for the given property name.
     * @param properties  the properties to search
     * @param propName  the property name
     * @return String  the property value, or an empty string if not found.
     */
    public static String getProperty(Properties properties, String propName) {
        for (Iterator i = properties.entrySet().iterator();i.hasNext();) {
            Map.Entry property = (Map.Entry) i.next();
            String key = property.getKey().toString().trim();
            // Values are converted with toString before the key is compared, so every value must
            // be non-null.
            String value = property.getValue().toString();
            if (key.equalsIgnoreCase(propName)) {
                return value;
            }
        }
        return "";
    }
}
