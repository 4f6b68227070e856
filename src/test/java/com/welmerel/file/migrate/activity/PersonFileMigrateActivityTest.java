package com.welmerel.file.migrate.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonFileMigrateActivityTest {

    private static final String NOTICE = "数据迁移中，请不要退出当前页面...";

    /**
     * The package's folders under external storage: obb is the root that migrateDir is taken
     * inside, and data is where the tree's contents land.
     */
    private final File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.alradex.minecraft200");
    private final File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.alradex.minecraft200");

    @Test
    public void copiesTheTreeIntoDataDeletesTheSourceAndFinishes() throws Exception {
        // 100 KiB of seeded random bytes take four 32 KiB reads (32 + 32 + 32 + 4), so the copy
        // spans more than one chunk.
        byte[] big = new byte[100 * 1024];
        new Random(7).nextBytes(big);
        write(new File(obb, "saves/big.bin"), big);
        write(new File(obb, "saves/a.txt"), "slot a".getBytes());
        write(new File(obb, "saves/profile/b.txt"), "slot b".getBytes());

        Activity activity = start("saves");
        // The progress dialog is already showing when start returns.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        awaitFinish(activity);

        // The contents of obb/saves land straight in the data folder: saves/big.bin becomes
        // big.bin and saves/profile/b.txt becomes profile/b.txt.
        assertArrayEquals(big, Files.readAllBytes(new File(data, "big.bin").toPath()));
        assertEquals("slot a", read(new File(data, "a.txt")));
        assertEquals("slot b", read(new File(data, "profile/b.txt")));
        // The whole source folder is removed after the copy, not just its files.
        assertFalse(new File(obb, "saves").exists());
        // The dialog's last message is the notice with (100%) appended once the copy is complete.
        assertEquals(NOTICE + "(100%)", shadowOf(progress).getMessage().toString());
    }

    @Test
    public void keepsAFileAlreadyAtTheDestination() throws Exception {
        write(new File(obb, "saves/a.txt"), "new".getBytes());
        // A file of the same name is already at the destination; the copy must leave it as it is
        // rather than overwrite it.
        write(new File(data, "a.txt"), "old".getBytes());

        awaitFinish(start("saves"));

        assertEquals("old", read(new File(data, "a.txt")));
    }

    @Test
    public void aRelaunchAfterACopyCutShortCopiesTheFileWhole() throws Exception {
        byte[] big = new byte[100 * 1024];
        new Random(7).nextBytes(big);
        write(new File(obb, "saves/big.bin"), big);
        Activity first;
        Map<Path, byte[]> cutShort;
        // The copy stops at its first progress post, one 32 KiB chunk in: what the data folder
        // holds then is what a run that died there leaves behind.
        synchronized (Looper.getMainLooper().getQueue()) {
            first = start("saves");
            // Polls every 10 ms until the data folder holds at least READ_BUFFER_SIZE bytes in
            // all, or until 10 seconds pass.
            long deadline = System.currentTimeMillis() + 10_000;
            do {
                Thread.sleep(10);
                cutShort = filesIn(data);
            } while (cutShort.values().stream().mapToInt(b -> b.length).sum() < PersonFileMigrateActivity.READ_BUFFER_SIZE
                    && System.currentTimeMillis() < deadline);
        }
        // Leaving the synchronized block lets the copy go on, so the first run completes and
        // deletes the source; of that run, only the snapshot taken above is kept.
        awaitFinish(first);
        // Reverse path order deletes each folder's entries before the folder itself, so the data
        // folder is emptied and removed, leaving only what the loop below restores.
        try (Stream<Path> paths = Files.walk(data.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        // Rebuilds the data folder as the cut-short run left it, under whatever file names that
        // run used, so the check holds however the activity marks an unfinished copy.
        for (Map.Entry<Path, byte[]> file : cutShort.entrySet()) {
            write(data.toPath().resolve(file.getKey()).toFile(), file.getValue());
        }
        // The first run deleted the source, so it is written again for the relaunch.
        write(new File(obb, "saves/big.bin"), big);

        awaitFinish(start("saves"));

        assertArrayEquals(big, Files.readAllBytes(new File(data, "big.bin").toPath()));
    }

    @Test
    public void keepsTheSourceWhenADestinationFolderCannotBeMade() throws Exception {
        write(new File(obb, "saves/profile/slot/b.txt"), "slot b".getBytes());
        // A plain file named profile sits where the copy needs the folder profile, so that folder
        // cannot be created.
        write(new File(data, "profile"), "not a folder".getBytes());

        awaitFinish(start("saves"));

        // After the failed step the source file must still be in place.
        assertEquals("slot b", read(new File(obb, "saves/profile/slot/b.txt")));
    }

    @Test
    public void finishesAtOnceWithoutASourceInsideTheObbFolder() throws Exception {
        // x/a.txt lies in Android/obb beside the package folder, so "../x" names a real folder
        // outside obb.
        File outside = new File(obb.getParentFile(), "x/a.txt");
        write(outside, "outside".getBytes());
        // obb itself exists, so "missing" fails only because obb/missing is absent.
        obb.mkdirs();
        // Three launches: one whose path escapes obb, one naming no existing folder and one with
        // no intent data at all; each must be finishing once setup returns.
        Activity[] activities = {
            start("../x"),
            start("missing"),
            Robolectric.buildActivity(PersonFileMigrateActivity.class).setup().get(),
        };
        for (Activity activity : activities) {
            assertTrue(activity.isFinishing());
        }
        // None of the three launches showed a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(data, "a.txt").exists());
        // The folder outside obb is neither copied nor deleted.
        assertTrue(outside.exists());
    }

    @Test
    public void backWhileCopyingShowsTheNoticeAndStays() throws Exception {
        write(new File(obb, "saves/big.bin"), new byte[100 * 1024]);
        Activity activity;
        // Holding the main queue's lock stops the copy at its first progress post, after at most
        // one 32 KiB chunk of the 100 KiB.
        synchronized (Looper.getMainLooper().getQueue()) {
            activity = start("saves");
            // Back is pressed while the copy is held partway through the file, so the activity is
            // still copying.
            activity.onBackPressed();
        }
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(NOTICE, shadowOf(notice).getMessage().toString());
        assertTrue(notice.isShowing());
        assertFalse(activity.isFinishing());
        // Lets the copy complete so its thread ends before the test does.
        awaitFinish(activity);
    }

    /**
     * Puts migrateDir unencoded into the query of the data URI, so "../x" reaches the activity as
     * given; setup() drives the activity through create, start and resume.
     */
    private static Activity start(String migrateDir) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonFileMigrateActivity.class)
                .setData(Uri.parse("app://migrate?migrateDir=" + migrateDir));
        return Robolectric.buildActivity(PersonFileMigrateActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper every 10 ms so the copy's posts run, until the activity finishes or 10
     * seconds pass, then fails if it has not finished.
     */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Creates missing parent folders first; Files.write then creates or truncates the file.
     */
    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /**
     * Maps each regular file under dir, keyed by its path relative to dir, to its bytes; folders
     * are left out, so empty ones are not recorded.
     */
    private static Map<Path, byte[]> filesIn(File dir) throws Exception {
        Map<Path, byte[]> files = new HashMap<>();
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(dir.toPath().relativize(path), Files.readAllBytes(path));
            }
        }
        return files;
    }

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset; the tests read only ASCII text with it.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
