/*
 * Starts the main screen under Robolectric with native graphics on a 360 by 640 dp screen, paints
 * its window into a bitmap and writes that as a PNG. It then prints every non-empty text in the
 * visible part of the view tree, so the saved image and the text list describe the same screen.
 */
package com.TelviLia.musik.rapper.BonezMC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as the launcher would (README: the start command), saves the screen
 * it shows as target/screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Audio488453 activity = new Host().launch(null);
        View root = activity.getWindow().getDecorView();
        // createBitmap needs a width and height above zero, which the decor view has once the
        // launch has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A screen.png system property overrides the path; getParentFile is null for a bare file
        // name, so a given path must name a directory.
        File png = new File(System.getProperty("screen.png", "target/screen.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder("Screen saved to " + png.getAbsolutePath() + "\n");
        collectTexts(root, texts);
        System.out.println(texts);
    }

    /**
     * A depth-first walk: a view that is not VISIBLE is skipped with all its children, and each
     * visible TextView with text adds one line indented by two spaces.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
