package pl.torrotec.navbarapps.utils;

/**
 * Whether saved navigation-bar images live in the app's "navigationbars" folder (true) or in
 * the older cache/navigationbars folder (false); see NavbarUtils.getNavigationBarFile.
 */
public class FileMigration {
    /**
     * This is mutable and process-wide. Starting true selects the newer folder.
     */
    public static boolean active = true;
}
