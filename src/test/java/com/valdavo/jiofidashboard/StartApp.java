/*
 * Runs the app by hand rather than as a check. It makes no assertions; it only prints the chosen
 * screen's visible text and writes a PNG of that screen.
 */
package com.valdavo.jiofidashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.file.Paths;

/**
 * Starts the router stand-in and the app with Robolectric as its host, lets the dashboard run for
 * some seconds, then prints what it shows and saves a picture of it as target/MainActivity.png.
 * -Drouter.state names another state file, -Dseconds how long to run, and -Dopen=AccessControl
 * goes on to Access Control, logs in and shows that screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The router reads the state file directly, by default stubs/router/router.properties,
        // with no overrides.
        AppHost.startRouter(Paths.get(System.getProperty("router.state", "stubs/router/router.properties")));
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // -Dseconds defaults to 6, and the run goes through AppHost so polls and replies happen as
        // they would in use.
        AppHost.runFor(Long.getLong("seconds", 6) * 1000);
        Activity shown = dashboard;
        if ("AccessControl".equals(System.getProperty("open"))) {
            // Touches Access Control, then Login with the credentials that the dialog offers.
            dashboard.findViewById(R.id.accessControl).performClick();
            shown = Robolectric.buildActivity(AccessControl.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Three seconds lets the login reply arrive before the screen is captured.
            AppHost.runFor(3000);
        }

        View root = shown.getWindow().getDecorView();
        String name = shown.getClass().getSimpleName();
        System.out.println("--- " + name + " shows:");
        print(root);
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writing fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- Saved target/" + name + ".png");
    }

    private static void print(View view) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too and are left out, so only labels and values print.
        if (view instanceof TextView && !(view instanceof Button)) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
