package pl.torrotec.navbarapps.utils;

/**
 * Decodes nothing: returns its argument as is.
 */
public class XorStringCipher {

    /**
     * This returns the very String instance it was given.
     */
    public static String xorDecode(String encoded) {
        return encoded;
    }
}
