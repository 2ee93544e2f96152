/*
 * Replays the first-launch steps file through Runner.run, capturing everything it prints in
 * memory, on a device whose locale is zh-rCN. From that output it keeps only the "screen: " lines
 * and checks that they follow the expected sequence: welcome and privacy dialog, three guide
 * pages, two permission prompts and a Bluetooth prompt, each answered from
 * PermissionGuideActivity, then the main screen. It then checks that the privacy and guide flags
 * were saved under their version keys.
 */
package com.wellelio.nutapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.UIBuildFlavorUtils;
import com.wellelio.nutapp.ui.WelcomeActivity;
import com.wellelio.nutapp.util.PrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Through the start's runner, with the README's steps: the first launch on a phone in China. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = NutTrackerApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchJobTest {
    @BeforeClass
    public static void startWorld() throws Exception {
        // Runner.startWorld returns at once if its server already exists, so this class and Runner
        // can share one server and broker in a single JVM.
        Runner.startWorld();
    }

    @Test
    public void firstLaunchGoesThroughPrivacyGuideAndPermissionsToMainScreen() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The steps path is relative to the working directory. The stream autoflushes and is
        // written in UTF-8, so the same charset must be used when decoding it.
        Runner.run(Files.readAllLines(Paths.get("tools/first-launch.steps")), new PrintStream(out, true, "UTF-8"));

        List<String> screens = new ArrayList<>();
        for (String line : out.toString("UTF-8").split("\n")) {
            if (line.startsWith("screen: ")) {
                // Keeps what follows the prefix, so "screen: GuidePageActivity" becomes
                // "GuidePageActivity".
                screens.add(line.substring("screen: ".length()));
            }
        }
        // Order and repeats both matter. Each of the three swipes shows GuidePageActivity again,
        // and every system prompt is followed by PermissionGuideActivity once the prompt is
        // answered.
        assertEquals(Arrays.asList(
                "WelcomeActivity",
                "WelcomeActivity BaseDialogFragment",
                "GuidePageActivity",
                "GuidePageActivity",
                "GuidePageActivity",
                "PermissionGuideActivity, over GuidePageActivity",
                "(system) permission request [android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT]: allow | deny",
                "PermissionGuideActivity, over GuidePageActivity",
                "(system) turn Bluetooth on: allow | deny",
                "PermissionGuideActivity, over GuidePageActivity",
                "(system) permission request [android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION]: allow | deny",
                // no user yet: the main screen opens the sign-in screen over itself
                "LoginActivity LoginWithEmailFragment, over MainActivity"), screens);

        Context app = RuntimeEnvironment.getApplication();
        // Accepting the privacy dialog stores true under the key returned by getPrivacyVersion.
        // With a false default, a missing key fails the check.
        assertTrue(app.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .getBoolean(WelcomeActivity.getPrivacyVersion(), false));
        assertTrue(PrefUtils.isPrivacyAuthorized(app));
        // The guide counts as seen only under the current guide version key, so changing that
        // version makes the guide show again.
        assertTrue(app.getSharedPreferences("guide_prefs", Context.MODE_PRIVATE)
                .getBoolean(UIBuildFlavorUtils.getGuidePageVersion(), false));
    }
}
