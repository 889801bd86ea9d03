/*
 * Robolectric tests for resultActivity against StyleServer, plus helpers that other tests share.
 * value reads one database path, and upload opens resultActivity with the extras StyleActivity
 * would send and waits for the upload to end. Each test seeds user u1 with a count of 3 and runs
 * its own server.
 */
package ai.pulse9.drawingai;

import static ai.pulse9.drawingai.StyleActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.database.*;
import com.squareup.picasso.PicassoProvider;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import styleserver.StyleServer;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * Reads synchronously: the listener is posted to the main looper, idle() runs it, and the
     * value is left in the one-element array that a callback can write to.
     */
    static Object value(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    //StyleActivity 가 여는 것처럼 resultActivity 를 시작하고 업로드를 기다림
    static resultActivity upload(String uid, int style) throws Exception {
        // COUNT is "3", so a successful upload writes 2 whatever the stored count is.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), resultActivity.class)
                .putExtra("M_PHOTO_URI", Uri.fromFile(StyleActivityTest.photo(40, 30)).toString())
                .putExtra("UID", uid).putExtra("COUNT", "3").putExtra("SELECTED_STYLE", String.valueOf(style));
        resultActivity activity = Robolectric.buildActivity(resultActivity.class, intent).setup().get();
        // onPostExecute hides the bar on success and failure alike, so this returns in both cases.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "ai.pulse9.drawingai.com.squareup.picasso");
        FirebaseDatabase.getInstance().getReference("test").removeValue();
        FirebaseDatabase.getInstance().getReference("test/u1/count").setValue(3);
        StyleServer.start();
    }

    @After
    public void tearDown() {
        StyleServer.stop();
    }

    @Test
    public void uploadLowersCountAndRecordsResult() throws Exception {
        resultActivity activity = upload("u1", 5);
        assertEquals(2, value("test/u1/count"));
        Map<?, ?> downloads = (Map<?, ?>) value("test/u1/download");
        Map<?, ?> row = (Map<?, ?>) downloads.values().iterator().next();
        // Long, as the server stores the style it parses from the query.
        assertEquals(5L, row.get("styleNum"));
        item2Fragment shown = (item2Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.resultFrame);
        assertEquals(row.get("name"), shown.item.getName());
    }

    @Test
    public void refusedUploadKeepsCount() throws Exception {
        // With no server the request fails, so the count must stay 3; the server is started again
        // for tearDown to stop.
        StyleServer.stop();
        upload("u1", 5);
        StyleServer.start();
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
        assertEquals(3, value("test/u1/count"));
    }

    @Test
    public void resultPreviewShowsPlaceholderUntilImageComes() throws Exception {
        ImageView preview = upload("u1", 5).findViewById(R.id.prevImg);
        // The placeholder drawable shows first, then the loaded image, whose drawable has no
        // resource id, hence -1.
        assertEquals(R.drawable.progress_animation, shadowOf(preview.getDrawable()).getCreatedFromResId());
        waitFor(() -> shadowOf(preview.getDrawable()).getCreatedFromResId() == -1);
    }
}
