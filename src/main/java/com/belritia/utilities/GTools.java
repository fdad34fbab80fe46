/*
 * Stateless static helpers for parsing, searching and printing text. They split delimited text
 * into key/value Pair lists, find a character pattern with partial case folding, split and trim
 * strings and strip whitespace. Other helpers look up map keys ignoring case, print lists, maps
 * and arrays, and walk the filesystem. Only indexOf uses the two private sentinels.
 */
package com.belritia.utilities;

import com.belritia.constants.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

//
// Static utilities
//
public class GTools implements Constants
{
    /**
     * Negative results of indexOf, so neither can be mistaken for a match position.
     */
    private static final int NOT_FOUND     = -1;
    private static final int NOT_VALID     = -2;

    
    //
    // Turn:
    //		processName=gateLK,processName=gateLK2
    //
    //	Into:
    //		[processname, gateLK], [processname, gateLK2]
    //
    public static List makeListOfPairs(String filterClause, String delimiter) {
        String[] filters = filterClause.split(delimiter);
        List filterList = null;

        if (filters != null) {
            filterList = new ArrayList();
            for (int i=0; i<filters.length; i++) {
                String entry = filters[i];

                // An empty entry gives no pair, an entry without an equals sign an empty value.
                if (entry.trim().length() == 0)
                    continue;
                if (entry.indexOf("=") < 0)
                    entry += "=";
                int equalsIndex = entry.indexOf("=");
                // Keys are trimmed and lower-cased but values only trimmed, so " processName =
                // gateLK " gives ["processname", "gateLK"].
                String _Key = entry.substring(0, equalsIndex).trim().toLowerCase();
                String _Value = entry.substring(equalsIndex+1, entry.length()).trim();
                filterList.add(new Pair(_Key, _Value));
            }
        }
        else {
            if (filterClause.indexOf("=") > 0)
                return makeListOfPairs(filterClause);
        }

        return filterList;
    }

    //
    // Turn:
    //		security id = 1234567
    //
    // Into:
    //		[security id, 1234567]
    //
    public static List makeListOfPairs(String binding) {
	List filterList 	= new ArrayList();
 	String _Key         = "";
 	String _Value       = "";
	String[] filters    =  null;

	// Only the first equals sign separates, and a binding without one has an empty value.
	filters    =  binding.split("=", 2);

	_Key = filters[0].trim().toLowerCase();
	// "a=b=c" gives ["a", "b=c"].
	_Value = (filters.length > 1) ? filters[1].trim() : "";
	filterList.add(new Pair(_Key, _Value));
		 
	return filterList;
    }
 
    public static void dump(List listToDump, boolean toErrorStream) {
        for (int i=0; i<listToDump.size(); i++) {
		if (toErrorStream)
            		System.err.println(listToDump.get(i));
		else
				System.out.println(listToDump.get(i));
	}
    }

