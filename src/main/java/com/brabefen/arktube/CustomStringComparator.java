/*
 * Orders strings by their leading whole number, so "9 b" sorts before "12 a".
 */
package com.brabefen.arktube;

import java.util.Comparator;

class CustomStringComparator implements Comparator<String> {
    public int compare(String a, String b) {
        return compareLeadingNumbers(a, b);
    }

    public int compareLeadingNumbers(String str1, String str2) {
        // Needs a space; without one, substring(0, -1) throws.
        long num1 = Long.parseLong(str1.substring(0, str1.indexOf(" ")));
        long num2 = Long.parseLong(str2.substring(0, str2.indexOf(" ")));

        return Long.compare(num1, num2);
    }
}
