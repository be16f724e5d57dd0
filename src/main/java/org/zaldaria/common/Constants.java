/*
 * Shared string constants: resource names, separator characters, a NONE marker and relative paths
 * to RSA public and private key files in PEM form.
 */
package org.zaldaria.common;

public class Constants {

    public static String RESOURCE_LICENSE = "license";
    public static String RESOURCE_AVATARS = "avatars";
    public static String RESOURCE_PAYMENT = "payment";
    public static String DOT = ".";
    public static String UNDERLINE = "_";
    public static String NONE = "NONE";

    public static String PUBLIC_KEY_RSA = "keys/public_key_for_rsa.pem";
    public static String PRIVATE_KEY_RSA = "keys/private_key_for_rsa.pem";

}
