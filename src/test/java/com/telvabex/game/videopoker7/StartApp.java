/*
 * Launches the manifest's launcher activity with a MAIN intent, as the launcher would. It then
 * saves a PNG of the start screen and another of the board after Start game is tapped. Native
 * graphics mode draws real pixels, and the qualifiers fix the screen size and density of the
 * pictures.
 */
package com.telvabex.game.videopoker7;

import static com.telvabex.game.videopoker7.Play.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The host's part, as Android does it: starts the launcher activity of the manifest, shows the
// start screen, taps Start game and shows the board. Run by the README's start command only.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the intent finds the activity that the app's package declares for MAIN and
        // LAUNCHER, so no class is named here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        idle(1);
        screen(activity, "start.png");
        tap(activity.findViewById(R.id.tStartGame));
        // Five seconds of looper time let the board's animations finish before the picture is
        // taken.
        idle(5);
        screen(activity, "board.png");
    }

    private static void screen(Activity activity, String name) throws IOException
    {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the window's decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        // Creates target/screens if it is absent, relative to the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
