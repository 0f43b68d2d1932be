/*
 * Holds the SDK version name and a prefixed full name built from it.
 */
package com.alviro.sdk;

public class Version {

    public static final String NAME = "5.3.0";
    public static final String FULL_NAME = "AlviRo" + "SDK" + "And" + "_v" + NAME;

    Version() {
    }
}
