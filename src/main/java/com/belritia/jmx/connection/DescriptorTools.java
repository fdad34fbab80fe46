/*
 * Turns MBean type descriptors into readable Java names and operation text into typed argument
 * values. extractSignature runs each return and parameter type through normalise, which uses
 * getPrimitiveType and getReferenceType to map JVM descriptor forms such as "[J" to "long[]".
 * string2Type goes the other way, choosing a primitive, primitive-array or reference conversion;
 * reference arrays go through extractArray, which resolves the element class with java2JniType and
 * forName and builds each element from its String constructor.
 */
package com.belritia.jmx.connection;

import com.belritia.utilities.GTools;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Descriptor string stuff.
 */
class DescriptorTools {
    /**
     * Produces a pretty version of the operation's signature.
     * For example: <code>String foo ( int count long id)</code>.
     */
    public static String extractSignature(MBeanOperationInfo moi) {
        // For a method foo returning "I" with no parameters this yields "int foo ()"; each
        // parameter adds a space, its type and its name before the closing parenthesis.
        String name = moi.getName();
        String type = normalise(moi.getReturnType());
        MBeanParameterInfo[] miArray = moi.getSignature();

        StringBuffer params = new StringBuffer();
        params.append(type);
        params.append(" ");
        params.append(name);
        params.append(" ");
        params.append("(");
        for (int i = 0; i < miArray.length; i++) {
            MBeanParameterInfo mi = miArray[i];
            type = normalise(mi.getType());
            String paramName = GTools.squeeze(mi.getName());
            params.append(" ");
            params.append(type);
            params.append(" ");
            params.append(paramName);
        }
        params.append(")");

        return params.toString();
    }

    /**
     * Converts a string parameter to a value of the given type name.
     */
    public static Object string2Type(String type, String param) {
        Object rtn;

        // The checks run in this order: primitive names or one-letter codes, then the eight exact
        // primitive array names, then everything else, including "Long[]" and "String[]", as a
        // reference type.
        if (isPrimitiveType(type)) {
            rtn = string2PrimitiveType(type, param);
        } else if (isPrimitiveArray(type)) {
            rtn = string2PrimitiveArray(type, param);
        } else {
            rtn = string2ReferenceType(type, param);
        }
        return rtn;
    }

    private static Object string2PrimitiveType(String type, String param) {
        // Starting from param means a type matching no branch comes back as the unchanged string.
        // Boolean.valueOf gives true only for "true" in any case; the numeric parsers throw
        // NumberFormatException on bad text, and char takes just the first character, throwing on
        // an empty param.
        Object rtn = param;
        if ("boolean".equals(type))
            rtn = Boolean.valueOf(param);
        else if ("byte".equals(type))
            rtn = Byte.valueOf(param);
        else if ("char".equals(type))
            rtn = new Character(param.charAt(0));
        else if ("short".equals(type))
            rtn = Short.valueOf(param);
        else if ("int".equals(type))
            rtn = Integer.valueOf(param);
        else if ("long".equals(type))
            rtn = Long.valueOf(param);
        else if ("float".equals(type))
            rtn = Float.valueOf(param);
        else if ("double".equals(type))
            rtn = Double.valueOf(param);
        return rtn;
    }

