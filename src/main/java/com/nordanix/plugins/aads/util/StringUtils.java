package com.nordanix.plugins.aads.util;

import com.nordanix.plugins.astats.AStatsFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * See {@link AStatsFactory#parseMap(String, String, String)}.
     */
    public static Map<String, String> parseMap(String s, String entrySep, String kvSep) {
        // Delegates so aads code can parse maps through one utility class.
        return AStatsFactory.parseMap(s, entrySep, kvSep);
    }

    /**
     * Splits s into rows by rowSep and each row into fields by colSep (both regular expressions);
     * null or blank gives an empty list, and a row without exactly {@code columns} fields throws
     * IllegalArgumentException.
     */
    public static List<String[]> parseTable(String s, String rowSep, String colSep, int columns) {
        final List<String[]> ret = new ArrayList<String[]>();
        if (s != null && s.trim().length() > 0) {
            // Only the whole string is trimmed, not rows or fields. Both separators are regular
            // expressions, so "|" or "." must be escaped.
            for (String row : s.trim().split(rowSep)) {
                // String.split drops trailing empty fields, so "a," gives one field and fails a
                // two-column table.
                final String[] fields = row.split(colSep);
                if (fields.length != columns) {
                    throw new IllegalArgumentException(String.format("Failed to parse row %s", row));
                }
                // For example, parseTable("a,1;b,2", ";", ",", 2) gives [a, 1] and [b, 2], while
                // "a,1;b" throws.
                ret.add(fields);
            }
        }
        return ret;
    }

    /**
     * Items separated by "|", trimmed; null or blank gives a new empty list that the caller may add
     * to.
     */
    public static List<String> parseList(String s) {
        final List<String> ret = new ArrayList<String>();
        if (s != null && s.trim().length() > 0) {
            // Escaped, because split takes a regular expression and a bare "|" would split between
            // every character.
            for (String item : s.split("\\|")) {
                // Empty items are kept: "a||b" gives "a", "" and "b".
                ret.add(item.trim());
            }
        }
        return ret;
    }
}
