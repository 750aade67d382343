/*
 * Starts MapActivity the way Device.start does, prints every visible text and the latest toast,
 * then renders the decor view to a PNG. It asserts nothing, so it fails only if start-up or
 * writing the file throws.
 */
package com.tordatia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric as Android starts it, prints the texts on screen and
 * writes target/start.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MapActivity activity = Device.start();
        View window = activity.getWindow().getDecorView();
        for (String text : Device.texts(window)) {
            System.out.println("screen: " + text);
        }
        if (Device.toast() != null) {
            System.out.println("toast: " + Device.toast());
        }
        // The window must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("window drawn to target/start.png");
    }
}
