package com.obsatra.messengerviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The start: ImageSender in its host, Robolectric standing for the phone and stubs/ for the watch.
 * mvn -q test -Dtest=WatchRun [-Dpictures=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRun {
    /** The phone as its user has it: storage readable, Messenger and the accessory framework. */
    static void setUpPhone(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        install(app, "com.facebook.orca");
        install(app, "com.samsung.accessory");
    }

    private static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        // Without -Dpictures, the folder is never made, so the run shows the reply for a phone
        // without pictures.
        String pictures = System.getProperty("pictures", "");
        if (!pictures.isEmpty()) {
            File messenger = new File(Environment.getExternalStorageDirectory(), "Pictures/Messenger");
            messenger.mkdirs();
            for (File file : new File(pictures).listFiles()) {
                // COPY_ATTRIBUTES keeps modification times, which decide which pictures count as
                // newest.
                Files.copy(file.toPath(), new File(messenger, file.getName()).toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        ServiceController<ImageSender> controller = Robolectric.buildService(ImageSender.class).create();
        ImageSender sender = ((ImageSender.SenderBinder) controller.get().onBind(new Intent())).getService();
        SAPeerAgent watch = new SAPeerAgent(Files.createTempDirectory("watch").toFile(), sender);
        // Connect searches first, then the watch asks for the connection and sends a request on
        // channel 662.
        sender.connect();
        watch.requestServiceConnection();
        watch.send(662, "request");
        // Run past the 2 s delay so the reply and every posted transfer have finished before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        for (String message : watch.messages) {
            System.out.println("watch received: " + message);
        }
        for (String file : watch.files) {
            System.out.println("watch got file: " + file);
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The text is read from the toast's shadow by reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        controller.destroy();
    }
}
