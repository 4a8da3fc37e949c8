package delta.it.jcometapp.utility.sms;

import delta.it.jcometapp.trasporti.Ddt_Activity;

/**
 * Holds no state. Each method only forwards its arguments to the given Ddt_Activity, so a null
 * activity fails at the call.
 */
public final class ActivityPermissions {
    /**
     * Check if the app has been granted a permission
     * @param activity  origin activity
     * @param permission permission to check
     * @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
     */
    public static int checkPermission(final Ddt_Activity activity, final String permission) {
        return activity.checkSelfPermission(permission);
    }

    /**
     * Launch the request to grant permissions
     * @param activity Activity that summons the permission screen
     * @param permissions permissions to ask
     * @param requestCode Code that identifies the request
     */
    public static void requestPermissions(final  Ddt_Activity activity, final String [] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
