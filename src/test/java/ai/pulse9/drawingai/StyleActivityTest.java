/*
 * Robolectric tests for StyleActivity, which previews a style on the picked photo, saves the
 * result and hands off to resultActivity. Each test opens it for user u1 on a 400 by 300 photo
 * with an emptied database; style clicks a style button and waits for the Done toast, and upload
 * sets the count and presses upload. photo, waitFor and shown are shared with the other test
 * classes.
 */
package ai.pulse9.drawingai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StyleActivityTest {
    private StyleActivity activity;

    /**
     * Writes a blank JPEG of the given size to a temp file, at quality 90.
     */
    static File photo(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    //메인 스레드를 돌리면서 조건을 기다림
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 rounds; each sleeps 20 ms of real time so background work can go on, then
        // advances the main looper 250 ms, giving about a minute of waiting before the assertion
        // fails.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(condition.getAsBoolean());
    }

    static Bitmap shown(ImageView view) {
        // Assumes the view holds a BitmapDrawable; other drawables throw ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Before
    public void setUp() throws Exception {
        FirebaseDatabase.getInstance().getReference("test").removeValue();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StyleActivity.class)
                .putExtra("M_PHOTO_URI", Uri.fromFile(photo(400, 300)).toString()).putExtra("UID", "u1");
        activity = Robolectric.buildActivity(StyleActivity.class, intent).setup().get();
    }

    private Bitmap style(int button) throws InterruptedException {
        // Clears old toasts so a Done from an earlier style cannot end the wait.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        // st1Butt stands for the style buttons, disabled while a style runs and enabled again
        // after.
        assertFalse(activity.findViewById(R.id.st1Butt).isEnabled());
        waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.st1Butt).isEnabled());
        return shown(activity.findViewById(R.id.originimageview));
    }

    private String upload(int count) {
        FirebaseDatabase.getInstance().getReference("test/u1/count").setValue(count);
        activity.findViewById(R.id.uploadButton).performClick();
        // Runs the posted count read, so the toast or started activity is in place on return.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void previewShowsEachStyle() throws Exception {
        Bitmap first = style(R.id.st1Butt);
        assertEquals(SeekBar.VISIBLE, activity.findViewById(R.id.seekBar).getVisibility());
        assertEquals(400, first.getWidth());
        // Two styles must give different previews.
        assertFalse(first.sameAs(style(R.id.st2Butt)));
    }

    @Test
    public void seekBarSetsOverlayAlpha() {
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(100);
        // The seek bar's progress becomes the overlay's alpha unchanged.
        assertEquals(100, ((ImageView) activity.findViewById(R.id.originimageview)).getImageAlpha());
    }

    @Test
    public void originHidesOverlayAndUnselectsStyle() throws Exception {
        style(R.id.st3Butt);
        activity.findViewById(R.id.originButt).performClick();
        assertEquals(0, ((ImageView) activity.findViewById(R.id.originimageview)).getImageAlpha());
        // Going back to the original clears the chosen style, so upload asks for one.
        assertEquals("Please Select Style", upload(3));
    }

    @Test
    public void saveWritesJpeg() throws Exception {
        style(R.id.st4Butt);
        activity.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "저장을 완료했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "pictures/drawingAI").listFiles();
        // The file name is IMAGE_, eight digits, an underscore and six digits.
        assertTrue(saved[0].getName().matches("IMAGE_\\d{8}_\\d{6}\\.jpg"));
        // Same height as the photo, so the image is saved at full size.
        assertEquals(300, BitmapFactory.decodeFile(saved[0].getPath()).getHeight());
        // The first broadcast carries the saved file's URI.
        assertEquals(Uri.fromFile(saved[0]), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());
    }

    @Test
    public void saveWithoutStyleKeepsPhotoShown() throws Exception {
        activity.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "저장을 완료했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // Saving with no style must not recycle the bitmap still shown.
        assertFalse(shown(activity.findViewById(R.id.overlapimageview)).isRecycled());
    }

    @Test
    public void saveFailureIsShown() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "pictures/drawingAI");
        folder.getParentFile().mkdirs();
        folder.createNewFile(); //폴더 자리에 파일이 있어 저장할 수 없음
        activity.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "저장에 실패했습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void uploadChecksCountThenOpensResult() throws Exception {
        style(R.id.st2Butt);
        // A count of 0 is refused; with 2 the result screen opens with COUNT "2" and the style
        // number of st2Butt.
        assertEquals("You can upload only 3 pictures for a day", upload(0));
        upload(2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(resultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("COUNT"));
        assertEquals("2", started.getStringExtra("SELECTED_STYLE"));
    }

    @Test
    public void backFinishes() {
        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
