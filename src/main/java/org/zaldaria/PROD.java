/*
 * Holds version constants; VERSION becomes the published API document version.
 */
package org.zaldaria;

public class PROD {
    public final static String VERSION = "26.3.0000";
    public final static String VERSION_SQL = "upgrade_260301";
}
