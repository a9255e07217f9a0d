/*
 * Holds two compile-time string constants: a version name and a company label.
 */
package com.ixtavan.baijiashilian.liveplayer;

public final class ConfigInfo {

    public static final String VERSION_NAME = "1.1.249";
    public static final String COMPANY = "baijiashilian";
}
