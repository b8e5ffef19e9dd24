/*
 * Checks the app's first screens under Robolectric on a 360×640 dp screen with native graphics, so
 * real drawing takes place. The test moves the main looper's clock to let the splash hand over to
 * home. It then finds entries by their visible text and clicks the menu button to open the drawer.
 * Each state is also saved as a PNG under target for inspection.
 */
package com.talnemex.uupark.user;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.talnemex.uupark.user.activity.HomePageActivity;
import com.talnemex.uupark.user.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the splash screen, after its 2 s, opens the home screen with its entries and the side menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void splashOpensHomeWithEntriesAndMenu() throws Exception {
        // Clears statics left by earlier tests in the same JVM, so the app starts without a
        // session.
        TestSupport.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the main looper's clock past the splash delay, running its posted start of home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        // Home is built here from the intent the splash started.
        HomePageActivity home = TestSupport.next(splash, HomePageActivity.class);
        View root = home.getWindow().getDecorView();
        for (String entry : new String[]{"附近停车场", "联盟停车场", "扫码停车", "更多账单", "提现记录", "报销车船税"}) {
            assertNotNull(entry, TestSupport.withText(root, entry));
        }
        shot(root, "target/start.png");

        TestSupport.withText(root, "菜单").performClick();
        for (int i = 0; i < 20; i++) { // the drawer slides while it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // Holds only after the 20 steps of 50 ms, 1 s in all, have let the slide finish.
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.START));
        assertNotNull(TestSupport.withText(root, "我的钱包"));
        shot(root, "target/start-menu.png");
        System.out.println("Showing: " + home.getClass().getName() + " (pictures: target/start.png, target/start-menu.png)");
    }

    /**
     * Renders the current view tree into a bitmap of the root's size and writes it as a lossless
     * PNG; the target folder must already exist, or FileOutputStream throws.
     */
    private static void shot(View root, String file) throws Exception {
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
