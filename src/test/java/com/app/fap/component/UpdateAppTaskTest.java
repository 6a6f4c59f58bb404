/*
 * Runs UpdateAppTask twice against the local FapServer. A missing APK must end in a dialog with an
 * error message and a close button. An existing APK must be written to the public Download folder
 * under a name built from the version, and an install intent must point at that file. The activity
 * must then be finishing.
 */
package com.app.fap.component;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

public class UpdateAppTaskTest extends FapTestCase {

    @Test
    public void downloadsTheApkAndReportsItsPathOrTheFailure() throws Exception {
        // As on a phone, the public Download folder is inside the external storage (FileProvider's root).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity main = startMain(connectJean());
        // The base URL contains api/. Replacing that part points the task at the server's apk/
        // path, here at a file name the server does not serve.
        new UpdateAppTask(main, "0.0.81.0", main).execute(server.getBaseUrl().replace("api/", "apk/absent.apk"));
        // The close button stands for the end of the task, so the text is read only after the
        // failure has been reported.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose) != null);
        TextView failure = ShadowDialog.getLatestDialog().findViewById(R.id.textViewQuestion);
        assertTrue(failure.getText().toString().startsWith("Une erreur est survenue"));

        new UpdateAppTask(main, "0.0.81.0", main).execute(server.getBaseUrl().replace("api/", "apk/fap.apk"));
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FAP_Version_0.0.81.0.apk");
        assertEquals(apk.getName(), install.getData().getLastPathSegment());
        // The bytes on disk must equal what the server holds, so a cut-off download fails the
        // test.
        assertArrayEquals(server.getApkBytes(), Files.readAllBytes(apk.toPath()));
        assertTrue(main.isFinishing());
    }
}