    private static Object string2PrimitiveArray(String type, String param) {
        final String DELIMITER = ",";
        // Values are split on commas and trimmed, so "1, 2,3" for "int[]" gives {1, 2, 3}.
        String[] vals = GTools.tokenizeAndTrim(param, DELIMITER);
        int size = vals.length;
        // string2Type sends only exact primitive array names here, so startsWith behaves as an
        // equality test and the final else serves "double[]".
        if (type.startsWith("boolean[]")) {
            boolean[] bValArray = new boolean[size];
            for (int i = 0; i < size; i++)
                bValArray[i] = Boolean.parseBoolean(vals[i]);
            return bValArray;
        } else if (type.startsWith("byte[]")) {
            byte[] bValArray = new byte[size];
            for (int i = 0; i < size; i++)
                bValArray[i] = Byte.parseByte(vals[i]);
            return bValArray;
        } else if (type.startsWith("char[]")) {
            char[] cValArray = new char[size];
            for (int i = 0; i < size; i++)
                cValArray[i] = vals[i].toCharArray()[0];
            return cValArray;
        } else if (type.startsWith("short[]")) {
            short[] sValArray = new short[size];
            for (int i = 0; i < size; i++)
                sValArray[i] = Short.parseShort(vals[i]);
            return sValArray;
        } else if (type.startsWith("int[]")) {
            int[] iValArray = new int[size];
            for (int i = 0; i < size; i++)
                iValArray[i] = Integer.parseInt(vals[i]);
            return iValArray;
        } else if (type.startsWith("long[]")) {
            long[] lValArray = new long[size];
            for (int i = 0; i < size; i++)
                lValArray[i] = Long.parseLong(vals[i]);
            return lValArray;
        } else if (type.startsWith("float[]")) {
            float[] fValArray = new float[size];
            for (int i = 0; i < size; i++)
                fValArray[i] = Float.parseFloat(vals[i]);
            return fValArray;
        } else {
            double[] dValArray = new double[size];
            for (int i = 0; i < size; i++)
                dValArray[i] = Double.parseDouble(vals[i]);
            return dValArray;
        }
    }

    private static Object string2ReferenceType(String type, String param) {
        Object rtn;
        // Any type containing "[" is treated as an array; of the rest only "Long" is converted,
        // and every other type, "String" included, is passed on as the text.
        if (isArrayType(type)) {
            rtn = extractArray(type, param);
        } else {
            if ("Long".equals(type))
                rtn = Long.valueOf(param);
            else
                rtn = param;
        }
        return rtn;
    }

    /**
     * Primitive names map to their wrapper classes because extractArray needs a constructor taking
     * a String, which the wrappers have and primitive classes lack.
     */
    private static Class forName(String name) throws ClassNotFoundException {
        if (name.equals("boolean"))
            return Boolean.class;
        else if (name.equals("byte"))
            return Byte.class;
        else if (name.equals("char"))
            return Character.class;
        else if (name.equals("short"))
            return Short.class;
        else if (name.equals("int"))
            return Integer.class;
        else if (name.equals("long"))
            return Long.class;
        else if (name.equals("float"))
            return Float.class;
        else if (name.equals("double"))
            return Double.class;
        else
            return Class.forName(name); // enable some expansion...
    }

    private static Object extractArray(String arrayType, String param) {
        Object array = null;
        try {
            // The element type is the text before the first "["; for "Long[]" with "5, 6" it is
            // "Long", resolved to java.lang.Long, giving a Long array {5, 6}.
            int i = arrayType.indexOf("[");
            String refType = arrayType.substring(0, i);
            String jniRefType = java2JniType(refType);
            Class c = forName(jniRefType);
            // Tokens are trimmed, as in the primitive array path, so "1, 2" gives two Longs.
            String[] token = GTools.tokenizeAndTrim(param, ",");
            int l = token.length;
            array = Array.newInstance(c, l);
            // The element class must have a public constructor taking one String, otherwise
            // getConstructor throws and the surrounding catch reports the conversion failure.
            Constructor cons = c.getConstructor(new Class[] { String.class });
            for (i = 0; i < l; i++) {
                Array.set(array, i, cons.newInstance(new Object[] { token[i] }));
            }
        } catch (Exception e) {
            // Any failure fails the conversion, so no null or partly filled array is passed on.
            throw new IllegalArgumentException("Could not convert '" + param + "' to " + arrayType);
        }

        return array;
    }

