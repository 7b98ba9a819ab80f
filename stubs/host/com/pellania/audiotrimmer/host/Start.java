// The start: stands in for a device's launcher. It runs the app in Robolectric, its host, and does
// only the host's part: registers the MediaStore and Contacts stand-ins, fills MediaStore from
// -Daudio.folder, grants the storage permissions, launches the launcher activity, waits for the list
// and saves a PNG of the screen to -Dscreenshot.dir (default target/screenshots).
//   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Daudio.folder=<dir>
package com.pellania.audiotrimmer.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(System.getProperty("audio.folder", ""));
        if (!folder.isDirectory()) throw new IllegalArgumentException("-Daudio.folder=<dir> names no folder");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        MediaStoreProvider.fill(app, folder);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
        if (ri == null) throw new IllegalStateException("no launcher activity in the manifest");
        launch.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        Activity activity = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        // The list loads on a background thread and posts its result to the main looper.
        int rows;
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            rows = c.getCount();
        }
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 200 && (i < 5 || listed(root) < rows); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();

        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, "main.png");
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println(out.getAbsolutePath());
    }

    /** The most items that any list on the screen holds. */
    private static int listed(View v) {
        int n = 0;
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            n = ((RecyclerView) v).getAdapter().getItemCount();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n = Math.max(n, listed(((ViewGroup) v).getChildAt(i)));
        }
        return n;
    }
}
