/*
 * Robolectric tests that start the app through its launcher intent and check which screen follows
 * the splash. With nothing stored, the splash starts nothing at first, then after two seconds
 * opens WelcomeActivity and finishes; that screen's add button leads to AddDeviceActivity. With a
 * device stored first, the first screen reached is MainActivity.
 */
package com.dalbeza.smartagriculture;

import static com.dalbeza.smartagriculture.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The launcher waits two seconds, then opens the first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoDeviceTheSplashOpensWelcomeAfterTwoSeconds() throws Exception {
        Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = open(main);
        assertTrue(splash instanceof SplashScreenActivity);
        // Checked before any time passes, so the test proves the splash waits instead of moving on
        // at once.
        assertNull(shadowOf(splash).getNextStartedActivity());
        pass(Duration.ofMillis(2000));
        Activity welcome = follow(splash);
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(splash.isFinishing());
        System.out.println("first screen: " + welcome.getClass().getSimpleName());

        welcome.findViewById(R.id.btn_add).performClick();
        assertTrue(follow(welcome) instanceof AddDeviceActivity);
    }

    @Test
    public void withADeviceStoredTheSplashOpensTheDeviceList() throws Exception {
        // Stored before launch so the splash finds a device and chooses MainActivity over
        // WelcomeActivity.
        storeDevice("一号棚");
        Activity first = launch();
        assertTrue(first instanceof MainActivity);
        System.out.println("first screen: " + first.getClass().getSimpleName());
    }
}
