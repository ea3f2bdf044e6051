/*
 * Loads OfficeServer from the file named by the office.data system property, or from the default
 * data file. It then writes the signed-in customer's details to the default shared preferences
 * before Home is built. Main-looper time and wall time then pass in 50 ms steps, so that server
 * answers arrive and their callbacks run before the screen is read. print walks the view tree
 * depth first, and the decor view is drawn at its laid-out size.
 */
package com.sydebex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import office.OfficeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app: Home under Robolectric against the office server stand-in; prints its texts and writes target/home.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        OfficeServer.start(System.getProperty("office.data", "stubs/office.json"));
        // The customer as the app's sign-in leaves them
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("usernamenamet", "Jo Bloggs").putString("usermailt", "jo@example.com")
                .putString("MOBILE_NOt", "07700900000").putString("customer_id", "1").commit();
        Home home = Robolectric.buildActivity(Home.class).setup().visible().get();
        // Both clocks advance: idleFor runs posted and delayed looper work, and sleep gives the
        // network threads real time. One hundred rounds of 50 ms make about five seconds.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View root = home.getWindow().getDecorView();
        System.out.println("Home shows:");
        print(root);
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist already.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }

    static void print(View view) {
        // A hidden view, or one with no part on screen, is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels are printed; empty texts are
        // not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
