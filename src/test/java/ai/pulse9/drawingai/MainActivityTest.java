/*
 * Robolectric tests that drive MainActivity end to end: first-start seeding, photo picking into
 * StyleActivity, and the result list with its download and delete buttons. Results are produced by
 * running resultActivity through ResultActivityTest.upload against StyleServer, which records rows
 * under the user's download node that MainActivity's listener then shows. Each test starts from an
 * emptied test node; value reads the database and waitFor runs the main looper until a condition
 * holds.
 */
package ai.pulse9.drawingai;

import static ai.pulse9.drawingai.ResultActivityTest.upload;
import static ai.pulse9.drawingai.ResultActivityTest.value;
import static ai.pulse9.drawingai.StyleActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import styleserver.StyleServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private String uid;

    /**
     * setup() runs create, start and resume; the UID is then read from the same preferences
     * MainActivity wrote, so a second start keeps it.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        uid = activity.getPreferences(Context.MODE_PRIVATE).getString("UID", null);
    }

    /**
     * Gives null for a row that is not laid out yet, so waits check for null first.
     */
    private RecyclerAdapter.ViewHolder row(int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return (RecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    //스타일 서버가 기록한 결과 하나가 있는 사용자
    private void startWithResult() throws Exception {
        // The server runs only for this upload; upload returns once the progress bar is gone, by
        // which time the row is written.
        StyleServer.start();
        start();
        upload(uid, 7);
        StyleServer.stop();
    }

    private void assertRemoved() {
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(((Map<?, ?>) value("test/" + uid + "/download")).isEmpty());
    }

    @Before
    public void setUp() {
        // Picasso takes its Context from this provider, which Robolectric does not create by
        // itself.
        Robolectric.setupContentProvider(PicassoProvider.class, "ai.pulse9.drawingai.com.squareup.picasso");
        FirebaseDatabase.getInstance().getReference("test").removeValue();
    }

    @Test
    public void startGivesNewUserThreeUploads() {
        start();
        assertEquals(3, value("test/" + uid + "/count"));
        // Lowering the count and starting again shows that a known UID is not seeded anew.
        FirebaseDatabase.getInstance().getReference("test/" + uid + "/count").setValue(1);
        start();
        assertEquals(1, value("test/" + uid + "/count"));
    }

    @Test
    public void pickedPhotoOpensStyleActivity() throws Exception {
        start();
        activity.findViewById(R.id.photoButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A 1600 by 1200 photo tagged as rotated 90 degrees should be shown portrait, at 600 by
        // 800.
        File picked = StyleActivityTest.photo(1600, 1200);
        ExifInterface exif = new ExifInterface(picked.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(uid, started.getStringExtra("UID"));

        StyleActivity style = Robolectric.buildActivity(StyleActivity.class, started).setup().get();
        Bitmap shown = StyleActivityTest.shown(style.findViewById(R.id.overlapimageview));
        assertEquals(600, shown.getWidth());
        assertEquals(800, shown.getHeight());
    }

    @Test
    public void listShowsResultsAsServerRecordsThem() throws Exception {
        startWithResult();
        StyleServer.start();
        upload(uid, 5);
        waitFor(() -> row(1) != null && row(1).img.getDrawable() != null);
        StyleServer.stop();
        // Rows follow database key order, and push keys grow with each upload, so style 7 comes
        // first.
        assertEquals("Style Number : 7", row(0).textTitle.getText().toString());
        assertEquals("Style Number : 5", row(1).textTitle.getText().toString());
        // Date text of the form year, dot, month, dot, day, built from the server's time value.
        assertTrue(row(1).textDate.getText().toString().matches("20\\d\\d\\. \\d+\\. \\d+"));
    }

    @Test
    public void downloadRequestsResultAndRemovesRow() throws Exception {
        startWithResult();
        RecyclerAdapter.ViewHolder row = row(0);
        row.downBtn.performClick();
        row.downBtn.performClick(); //지워지는 중인 줄을 다시 누름
        // Only the first request is checked; the row must be gone from both the list and the
        // database.
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        Uri uri = shadowOf(request).getUri();
        // The URL is the server's results path for a name that starts with the UID.
        assertTrue(uri.toString().startsWith("http://203.0.113.10:60/results/" + uid));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Saved under Pictures/drawingAI with the URL's last segment as the file name.
        assertEquals(new File(pictures, "drawingAI/" + uri.getLastPathSegment()), new File(shadowOf(request).getDestination().getPath()));
        assertRemoved();
    }

    @Test
    public void deleteRemovesRow() throws Exception {
        startWithResult();
        RecyclerAdapter.ViewHolder row = row(0);
        row.delBtn.performClick();
        row.delBtn.performClick();
        assertEquals("Image Deleted", ShadowToast.getTextOfLatestToast());
        assertRemoved();
    }
}
