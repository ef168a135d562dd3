package com.raltelin.up.ua.android.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

import standin.host.JobSteps;
import standin.mgmt.MgmtServer;

/**
 * The app starts from its launcher, passes the launch gate and shows its first frame.
 * Left for longer than the policy's auth timeout, it asks at the gate again when it comes back.
 */
public class StartJobTest {

    @Test
    public void launcherReachesTheLoginFrameAndTheGateAgainAfterTheAuthTimeout() throws Exception {
        // The management stand-in hands out a copy of the policy with auth_timeout 1 (minute).
        JSONObject policy = new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/policy.json").toPath()), "UTF-8"));
        policy.getJSONObject("policy").put("auth_timeout", 1);
        File copy = File.createTempFile("policy", ".json");
        Files.write(copy.toPath(), policy.toString().getBytes("UTF-8"));
        Properties settings = new Properties();
        // The default settings are loaded first so that only the policy and key paths change and
        // every other setting keeps its value.
        settings.load(Files.newBufferedReader(new File(MgmtServer.DEFAULT_SETTINGS).toPath()));
        settings.setProperty("policy", copy.getAbsolutePath());
        settings.setProperty("key", new File("stubs/standin/mgmt/server-key.pem").getAbsolutePath());
        File file = File.createTempFile("mgmt", ".properties");
        settings.store(Files.newBufferedWriter(file.toPath()), null);
        MgmtServer mgmt = MgmtServer.start(file.toPath(), -1);
        // The gate steps are joined into one string, so the same sequence can be passed once at
        // the start and once after the long background.
        String gate = String.join("\n", JobSteps.GATE);
        String played;
        try {
            // The two background spells lie on either side of the one-minute timeout; the second
            // gate answers the prompt that only the longer spell should bring.
            played = JobSteps.play(gate, "background 30", "background 61", gate);
        } finally {
            mgmt.stop();
        }

        // Takes the screen from everything played before the first background, i.e. the frame the
        // first gate led to.
        String screen = JobSteps.lastScreen(played.substring(0, played.indexOf("\n> background 30")));
        assertTrue(screen, screen.contains("[MainActivity]"));
        assertTrue(screen, screen.contains("ExampleApp - Login"));
        String shorter = played.substring(played.indexOf("> background 30"), played.indexOf("> background 61"));
        assertFalse(shorter, shorter.contains("[ACAuthenticationProvider]"));
        // This window ends at the first wait step after "background 61", so the repeated gate must
        // include one; otherwise `indexOf` yields -1 and `substring` throws.
        String past = played.substring(played.indexOf("> background 61"), played.indexOf("> wait", played.indexOf("> background 61")));
        assertTrue(past, past.contains("[ACAuthenticationProvider]"));
        screen = JobSteps.lastScreen(played);
        assertTrue(screen, screen.contains("[MainActivity]"));
        assertTrue(screen, screen.contains("ExampleApp - Login"));
    }
}
