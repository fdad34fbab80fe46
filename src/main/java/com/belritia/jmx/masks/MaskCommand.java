package com.belritia.jmx.masks;

/**
 * A format mask as the user writes it, TYPE("argument"): the type, and the argument without its
 * brackets and quotes. A mask without brackets has an empty argument.
 */
public class MaskCommand {
    private final String type;
    private final String arguments;

    public MaskCommand(String pattern) {
        // Surrounding spaces are removed before the brackets are looked for.
        String mask = pattern.trim();
        int open = mask.indexOf('(');
        // Needs both a '(' and a final ')'. "NUMBER(x" is taken whole as the type.
        if (open < 0 || !mask.endsWith(")")) {
            type = mask;
            arguments = "";
        } else {
            type = mask.substring(0, open).trim();
            String argument = mask.substring(open + 1, mask.length() - 1).trim();
            // Only one enclosing pair of quotes is stripped. A lone '"' is kept, because the
            // length must be over 1.
            if (argument.length() > 1 && argument.startsWith("\"") && argument.endsWith("\"")) {
                argument = argument.substring(1, argument.length() - 1);
            }
            arguments = argument;
        }
    }

    public String getType() {
        return type;
    }

    public String getArguments() {
        return arguments;
    }
}