    public static void dump(Map m, String msg) {
		if (msg == null) msg = "Taking a dump";
		System.out.println(msg + "...");

		for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				// The cast means every key must be a String, or a ClassCastException is thrown.
				String key = (String)entry.getKey();
				Object value = entry.getValue();
				System.out.println("[" + key + "," + value + "]");
	  	}
    }

    public static void dump(Object[] listToDump, boolean toErrorStream) {
	dump(Arrays.asList(listToDump), toErrorStream);
    }

    //
    // Like indexOf(String) but on primitives...
    //
    public static int indexOf(final char[] source, final char[] match)
    {
        // Either array being null gives NOT_VALID, while an empty array or a match longer than the
        // source gives NOT_FOUND.
        if (source == null || match == null) {
            return NOT_VALID;
        }

        final int mLen = match.length;
        final int sLen = source.length;

        if (sLen < mLen) {
            return NOT_FOUND;
        }

        if (sLen == 0 || mLen == 0) {
            return NOT_FOUND;
        }
		
        int mInd = 0;	    // Position within match array
		
        for(int i=0; i < sLen; i++) {
            // Only an upper-case letter of the pattern also matches its lower-case letter.
            if (source[i] == match[mInd] || (match[mInd] >= 'A' && match[mInd] <= 'Z' && source[i] == (match[mInd]+32))) {
                mInd++;
                if (mInd == mLen) {
                   // Start of the match: for source "xab" and match "AB", the match completes at
                   // i=2 with mInd=2, giving 2-2+1=1.
                   return i-mInd+1;
                }
            }
            else {
                // Restart one position after the start of the partial match
                i -= mInd;
                mInd = 0;
            }
        }
        return NOT_FOUND;
    }


    //
    // Recursive method to walk the filesystem
    //
    public static void treeWalk() {
	// Starts from every filesystem root, so the walk can be long and deep.
	treeWalk(File.listRoots());
    }
	
    public static void treeWalk(File[] f) {
        for (int i=0; i<f.length; i++) {
            // Each entry that is not a plain file has its canonical path printed. An IOException
            // is printed and the walk goes on.
            if (!f[i].isFile()) {
        	try {
                        System.out.println(f[i].getCanonicalPath());
        	}
        	catch (IOException e) 
        	{
           		e.printStackTrace();
        	}
        	// Recurses only when listFiles gives a non-empty array. It gives null for entries that
        	// cannot be listed.
        	if (f[i].listFiles() == null || f[i].listFiles().length == 0) {
        	}
        	else {
           		treeWalk(f[i].listFiles());
			}		
        	}
        }
    }

    /**
     * Puts toAdd first and then origList, so ["a"] and ["b","c"] give ["a","b","c"].
     */
    public static final String[] mergeArrays(String[] toAdd, String[] origList) {
        String[] newList = new String[toAdd.length + origList.length];
		
        System.arraycopy(toAdd, 0, newList, 0, toAdd.length);
        System.arraycopy(origList, 0, newList, toAdd.length, origList.length);
        // Both input arrays are filled with nulls afterwards, so callers must not read them again.
        Arrays.fill(toAdd, null);
        Arrays.fill(origList, null);
        toAdd 	= null;
        origList = null;
        return newList;
    }

    public static final void squashAndPrint(String[] stringsToPrint) {
        System.out.println("{");
        for (int i=0; i<stringsToPrint.length; i++) {
           	System.out.println(stringsToPrint[i]);
        }
        // The closing brace is printed without a line break.
        System.out.print("}");
    }

    public static final void echoAndDie(String message) {
        System.out.println(message);
        // Ends the JVM with exit status 1 after printing the message.
        System.exit(1);
    }
	
    public static String[] splitValues(String inString) {
        // Newline takes priority over comma, and a delimiter only at index 0 is not counted.
        // "a\nb,c" gives ["a","b,c"], and ",a" is returned whole.
        if (inString.indexOf("\n") > 0) {
            return split(inString, '\n');
        }
        else if (inString.indexOf(",") > 0) {
            return split(inString, ',');
        }
	else {
            return new String[] { inString };
	}
    }


    //
    // 	We simply pre-parse the string to find how many tokens it really contains 
    // 	(including blank lines), and by using a natural array type, 
    //	you would then get a String[] that was the correct length.
    //
    public static String[] split(String input, char delimiter) {
   	final int inLength = input.length();
		// A string has at most inLength delimiters, and text after the last one adds one more end,
		// so inLength entries are always enough.
		final int[] ends = new int[inLength];
		char[] inchars = new char[inLength];
		input.getChars(0,inLength,inchars,0);

		int   nend = 0;
		int  nmore = 0;
		for(int i = 0; i < inLength; i++) {
			if(inchars[i] == delimiter) {
				ends[nend++] = i;
				nmore = 0;
			} else { 
				nmore = 1;
			}
		}

		// Text after the last delimiter becomes a final token, but a trailing delimiter adds no
		// empty one. "a,,b" gives ends [1,2,4] and ["a","","b"], while "a,b," gives ["a","b"].
		if(nmore != 0)
			ends[nend++] = inLength;

		// Empty input gives an empty array.
		final String[] out = new String[nend];

		int s = 0;
		for(int i = 0; i < nend; i++) {
			out[i] = input.substring(s, ends[i]);
			s = ends[i] + 1;
		}
	
		return out;
    }	

	
    //
    //	Counts the occurrences of delimiter in input.
    //
	public static int count(final String input, char delimiter) 
	{
		int count  = 0;
		final char [] inchars = input.toCharArray();
		
	   	for (int i=0; i<inchars.length; i++) {
			if (inchars[i] == delimiter)
				count++;
		}
			
	   	return count;
   	}
	
	// Splits on a regex delimiter and trims each token
    public static String[] tokenizeAndTrim(String toParse, String delimiter) {
	 	// The delimiter is a regular expression, and String.split drops trailing empty tokens.
	 	final String[] theArray = toParse.split(delimiter);
	 	for (int i=0; i<theArray.length; i++) {
			// Trims in place inside the array that split returned.
			theArray[i] = theArray[i].trim();
		}

		return theArray;
    }
	

    //
    // Strips out whitespace and returns that...
    //
    public static String squeeze(final String _str)
    {
        final StringBuffer squeezed = new StringBuffer();
        final char[] chArray = _str.toCharArray();
		
        for(int i=0; i<chArray.length; i++) {
            // Character.isWhitespace drops spaces, tabs and line breaks alike.
            if (!Character.isWhitespace(chArray[i])) {
            	squeezed.append(chArray[i]);
        	}
    	}
		
        return squeezed.toString();
    }
    	

    //
    //	Case-insensitive key lookup.
    //
    public static boolean hasKey(String _key, final Map _m)
    {
        boolean found 	= false;
        
        Iterator it 	= _m.keySet().iterator();

        // Linear scan of every key until the first match, ignoring case. A non-String key causes a
        // ClassCastException.
        while (!found && it.hasNext()) {
        	String keyInSet = (String)it.next();
			
        	if (_key.equalsIgnoreCase(keyInSet)) 
                	found = true;
        }

        return found;
    }

}
