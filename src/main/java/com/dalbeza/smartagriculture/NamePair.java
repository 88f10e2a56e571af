/*
 * Plain holder of two public strings, with no behaviour of its own.
 */
package com.dalbeza.smartagriculture;

public class NamePair {
    public String first;
    public String second;
}
