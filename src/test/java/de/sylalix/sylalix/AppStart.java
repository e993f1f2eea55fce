/*
 * Starts MainActivity under Robolectric with native graphics and waits until the header title no
 * longer begins with the default title. It then draws the whole window into a bitmap and writes it
 * to target/screen.png. The wait uses AppTestCase.waitFor, so the test fails after ten seconds if
 * no loaded title appears.
 */
package de.sylalix.sylalix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the API stand-in on loopback, then MainActivity under Robolectric,
 * the app's host here. The screen it shows is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the current event", () -> {
            TextView title = activity.findViewById(R.id.header_title);
            return title != null && !title.getText().toString().startsWith(activity.getString(R.string.default_title));
        });

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup, so the picture covers the full
        // window as it was laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
