package com.obsatra.messengerviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageSenderTest {
    /**
     * Each test gets a fresh folder for the watch's storage, so files copied in one test never
     * show up in another.
     */
    @Rule
    public TemporaryFolder watchFolder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests put pictures here, and a request is expected to list this folder.
     */
    private final File pictures =
            new File(Environment.getExternalStorageDirectory(), "Pictures/Messenger");
    private ServiceController<ImageSender> controller;
    private ImageSender sender;
    private SAPeerAgent watch;

    @Before
    public void setUp() {
        // Storage is readable and Messenger and the accessory framework are installed; tests take
        // one away to reach each failure reply.
        WatchRun.setUpPhone(app);
    }

    /** Android creates and binds the service; the watch comes in range. */
    private void start() {
        controller = Robolectric.buildService(ImageSender.class).create();
        // The binder hands back the controller's own instance, as startsBindsAndStops checks.
        sender = ((ImageSender.SenderBinder) controller.get().onBind(new Intent())).getService();
        // Building the peer puts it in the agent's range.
        watch = new SAPeerAgent(watchFolder.getRoot(), sender);
    }

    /** The watch connects and sends "request"; the main looper runs past the 2 s delay. */
    private void request() {
        start();
        watch.requestServiceConnection();
        watch.send(662, "request");
        idle();
    }

    private void idle() {
        // Two seconds covers the reply delay, and it also runs the stub's transfers that were
        // posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private File picture(String name, long modified) throws Exception {
        pictures.mkdirs();
        File file = new File(pictures, name);
        file.createNewFile();
        // The modification time decides which pictures count as newest.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void startsBindsAndStops() {
        start();
        assertSame(controller.get(), sender);
        controller.destroy();
    }

    @Test
    public void startWithoutAccessoryFramework() {
        // Without this package, initialization fails and a toast is expected; sendFile then
        // returns -1 even after the watch asks to connect.
        shadowOf(app.getPackageManager()).deletePackage("com.samsung.accessory");
        start();
        assertEquals("Cannot initialize, LIBRARY_NOT_INSTALLED.", ShadowToast.getTextOfLatestToast());
        watch.requestServiceConnection();
        assertEquals(-1, sender.sendFile("any"));
        controller.destroy();
    }

    @Test
    public void findsAndConnectsTheWatch() {
        start();
        // With no peer in range, connect is expected to show no toast.
        watch.leaveRange();
        sender.connect();
        assertEquals(0, ShadowToast.shownToastCount());
        // A new peer puts the watch back in range.
        watch = new SAPeerAgent(watchFolder.getRoot(), sender);
        sender.connect();
        assertEquals("Tap the first button to start", ShadowToast.getTextOfLatestToast());

        watch.requestServiceConnection();
        sender.connect(); // asks the stored watch again, no new search
        assertEquals(1, ShadowToast.shownToastCount());
        // Upper case is taken as a request too; with no pictures folder yet, the watch is answered
        // "init".
        watch.send(662, "REQUEST");
        idle();
        assertEquals(Arrays.asList("init"), watch.messages);

        // Once the connection is lost, sendFile returns -1.
        watch.loseConnection(1);
        assertEquals(-1, sender.sendFile("any"));
    }

    @Test
    public void pushesTheEightNewestPictures() throws Exception {
        List<String> newestFirst = new ArrayList<String>();
        // Times run from 9,000,000 ms down to 1,000,000 ms, so the eight newest are 9.jpeg down to
        // 2.jpeg.
        for (int i = 9; i >= 1; i--) {
            picture(i + ".jpeg", i * 1000000L);
            newestFirst.add(i + ".jpeg");
        }
        // This is the newest file, but it is not expected among the files sent.
        picture("0.jpg", 99000000L);
        request();
        // The reply is "am" followed by the number of pictures that will be sent.
        assertEquals(Arrays.asList("am8"), watch.messages);
        assertEquals(newestFirst.subList(0, 8), watch.files);
        assertTrue(new File(watchFolder.getRoot(), "9.jpeg").exists());
    }

    @Test
    public void pushesAllOfFewerPictures() throws Exception {
        picture("old.jpeg", 1000000L);
        picture("new.jpeg", 2000000L);
        request();
        assertEquals(Arrays.asList("am2"), watch.messages);
        assertEquals(Arrays.asList("new.jpeg", "old.jpeg"), watch.files);

        // The connection is lost within the 2 s after the next request.
        watch.send(662, "request");
        // The connection drops before the 2 s delay runs out, so no second "am2" may arrive.
        watch.loseConnection(1);
        idle();
        assertEquals(Arrays.asList("am2"), watch.messages);
    }

    @Test
    public void reportsThePhonesState() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        request();
        assertEquals(Arrays.asList("nopermission"), watch.messages);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        watch.send(662, "request");
        idle();
        assertEquals("init", watch.messages.get(1));
        assertEquals("Please chat using Messenger first", ShadowToast.getTextOfLatestToast());

        // A file where the folder should be can't be listed.
        pictures.getParentFile().mkdirs();
        // A plain file sits at the folder's path, so the listing is empty and the reply is "am0".
        pictures.createNewFile();
        watch.send(662, "request");
        idle();
        assertEquals("am0", watch.messages.get(2));

        // Without Messenger, the reply is "nomessenger" and its store page is opened; a service
        // has no task of its own, so FLAG_ACTIVITY_NEW_TASK is expected.
        shadowOf(app.getPackageManager()).deletePackage("com.facebook.orca");
        watch.send(662, "request");
        idle();
        assertEquals("nomessenger", watch.messages.get(3));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.facebook.orca", store.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.getFlags());
    }

    @Test
    public void sendsAndCancelsTransfers() throws Exception {
        request();
        String path = picture("a.jpeg", 1000000L).getPath();
        // Transfer ids start at 1, so a queued transfer gives a positive id.
        assertTrue(sender.sendFile(path) > 0);
        idle();
        assertEquals(Arrays.asList("a.jpeg"), watch.files);

        // The cancelled transfer is never copied. Leaving range before the looper runs must also
        // stop the next transfer, so only the first copy counts.
        sender.cancelFileTransfer(sender.sendFile(path));
        sender.sendFile(path);
        watch.leaveRange();
        idle();
        assertEquals(1, watch.files.size());

        // Nothing is pending by now, so the result is ERROR_TRANSACTION_NOT_FOUND.
        sender.cancelAllTransactions();
        assertEquals("onCancelAllCompleted : ERROR_TRANSACTION_NOT_FOUND.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handsTransferEventsToTheFileAction() throws Exception {
        final List<String> events = new ArrayList<String>();
        request();
        sender.registerFileAction(new ImageSender.FileAction() {
            public void onFileActionProgress(long progress) {
                events.add("progress " + progress);
            }

            public void onFileActionTransferComplete() {
                events.add("complete");
            }

            public void onFileActionCancelAllComplete() {
                events.add("cancel all");
            }

            public void onFileActionError() {
                events.add("error");
            }
        });
        sender.sendFile(picture("a.jpeg", 1000000L).getPath());
        // The missing file makes the copy fail, so it ends in "error" after the first file's
        // progress and completion.
        sender.sendFile(new File(pictures, "missing.jpeg").getPath());
        idle();
        assertEquals(Arrays.asList("progress 100", "complete", "error"), events);
    }
}
