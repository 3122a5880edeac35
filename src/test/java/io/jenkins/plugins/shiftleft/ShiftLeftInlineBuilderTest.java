/*
 * Runs ShiftLeftInlineBuilder.perform end to end against a local ScanService on a free port, then
 * checks what the step logs and throws. Each test writes templates and a file list into a
 * temporary workspace. It then calls perform through the helper with build number 7 and the
 * credentials given as build parameters, which Run merges into the environment. Tests that need
 * other token, scan or submit timings stop the service made in setup and start their own, so the
 * teardown always stops the one in use.
 */
package io.jenkins.plugins.shiftleft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scanservice.ScanService;

/**
 * Runs the step as Jenkins does against the scanning service stand-in on localhost. Every status poll of the
 * step waits 30 seconds, so each scanned file costs at least that.
 */
public class ShiftLeftInlineBuilderTest {

    private static final String VIOLATING_TF = "resource \"aws_security_group\" \"web\" {\n" +
            "  ingress {\n    cidr_blocks = [\"0.0.0.0/0\"]\n  }\n}\n";

    /**
     * Matches none of the three ScanService policy patterns, so its scan completes with no
     * violations.
     */
    private static final String CLEAN_YAML = "Resources:\n  Bucket:\n    Type: AWS::S3::Bucket\n";

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private ScanService service;

    @Before
    public void startService() throws IOException {
        // Port 0 picks a free port; tokens live an hour, scans finish at once, and submits are
        // never refused.
        service = new ScanService(0, "alice", "secret", "tenant-1", 3600, 0, 0);
    }

    @After
    public void stopService() {
        service.stop();
    }

    private void write(String fileName, String content) throws IOException {
        Files.write(new File(workspace.getRoot(), fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Build number 7 is why every list is named shift_left_7.txt; the lambda serves as the
     * TaskListener's getLogger, so everything the step prints ends up in log.
     */
    private void perform(boolean enableShiftLeft, String cloudServiceProvider, String password) throws Exception {
        PrintStream logger = new PrintStream(log, true, StandardCharsets.UTF_8);
        new ShiftLeftInlineBuilder(enableShiftLeft, cloudServiceProvider, "http://localhost:" + service.port())
                .perform(new Run<>(7, Map.of("MVISION_USERNAME", "alice",
                                "MVISION_PASSWORD", password, "BPS-TENANT-ID", "tenant-1")),
                        new FilePath(workspace.getRoot()), new Launcher(), () -> logger);
    }

    @Test
    public void scanWithViolationsFailsTheBuildNamingOnlyTheViolatedFile() throws Exception {
        service.stop();
        // app.yaml is submitted 30 seconds after main.tf, so it gets 429 and is submitted again a minute later.
        service = new ScanService(0, "alice", "secret", "tenant-1", 3600, 0, 45);
        write("main.tf", VIOLATING_TF);
        write("app.yaml", CLEAN_YAML);
        // notes.md carries violating text, yet the log must never mention it, so the step passes
        // over such a file without scanning it.
        write("notes.md", VIOLATING_TF);
        write("shift_left_7.txt", "main.tf\napp.yaml\nnotes.md\n");
        ShiftLeftInlineException failure = assertThrows(ShiftLeftInlineException.class,
                () -> perform(true, "AWS", "secret"));
        assertEquals("Failing the build, since violations were found for the files: main.tf.",
                failure.getMessage());
        assertTrue(log.toString().contains("ERROR: 1 violations were found for the file: main.tf. " +
                "Violated the policies: [Ingress must not be open to 0.0.0.0/0]"));
        assertTrue(log.toString().contains("No violations were found for the file: app.yaml"));
        assertFalse(log.toString().contains("notes.md"));
    }

    @Test
    public void scanWithNoViolationsReturnsNormally() throws Exception {
        write("app.yaml", CLEAN_YAML);
        write("shift_left_7.txt", "app.yaml\n");
        perform(true, "AWS", "secret");
        assertTrue(log.toString().contains("No violations were found for the file: app.yaml"));
    }

    @Test
    public void disabledStepOnlyLogsThatItIsNotEnabled() throws Exception {
        perform(false, "AWS", "secret");
        // Only this one line may be printed: no list is read and no token is fetched.
        assertEquals("Shift Left Inline Integration is not Enabled" + System.lineSeparator(), log.toString());
    }

    @Test
    public void missingListFailsTheStepAndEmptyListAsksForNoToken() throws Exception {
        ShiftLeftInlineException failure = assertThrows(ShiftLeftInlineException.class,
                () -> perform(true, "AWS", "secret"));
        assertTrue(failure.getMessage().startsWith("File: " + workspace.getRoot() + File.separator +
                "shift_left_7.txt does not exist."));
        // Both runs share the log, so the check below also covers the failed first run.
        write("shift_left_7.txt", "");
        perform(true, "AWS", "secret");
        assertFalse(log.toString().contains("access token"));
    }

    @Test
    public void wrongCredentialsFailToFetchTheToken() throws Exception {
        write("app.yaml", CLEAN_YAML);
        write("shift_left_7.txt", "app.yaml\n");
        ShiftLeftInlineException failure = assertThrows(ShiftLeftInlineException.class,
                () -> perform(true, "AWS", "wrong"));
        assertEquals("Unable to fetch access token for user: alice", failure.getMessage());
    }

    @Test
    public void failureFromTheServiceEndsTheStep() throws Exception {
        write("app.yaml", CLEAN_YAML);
        write("shift_left_7.txt", "app.yaml\n");
        // The service compares the provider in lower case and echoes it back, so oracle here shows
        // that the step lowers Oracle before sending it.
        assertEquals("Unsupported cloud service provider: oracle", assertThrows(ShiftLeftInlineException.class,
                () -> perform(true, "Oracle", "secret")).getMessage());
        // An empty file reaches the service with blank content, and the service's status answer
        // reports that as a Failure.
        write("empty.json", "");
        write("shift_left_7.txt", "empty.json\n");
        assertEquals("The file: empty.json is empty", assertThrows(ShiftLeftInlineException.class,
                () -> perform(true, "AWS", "secret")).getMessage());
    }

    @Test
    public void scanInProgressIsPolledAgainAndAnExpiredTokenIsRenewed() throws Exception {
        service.stop();
        // The first poll comes at 30 seconds, inside both times; the second at 60 finds the token expired.
        service = new ScanService(0, "alice", "secret", "tenant-1", 40, 40, 0);
        write("app.yaml", CLEAN_YAML);
        write("shift_left_7.txt", "app.yaml\n");
        perform(true, "AWS", "secret");
        String output = log.toString();
        assertTrue(output.contains("The scan of the file: app.yaml is in progress"));
        // Splitting with limit -1 keeps trailing empty pieces, so two occurrences give three
        // pieces and a count of 2: one token at the start, and one after the 401 at the 60-second
        // poll.
        assertEquals(2, output.split("Successfully received the access token", -1).length - 1);
        assertTrue(output.contains("No violations were found for the file: app.yaml"));
    }
}
