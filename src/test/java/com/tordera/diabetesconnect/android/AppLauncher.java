/*
 * main sets the Robolectric system properties, starts StubServer on port 8080, runs the start test
 * through JUnitCore, stops the server and exits with 0 only if the run succeeded. start opens the
 * launcher activity via launch and walks the decor view's tree to print its visible texts.
 * Depending on NATIVE_GRAPHICS, it then renders the screen either through an Android Canvas into a
 * bitmap or through drawBoxes into a Java2D image, and both are saved to SCREENSHOT.
 */
package com.tordera.diabetesconnect.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * The start: runs the app in Robolectric as Android does (the manifest's Application, then its
 * launcher activity) beside the server stand-in on 127.0.0.1:8080, prints the texts the screen
 * shows and writes a PNG of it to target/screen.png. Robolectric's native graphics draw the screen where
 * its native runtime exists (not on Linux Arm); elsewhere the views' boxes and texts are drawn with Java2D.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static final String SCREENSHOT = "target/screen.png";

    /**
     * False only when the OS name starts with Linux and the architecture is aarch64 or arm64. It
     * picks both the graphics mode in main and the drawing path in start.
     */
    private static final boolean NATIVE_GRAPHICS = !(System.getProperty("os.name").startsWith("Linux")
            && System.getProperty("os.arch").matches("aarch64|arm64"));

    public static void main(String[] args) throws Exception {
        // Both properties are set before JUnitCore runs the class, so they are in place when the
        // Robolectric runner starts.
        System.setProperty("robolectric.graphicsMode", NATIVE_GRAPHICS ? "NATIVE" : "LEGACY");
        System.setProperty("robolectric.usePreinstrumentedJars", "false"); // as the tests run (surefire's argLine)
        StubServer server = StubServer.start(8080);
        Result result = JUnitCore.runClasses(AppLauncher.class);
        server.stop();
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public static Activity launch() {
        // The package manager resolves the launch intent from the manifest's launcher entry.
        // activityClass reads its component, so the manifest needs such an entry.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes the activity through create, start and resume and makes it visible. Idling
        // the main looper then runs the work it posted, so the screen is complete before it is
        // read.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        View root = launch().getWindow().getDecorView();
        printTexts(root);
        if (NATIVE_GRAPHICS) {
            // The bitmap takes the decor view's laid-out size, and Bitmap.createBitmap rejects a
            // width or height of 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(SCREENSHOT)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } else {
            BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            // A new TYPE_INT_RGB image starts black and drawBoxes paints no backgrounds, so the
            // image is filled white first.
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            drawBoxes(root, g);
            ImageIO.write(image, "png", new File(SCREENSHOT));
        }
        System.out.println("screen: " + SCREENSHOT);
    }

    /** Java2D picture of the visible views: buttons as grey boxes, texts at their places. */
    private static void drawBoxes(View view, Graphics2D g) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        // Window coordinates place each view absolutely, so the recursion needs no offsets from
        // the parents.
        view.getLocationInWindow(at);
        if (view instanceof android.widget.Button) {
            g.setColor(java.awt.Color.LIGHT_GRAY);
            g.fillRect(at[0], at[1], view.getWidth(), view.getHeight());
        }
        // A Button is also a TextView, so its label lands on the grey box drawn just before. The
        // text baseline sits at the view's vertical middle.
        if (view instanceof TextView) {
            g.setColor(java.awt.Color.BLACK);
            g.drawString(((TextView) view).getText().toString(), at[0] + view.getPaddingLeft(), at[1] + view.getHeight() / 2);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawBoxes(((ViewGroup) view).getChildAt(i), g);
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
