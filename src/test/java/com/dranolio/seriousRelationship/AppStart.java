/*
 * Starts the backend, points the app at it through a system property, and builds MainActivity
 * through its lifecycle. It then waits for the deck to fill before it reports the cards, any
 * activity launched on top and a rendered image of the window. The order matters: the property is
 * set before the activity is built, and the report runs only after the wait. There are no
 * assertions, so the run passes as long as nothing throws.
 */
package com.dranolio.seriousRelationship;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;

import com.dranolio.seriousRelationship.Main.MainActivity;
import com.dranolio.seriousRelationship.Utils.Cartas;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * Not a test: the README's start command. Launches the app's launcher activity in Robolectric
 * against the backend stand-in, prints what the screens show and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0);
        // The property is set before buildActivity, so code that runs during setup can read the
        // URL.
        System.setProperty("backend.url", backend.url());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeFlingAdapterView frame = main.findViewById(R.id.frame);
        // Work posted to the main looper runs only when the test idles it. The loop idles up to
        // 300 times with a 10 ms sleep each time, at least 3 s in all, and stops as soon as the
        // deck has a card. If the deck is still empty after that, the run carries on and prints no
        // cards.
        for (int i = 0; i < 300 && frame.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs anything that was posted after the first card appeared.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Resumed: " + main.getClass().getSimpleName() + " (" + backend.url() + ")");
        Adapter cards = frame.getAdapter();
        for (int i = 0; i < cards.getCount(); i++) {
            Cartas card = (Cartas) cards.getItem(i);
            System.out.println("  card " + (i + 1) + ": " + card.getName() + ", " + card.getAge() + ", " + card.getVille());
        }
        // Returns the earliest started intent that has not yet been taken, or null, which is
        // printed as "nothing".
        Intent onTop = shadowOf(main).getNextStartedActivity();
        System.out.println("Started on top: " + (onTop == null ? "nothing" : onTop.getComponent().getShortClassName()));

        View root = main.getWindow().getDecorView();
        // Sizing the bitmap from the decor view relies on setup() having laid the view out, and
        // NATIVE graphics mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException. PNG is lossless, so the quality argument of 100 has no effect.
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + png.getAbsolutePath());
        backend.stop();
    }
}