    private static String normalise(String type) {
        String rtn;

        // Descriptors put their brackets first, so substring(dim) drops them: with one bracket,
        // "[J" leaves "J" and becomes "long[]", while "[Ljava.lang.String;" is reference-typed and
        // becomes "String[]".
        if (isArrayType(type)) {
            int dim = GTools.count(type, '[');
            String token = type.substring(dim);
            if (isReferenceType(token))
                rtn = getReferenceType(type);
            else
                rtn = getPrimitiveType(token);

            for (int i = 0; i < dim; i++)
                rtn += "[]";
        } else if (isReferenceType(type)) {
            rtn = getReferenceType(type);
        } else {
            rtn = getPrimitiveType(type);
        }

        return rtn;
    }

    private static boolean isArrayType(String type) {
        // Matches both the descriptor form "[I" and the source form "int[]".
        return (type.indexOf("[") >= 0);
    }

    private static boolean isReferenceType(String type) {
        // Anything outside the eight primitive names and codes counts as a reference type,
        // including unknown names.
        return !isPrimitiveType(type);
    }

    private static boolean isPrimitiveType(String type) {
        if (type.equals("Z") || type.equals("boolean"))
            return true;
        else if (type.equals("B") || type.equals("byte"))
            return true;
        else if (type.equals("C") || type.equals("char"))
            return true;
        else if (type.equals("S") || type.equals("short"))
            return true;
        else if (type.equals("I") || type.equals("int"))
            return true;
        else if (type.equals("J") || type.equals("long"))
            return true;
        else if (type.equals("F") || type.equals("float"))
            return true;
        else if (type.equals("D") || type.equals("double"))
            return true;
        return false;
    }

    private static boolean isPrimitiveArray(String type) {
        return (type.equals("boolean[]") || type.equals("byte[]") || type.equals("char[]") || type.equals("short[]")
                || type.equals("int[]") || type.equals("long[]") || type.equals("float[]") || type.equals("double[]"));
    }

    private static String getReferenceType(String type) {
        // Keeps the text after the last dot and drops a trailing ';' of descriptor form, so
        // "[Ljava.lang.String;" gives "String"; a name with no dot starts at index 0 because
        // lastIndexOf returns -1.
        int i = type.lastIndexOf(".");
        if (type.endsWith(";"))
            return type.substring(i + 1, type.length() - 1);
        else
            return type.substring(i + 1, type.length()); // normal java desc
    }

    private static String getPrimitiveType(String type) {
        // Only the eight one-letter codes are translated; any other string, such as "int", is
        // returned as given.
        if (type.equals("Z"))
            return "boolean";
        else if (type.equals("B"))
            return "byte";
        else if (type.equals("C"))
            return "char";
        else if (type.equals("S"))
            return "short";
        else if (type.equals("I"))
            return "int";
        else if (type.equals("J"))
            return "long";
        else if (type.equals("F"))
            return "float";
        else if (type.equals("D"))
            return "double";
        else
            return type;
    }

    /**
     * Converts java class names to JNI class names.
     * See JNI specification for details.
     * Does not handle arrays of arrays.
     */
    public static String java2JniType(String type) {
        // Short names become fully qualified class names for Class.forName and array names become
        // descriptor form; extractArray passes only element types, so it uses the non-array
        // branches, and unlisted names such as fully qualified ones pass through unchanged.
        if (type.equals("String"))
            return "java.lang.String";
        else if (type.equals("Long"))
            return "java.lang.Long";
        else if (type.equals("String[]"))
            return "[Ljava.lang.String;";
        else if (type.equals("Long[]"))
            return "[Ljava.lang.Long;";
        else if (type.equals("boolean[]"))
            return "[Z";
        else if (type.equals("byte[]"))
            return "[B";
        else if (type.equals("char[]"))
            return "[C";
        else if (type.equals("short[]"))
            return "[S";
        else if (type.equals("int[]"))
            return "[I";
        else if (type.equals("long[]"))
            return "[J";
        else if (type.equals("float[]"))
            return "[F";
        else if (type.equals("double[]"))
            return "[D";
        else
            return type;

    }

}
