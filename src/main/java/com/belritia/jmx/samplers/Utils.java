/*
 * Turns the sampler's settings map into label arrays and placeholder data, and looks up key-value
 * pairs in its SETTINGS entry. Label lists fall back to the ALL_HEADLINE_NAMES and
 * ALL_COLUMN_NAMES defaults from Constants when their key is absent. find(String, Map) parses
 * SETTINGS on first use and stores the parsed list back into the map, so later calls skip parsing.
 */
package com.belritia.jmx.samplers;

import com.belritia.jmx.commons.Constants;
import com.belritia.utilities.GTools;
import com.belritia.utilities.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Utils implements Constants
    {

    public static String[] getHeadlineLabels(final Map settings) 
        {
        return extract(settings , "HEADLINELABELS",  ALL_HEADLINE_NAMES);
        }

    public static String[] getColumnLabels(final Map settings)
        {
        String[] arr = extract(settings, "TABLECOLLABELS", ALL_COLUMN_NAMES);
        // The identity test works because extract returns the default array itself; a custom list
        // gets ALL_COLUMN_NAMES[0] put in front, so "threadState, blockedCount" becomes that first
        // default name followed by the two given names.
        if (arr == ALL_COLUMN_NAMES)
            {
            return arr;
            }
        String[] masterSet = new String[arr.length + 1];
        masterSet[0] = ALL_COLUMN_NAMES[0];
        for (int i = 0; i < arr.length; i++)
            {
            masterSet[i + 1] = arr[i];
            }
        return masterSet;
        }


    public static String[] extract(final Map settings, final String key, final String[] defaultEntries)
        {
        if (!settings.containsKey(key))
            {
            return defaultEntries;
            }
        String value = (String) settings.get(key);
        String[] arr = null;
        // Splits on commas if any are present, else on newlines, trimming spaces around each
        // separator; a value made only of separators, such as ",", yields an empty array and so
        // the defaults.
        if (value.indexOf(",") >= 0)
            {
            arr = value.split("\\s*,\\s*");
            }
        else
            {
            arr = value.split("\\s*\n\\s*");
            }
        if (arr.length == 0)
            {
            return defaultEntries;
            }
        else
            {
            return arr;
            }
        }


    public static String[] getEmptyHeadlines(String[] headlineLabels)
        {
        String[] arr = new String[headlineLabels.length];
        Arrays.fill(arr, "N/A");
        return arr;
        }

    public static String[] getEmptyTableData(String[] tableColLabels)
        {
        // Joins the labels with backticks into one row, so ["a", "b"] gives ["a`b"].
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tableColLabels.length; i++)
            {
            if (i == (tableColLabels.length-1))
                {
                sb.append(tableColLabels[i]);
                }
            else
                {
                sb.append(tableColLabels[i]).append("`");
                }
            }
        return new String[] { sb.toString() };
        }



    // searches the SETTINGS field to find a match for the supplied key
   @SuppressWarnings("unchecked")
   public static String find(final String key, final Map sorted)
        {
        String doc;
        // Already parsed by an earlier call
        if (sorted.get("SETTINGS") instanceof List)
            {
            return find(key, (List) sorted.get("SETTINGS"));
            }
        if (sorted.containsKey("SETTINGS"))
            {
            doc = (String) sorted.get("SETTINGS");
            }
        else
            {
            doc = "";
            }
        
        // The tests use > 0, so a separator at the very start is not counted; a lone pair such as
        // "k=v" with no comma or newline is parsed on newlines as one line.
        if (doc.indexOf(",") > 0)
            {
            sorted.put("SETTINGS", GTools.makeListOfPairs(doc, ","));
            }
        else if (doc.indexOf("\n")> 0)
            {
            sorted.put("SETTINGS", GTools.makeListOfPairs(doc,"\n"));
            }
        else if (doc.indexOf("=") > 0)
            {
            sorted.put("SETTINGS", GTools.makeListOfPairs(doc,"\n"));
            }
        // If SETTINGS was absent, there is no list and nothing is found; if it matched none of the
        // three checks, the entry is not a List and the cast in this call fails.
        return find(key,  (List)sorted.get("SETTINGS"));
        }


    public static String find(final String key,   final List list)
        {
        // Matches each pair's first value case-insensitively and returns the second value of the
        // first match; a null list or no match gives null.
        for (int i = 0; list != null && i < list.size(); i++)
            {
            Pair pair = (Pair) list.get(i);
            if (pair.firstAsString().equalsIgnoreCase(key))
                {
                return pair.secondAsString();
                }
            }
        return null;
        }


    }
