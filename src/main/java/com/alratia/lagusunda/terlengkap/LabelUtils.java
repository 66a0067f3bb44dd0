package com.alratia.lagusunda.terlengkap;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public final class LabelUtils {

    private LabelUtils() {
    }

    /**
     * The label of the activity listed at index in R.array.activity_000_classes (class names
     * relative to the package). The application label when the index is -1 or the lookup fails.
     */
    public static String getActivityLabel(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        // A negative index skips the lookup and gives the application label.
        if (index >= 0) {
            try {
                String[] classes = context.getResources()
                    .getStringArray(R.array.activity_000_classes);
                // An index past the end of the array falls through to the application label, the
                // same as -1.
                if (index < classes.length) {
                    String packageName = context.getPackageName();
                    ComponentName component = new ComponentName(packageName,
                        packageName + "." + classes[index]);
                    // loadLabel gives the application label when the activity declares none of its
                    // own.
                    return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException exc) {
                // Fall back to the application label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
