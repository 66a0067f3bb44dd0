/*
 * Resolves the launcher activity from the package manager's launch intent instead of naming a
 * class, so the run follows whatever the manifest declares. After waiting for any recycler list to
 * fill, it prints the visible texts and image descriptions depth first, then draws the decor view
 * into an ARGB_8888 bitmap saved as a PNG. Native graphics mode makes that drawing produce real
 * pixels.
 */
package com.alratia.lagusunda.terlengkap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does, with Robolectric as the device: launches the manifest's
 * launcher activity, prints what the screen shows and writes a picture of it to
 * target/screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // The launch intent comes from the manifest's launcher entry; if the manifest declares
        // none it is null and the next line throws.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        RecyclerView list = findList(root);
        // A screen without a recycler list skips the wait at once. The result is ignored, so a
        // list that stays empty is still printed and drawn after ten seconds.
        host.waitFor(() -> list == null || (list.getAdapter() != null && list.getAdapter().getItemCount() > 0), 10_000);

        System.out.println("=== " + launcher.getSimpleName() + " ===");
        print(root);
        // The bitmap takes the decor view's laid-out size, which setup() produced by making the
        // activity visible.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Depth-first search that returns the first RecyclerView, or null.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints each shown text and control, in screen order. */
    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so returning here skips the
        // whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, and an image is printed only when it has a content description,
        // shown in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
