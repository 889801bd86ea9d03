package ai.pulse9.drawingai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

    //한 가지 색의 사진 파일
    static File photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 100, 50));
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    //메인 스레드를 돌리면서 조건을 기다림
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(condition.getAsBoolean());
    }

    static Bitmap shown(ImageView view) {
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
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        assertFalse(activity.findViewById(R.id.st1Butt).isEnabled());
        waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.st1Butt).isEnabled());
        return shown(activity.findViewById(R.id.originimageview));
    }

    @Test
    public void previewShowsEachStyle() throws Exception {
        Bitmap first = style(R.id.st1Butt);
        assertEquals(SeekBar.VISIBLE, activity.findViewById(R.id.seekBar).getVisibility());
        assertEquals(400, first.getWidth());
        assertFalse(first.sameAs(style(R.id.st2Butt)));
    }
}
