/*
 * The start: `mvn -B test -Dtest=Start` starts the stand-in server, launches MeshGuestActivity and
 * MainActivity as Android launches them, prints each screen's visible text and writes a picture
 * of each to target/<activity>.png.
 */
package com.welsaro.notes.nativeapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launch() throws Exception {
        Host.up();
        show(Robolectric.buildActivity(MeshGuestActivity.class).setup().get());
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static void show(Activity activity) throws Exception {
        Host.until(() -> true);
        View screen = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + " ==\n" + Host.text(screen));
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("picture: target/" + name + ".png");
    }
}
