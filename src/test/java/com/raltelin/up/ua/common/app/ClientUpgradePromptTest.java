package com.raltelin.up.ua.common.app;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;

import com.raltelin.up.ua.common.net.ConnectSteps;

import standin.host.JobSteps;

/**
 * The client upgrade: a server whose oldest accepted client is newer than this one
 * refuses the login, and the app offers to download the latest client; Yes opens its page.
 */
public class ClientUpgradePromptTest {

    @Test
    public void tooOldClientIsOfferedTheDownload() throws Exception {
        Path data = Files.createTempDirectory("standin-data");
        // `Files.walk` visits each directory before its contents, so directories are created
        // before the files copied into them.
        try (Stream<Path> files = Files.walk(new File("stubs/standin/data").toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Each path is resolved relative to the source root, so the copy has the same
                // layout.
                Path to = data.resolve(new File("stubs/standin/data").toPath().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path settings = data.resolve("standin.properties");
        // In Java regex `.` does not match a line break, so `.*` replaces only the rest of the
        // `client.minVersion` line.
        Files.write(settings, (new String(Files.readAllBytes(settings), "UTF-8")
                .replaceAll("client.minVersion=.*", "client.minVersion=1.07.9000")).getBytes("UTF-8"));
        System.setProperty("standin.data.dir", data.toString());

        String played = JobSteps.play(ConnectSteps.demo("tap Yes"));

        // Takes the last "menu Login" step, so the window covers only the attempt right before the
        // Yes.
        String prompt = played.substring(played.lastIndexOf("> menu Login"), played.indexOf("> tap Yes"));
        assertTrue(prompt, prompt.contains(
                "Client must be upgraded before\n  connecting to server. Do you want to\n  download the latest client now?"));
        assertTrue(played, played.contains(
                "no activity here handles Intent { act=android.intent.action.VIEW dat=https://www.vendor.example/"));
    }
}
