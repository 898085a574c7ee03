package es.garriren.netip.service_tasks.current_sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import es.garriren.netip.PlayerHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CurrentSyncCheckerTest {

    private static String write(String name, String text) throws Exception {
        File f = PlayerHost.file("media/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void damagedAndMissingFilesAreMarkedRemovedForTheNextSync() throws Exception {
        String good = write("good.txt", "good");
        write("bad.txt", "damaged");
        write("current-sync.json", "{}");
        write("current-sync.hashes", "{\"good.txt\":{\"hash\":\"" + good + "\"},\"bad.txt\":{\"hash\":\"" + good + "\"},"
                + "\"gone.txt\":{\"hash\":\"" + good + "\"},\"skip.txt\":{\"hash\":\"x\",\"needChecker\":false}}");
        CurrentSyncChecker checker = new CurrentSyncChecker(null, null, true, false);
        checker.run();
        Map<String, String> check = checker.getMapCheck();
        assertEquals("CORRECT", check.get("good.txt"));
        assertTrue(check.get("bad.txt").startsWith("WRONG,"));
        assertEquals("REMOVED", check.get("gone.txt"));
        assertEquals(3, check.size());
        assertFalse(PlayerHost.file("media/bad.txt").exists());
        assertFalse(PlayerHost.file("media/current-sync.json").exists());
        String hashes = new String(Files.readAllBytes(PlayerHost.file("media/current-sync.hashes").toPath()), StandardCharsets.UTF_8);
        assertTrue(hashes.contains("\"bad.txt\":{\"hash\":\"REMOVED\"") && hashes.contains("\"gone.txt\":{\"hash\":\"REMOVED\"") && hashes.contains(good));
    }
}
