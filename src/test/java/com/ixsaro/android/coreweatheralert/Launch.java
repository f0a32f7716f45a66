/*
 * Boots the app under Robolectric, finds the launcher activity through the package manager and
 * runs that activity through its start-up lifecycle. It then prints the activity's title and the
 * visible texts on screen, lays the window out at 480x800 and saves that drawing as a PNG. The
 * native graphics mode set on the class gives draw() real pixels to compress.
 */
package com.ixsaro.android.coreweatheralert;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Starts the app the way Android would: Robolectric creates the application from the manifest,
 * and the activity the manifest declares MAIN/LAUNCHER is launched. Prints what the screen shows
 * and writes a picture of it to target/launch.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns the intent for the activity the manifest marks
        // MAIN/LAUNCHER, and its component names the class to build. If the manifest had no
        // launcher, the result would be null and getComponent would throw.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the activity visible, so the view tree
        // exists before it is read below.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle() + " (" + activityClass.getSimpleName() + ")");
        printTexts(root);

        // EXACTLY specs force the decor view to 480x800, the same size as the bitmap created
        // below, so the drawing fills the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        // The path is relative to the working directory, so target/ must already exist there or
        // the stream constructor throws.
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first. A view that is INVISIBLE or GONE is skipped along with its whole
     * subtree. Each TextView with non-empty text is printed with a two-space indent; buttons are
     * TextViews, so their labels are printed too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
