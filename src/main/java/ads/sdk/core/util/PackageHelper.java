/*
 * Wraps PackageManager and Intent calls for an ad's app action: checking whether a package is
 * installed, launching it, and handing a downloaded APK to the system installer.
 */
package ads.sdk.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class PackageHelper {
    public static boolean isInstalled(Context context, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is what produces the false answer.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // A package without a launcher activity yields null, and then nothing is started.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /** Hands the APK, in the cache folder, to the installer through the app's FileProvider. */
    public static void installApk(Context context, String path) {
        // The authority must match a FileProvider declared as package name plus .fileprovider, and
        // the file must lie in a folder that provider shares; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        context.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
