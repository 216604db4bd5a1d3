/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package tw.midaren.premier;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "tw.midaren.premier.permission.C2D_MESSAGE";
    };

};
