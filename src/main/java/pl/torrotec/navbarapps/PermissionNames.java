package pl.torrotec.navbarapps;

/**
 * This holds the C2D_MESSAGE permission name as a constant.
 */
public final class PermissionNames {

    public static final class C2dMessagePermission {

        public static final String C2D_MESSAGE = "com.example.navbarapps.permission.C2D_MESSAGE";
    } // end class C2dMessagePermission
} // end class PermissionNames
