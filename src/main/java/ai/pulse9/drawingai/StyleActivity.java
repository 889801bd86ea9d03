/*
 * Lets the user apply one of 15 painting styles to a photo with an on-device TensorFlow model,
 * blend the result over the original, save it, or go on to upload. The photo comes from a file URI
 * in the intent; it is shrunk to at most 1000 px per side, rotated according to EXIF, and shown in
 * two stacked image views. A style button sets a one-hot entry in styleVals and starts run on a
 * new thread. run posts a message to mHandler, which shows the result on the UI thread, clears
 * styleVals and turns the buttons back on. The seek bar alpha, shared as Transparency, is used
 * both for display and for the saved blend.
 */
package ai.pulse9.drawingai;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class StyleActivity extends AppCompatActivity implements Runnable, View.OnClickListener {

    private static final String MODEL_FILE = "file:///android_asset/frozen.pb";
    private static final String INPUT_NODE = "input";
    private static final String INPUT_NODE2 = "style_num";
    private static final String OUTPUT_NODE = "transformer/expand/conv3/conv/Sigmoid";
    /**
     * The model input is fed as 1 x 600 x 400 x 3, so every photo is stretched to 400 wide by 600
     * high no matter its aspect ratio.
     */
    private static final int WANTED_WIDTH = 400;
    private static final int WANTED_HEIGHT = 600;
    private static final int NUM_STYLES = 15;

    /**
     * Styled output, scaled back to the size of originBit; stays null until the first run
     * finishes.
     */
    private Bitmap mTransferredBitmap;
    private Bitmap originBit;
    /**
     * Bitmap handed to SaveToGallery, which recycles it after writing.
     */
    private Bitmap resultBit;
    private ImageView mImageView;
    private ImageView transImageView;
    private TensorFlowInferenceInterface mInferenceInterface;
    private ProgressBar pb;
    /**
     * Used as the child key under test when reading the upload count.
     */
    private String UID = null;
    private String mPhoto;
    private SeekBar seekBar;


    //파이어베이스 시작
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference userRef = database.getReference("test");

    File file = null;

    /**
     * 0 means no style or the original; 1 to 15 names the style last picked. The upload is refused
     * while it is 0.
     */
    private int SelectedStyle = 0;//스타일을 선택하기 위한 변수
    /**
     * One-hot style vector fed to the model; exactly one entry is set to 1 per run, and all
     * entries are cleared again when the run completes.
     */
    final float[] styleVals = new float[NUM_STYLES];//스타일 번호값을 저장하기 위한 변수

    /**
     * Index 0 is the original-image button and indexes 1 to 15 are the style buttons, so the array
     * needs 16 slots while styleVals needs 15.
     */
    private ImageButton[] thumnailButtons = new ImageButton[16];//스타일 썸네일 버튼 변수
    private ImageButton backBtn, saveBtn, uploadBtn;//이전, 저장, 업로드 버튼 변수
    /**
     * Alpha from 0 to 255 for the overlay view, set by the seek bar and used as the blend strength
     * when saving.
     */
    private int Transparency = 255;//이미지 투명도


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style);

        // init must run first, because it binds the views that the code below fills with the
        // bitmap.
        init();


        Intent intent = new Intent(getIntent());
        mPhoto = intent.getStringExtra("M_PHOTO_URI");
        UID = intent.getStringExtra("UID");


        // file stays null if the extra is not a valid URI; the calls below need it to be set.
        try {
            file = new File(new URI(mPhoto));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        Log.d("APPDEBUG", "mPhoto : " + mPhoto);
        Log.d("APPDEBUG", "filePath2 : " + file.getAbsolutePath());
        createOriginBit();
        mImageView.setImageBitmap(originBit);
        // Both views start with the same photo; transImageView is the one whose alpha later
        // changes.
        transImageView.setImageBitmap(originBit);
    }

    /**
     * Rotates about the centre. createBitmap with a matrix returns the rotated bounding box, so
     * 600x400 turned by 90 gives 400x600. The input is recycled only when a new bitmap was made,
     * so callers must use the return value. A degree of 0, a null bitmap, or running out of memory
     * returns the input unchanged.
     */
    public Bitmap rotate(Bitmap bitmap, int degrees)
    {
        if(degrees != 0 && bitmap != null)
        {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2);

            try
            {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if(bitmap != converted)
                {
                    bitmap.recycle();
                    bitmap = converted;
                }
            }
            catch(OutOfMemoryError ex)
            {
                // 메모리가 부족하여 회전시키지 못할 경우 그냥 원본을 반환합니다.
            }
        }
        return bitmap;
    }


    @Override
    public void run() {//이미지 변환처리
        int[] intValues = new int[WANTED_HEIGHT * WANTED_WIDTH];
        float[] floatValues = new float[WANTED_HEIGHT * WANTED_WIDTH * 3];
        float[] mOutputFeature0 = new float[WANTED_HEIGHT * WANTED_WIDTH * 3];

        // Runs on the worker thread and rebuilds originBit from the file, so each run starts from
        // the decoded photo and not from a displayed result.
        createOriginBit();

        Bitmap bitmap = Bitmap.createScaledBitmap(originBit, WANTED_WIDTH, WANTED_HEIGHT, true);
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Unpacks ARGB ints into RGB floats from 0 to 255 and drops alpha, e.g. 0xFF336699 gives
        // 51, 102, 153. The values are not normalised.
        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];
            floatValues[i * 3] = ((val >> 16) & 0xFF);
            floatValues[i * 3 + 1] = ((val >> 8) & 0xFF);
            floatValues[i * 3 + 2] = (val & 0xFF);
        }

        AssetManager assetManager = getAssets();
        // The model is loaded from assets anew on every run.
        mInferenceInterface = new TensorFlowInferenceInterface(assetManager, MODEL_FILE);

        mInferenceInterface.feed(INPUT_NODE, floatValues, 1, WANTED_HEIGHT, WANTED_WIDTH, 3);
        // The style vector is fed with shape [15].
        mInferenceInterface.feed(INPUT_NODE2, styleVals, NUM_STYLES);

        mInferenceInterface.run(new String[]{OUTPUT_NODE}, false);
        mInferenceInterface.fetch(OUTPUT_NODE, mOutputFeature0);

        // Repacks the outputs as opaque ARGB by multiplying each channel by 255 and truncating,
        // e.g. 0.5 becomes 127.
        for (int i = 0; i < intValues.length; i++) {
            intValues[i] = 0xFF000000
                    | (((int) (mOutputFeature0[i * 3] * 255)) << 16)
                    | (((int) (mOutputFeature0[i * 3 + 1] * 255)) << 8)
                    | ((int) (mOutputFeature0[i * 3 + 2] * 255));
        }

        // A mutable copy is made because setPixels needs a mutable bitmap; the 400x600 result is
        // then scaled back to the size of originBit so combineBitmap can overlay it without
        // offset.
        Bitmap mOutputFeature = bitmap.copy(bitmap.getConfig(), true);
        mOutputFeature.setPixels(intValues, 0, mOutputFeature.getWidth(), 0, 0, mOutputFeature.getWidth(), mOutputFeature.getHeight());
        mTransferredBitmap = Bitmap.createScaledBitmap(mOutputFeature, originBit.getWidth(), originBit.getHeight(), true);

        //완료 후 실행되는 코드
        Message completeMessage = new Message();

        completeMessage.obj = "Done";

        // run is off the UI thread, so the views are updated only through mHandler.
        mHandler.sendMessage(completeMessage);
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message message) {

            Toast toast = Toast.makeText(StyleActivity.this, (String) message.obj, Toast.LENGTH_SHORT);
            toast.show();
            //메세지가 출력된후 실행되는 코드
            transImageView.setImageBitmap(mTransferredBitmap);
            // The stored alpha is applied first. setProgress(255) then fires onProgressChanged if
            // the value changes, which resets Transparency to 255, so a new result always ends up
            // fully opaque.
            transImageView.setAlpha(Transparency);
            seekBar.setProgress(255);
            // Turning the buttons back on and clearing styleVals here ends the lock set by
            // startThread; the next click sets a single entry again.
            setThumnailEnable(true);
            for (int i = 0; i < NUM_STYLES; i++)//스타일 번호 선택 해제하기
                styleVals[i] = 0.0f;

            pb.setVisibility(View.GONE);
        }
    };

    private void init() {

        for (int i = 0; i < NUM_STYLES; i++)//스타일 번호 선택 해제하기
            styleVals[i] = 0.0f;

        //페인팅 스타일 리소스 아이디와 Button 객체를 연결

        thumnailButtons[1] = findViewById(R.id.st1Butt);
        thumnailButtons[2] = findViewById(R.id.st2Butt);
        thumnailButtons[3] = findViewById(R.id.st3Butt);
        thumnailButtons[4] = findViewById(R.id.st4Butt);
        thumnailButtons[5] = findViewById(R.id.st5Butt);
        thumnailButtons[6] = findViewById(R.id.st6Butt);
        thumnailButtons[7] = findViewById(R.id.st7Butt);
        thumnailButtons[8] = findViewById(R.id.st8Butt);
        thumnailButtons[9] = findViewById(R.id.st9Butt);
        thumnailButtons[10] = findViewById(R.id.st10Butt);
        thumnailButtons[11] = findViewById(R.id.st11Butt);
        thumnailButtons[12] = findViewById(R.id.st12Butt);
        thumnailButtons[13] = findViewById(R.id.st13Butt);
        thumnailButtons[14] = findViewById(R.id.st14Butt);
        thumnailButtons[15] = findViewById(R.id.st15Butt);

        thumnailButtons[0] = findViewById(R.id.originButt);

        //각각의 스타일 이미지 버튼 클릭 처리
        for (int i = 0; i < 16; i++) {
            // All 16 buttons must exist in the layout, or this loop fails on a null entry.
            thumnailButtons[i].setOnClickListener(this);
        }

        //각각 이전, 저장, 업로드 버튼을 클릭 처리
        backBtn = findViewById(R.id.backButton);
        backBtn.setOnClickListener(this);
        saveBtn = findViewById(R.id.saveButton);
        saveBtn.setOnClickListener(this);
        uploadBtn = findViewById(R.id.uploadButton);
        uploadBtn.setOnClickListener(this);

        //이미지뷰 연결
        mImageView = findViewById(R.id.overlapimageview);
        transImageView = findViewById(R.id.originimageview);
        pb = findViewById(R.id.progressBar);

        seekBar = findViewById(R.id.seekBar);

        //투명도 조정바 리스너
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only the overlay fades, so lowering the bar shows more of mImageView beneath it.
                Transparency = i;
                transImageView.setAlpha(Transparency);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }


    @Override
    public void onClick(View view) {
        //스타일 변경번호 설정버튼 클릭시 아래에서 처리됨
        int selectNum = -1;
        switch (view.getId()) {
            case R.id.backButton://뒤로가기 버튼 클릭시
                onBackPressed();
                break;

            case R.id.saveButton://투명도 적용된 이미지를 갤러리에 저장하기
                if (mTransferredBitmap != null) {
                    resultBit = combineBitmap(originBit, mTransferredBitmap, Transparency);
                } else {
                    // With no styled result yet, a copy is saved, because SaveToGallery recycles
                    // resultBit and would otherwise recycle the bitmap that is on screen.
                    resultBit = originBit.copy(originBit.getConfig(), false); //저장 후 recycle 되므로 화면의 원본은 두고 복사본을 저장
                }
                new SaveToGallery().execute();
                break;

            case R.id.uploadButton://서버에 데이터 전송하기

                // The button stays off until one of the two callbacks below turns it on again, so
                // a second tap cannot start another read.
                uploadBtn.setEnabled(false);
                pb.setVisibility(View.VISIBLE);
                // A one-time read of test/UID/count decides whether going on to the result screen
                // is allowed.
                userRef.child(UID).child("count").addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // 남은 업로드 횟수를 가져옴
                        final String count = dataSnapshot.getValue().toString();
                        pb.setVisibility(View.VISIBLE);
                        // The count is compared as text, so only a stored value that prints as "0"
                        // blocks the upload.
                        if (count.equals("0")) {
                            Toast.makeText(StyleActivity.this, "You can upload only 3 pictures for a day", Toast.LENGTH_SHORT).show();
                        } else {
                            if (SelectedStyle == 0) {
                                Log.e("uploadFile", "Style File not Exist");
                                Toast.makeText(StyleActivity.this, "Please Select Style", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent(getBaseContext(), resultActivity.class);
                                intent.putExtra("M_PHOTO_URI", mPhoto);
                                intent.putExtra("UID", UID);
                                intent.putExtra("COUNT", count);
                                // The style is passed as a string from 1 to 15.
                                intent.putExtra("SELECTED_STYLE", String.valueOf(SelectedStyle));
                                startActivity(intent);
                            }
                        }

                        pb.setVisibility(View.GONE);
                        uploadBtn.setEnabled(true);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        pb.setVisibility(View.GONE);
                        uploadBtn.setEnabled(true);
                    }

                });

                break;


            //스타일 번호 설정 부분
            case R.id.st1Butt:
                // Each style button maps to index n-1 in styleVals and to number n in
                // SelectedStyle, e.g. st3Butt gives 2 and 3.
                selectNum = 0;
                SelectedStyle = 1;
                break;

            case R.id.st2Butt:
                selectNum = 1;
                SelectedStyle = 2;
                break;

            case R.id.st3Butt:
                selectNum = 2;
                SelectedStyle = 3;
                break;

            case R.id.st4Butt:
                selectNum = 3;
                SelectedStyle = 4;
                break;

            case R.id.st5Butt:
                selectNum = 4;
                SelectedStyle = 5;
                break;

            case R.id.st6Butt:
                selectNum = 5;
                SelectedStyle = 6;
                break;

            case R.id.st7Butt:
                selectNum = 6;
                SelectedStyle = 7;
                break;

            case R.id.st8Butt:
                selectNum = 7;
                SelectedStyle = 8;
                break;

            case R.id.st9Butt:
                selectNum = 8;
                SelectedStyle = 9;
                break;

            case R.id.st10Butt:
                selectNum = 9;
                SelectedStyle = 10;
                break;

            case R.id.st11Butt:
                selectNum = 10;
                SelectedStyle = 11;
                break;

            case R.id.st12Butt:
                selectNum = 11;
                SelectedStyle = 12;
                break;

            case R.id.st13Butt:
                selectNum = 12;
                SelectedStyle = 13;
                break;

            case R.id.st14Butt:
                selectNum = 13;
                SelectedStyle = 14;
                break;

            case R.id.st15Butt:
                selectNum = 14;
                SelectedStyle = 15;
                break;

            case R.id.originButt:

                // Hides the overlay and clears the style, but leaves mTransferredBitmap in place,
                // so a later save still blends it at the current Transparency.
                showOriginImage();
                selectNum = -1;
                SelectedStyle = 0;
                break;
        }
        startThread(selectNum);
    }

    private void startThread(int selectNum) {
        if (selectNum != -1) {//선택값이 변경상태가 아니면 실행되지 않음
            pb.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            styleVals[selectNum] = 1.0f;
            new Thread(this).start();
            // The buttons stay off until mHandler turns them on again, so no second click can set
            // another entry in styleVals during a run.
            setThumnailEnable(false);
        }
    }

    private void showOriginImage() {
        // Alpha 0 hides only the overlay; the seek bar and Transparency are left unchanged.
        transImageView.setAlpha(0);
    }

    private void setThumnailEnable(Boolean enable) {
        for (int i = 0; i < thumnailButtons.length; i++)//스타일 선택 버튼 사용하기
        {
            thumnailButtons[i].setEnabled(enable);
        }
    }

    /**
     * Draws the background at full strength with no scaling, then draws the foreground over it
     * with paint alpha, e.g. 128 gives roughly an even mix. The output takes the foreground's size
     * and config.
     */
    private Bitmap combineBitmap(Bitmap background, Bitmap foreground, int transparancy) {//두 이미지를 하나의 이미지 안에 합성하기
        Bitmap cs = Bitmap.createBitmap(foreground.getWidth(), foreground.getHeight(), foreground.getConfig());

        Paint paint = new Paint();
        paint.setAlpha(transparancy);
        Canvas comboImage = new Canvas(cs);
        comboImage.drawBitmap(background, new Matrix(), null);
        comboImage.drawBitmap(foreground, new Matrix(), paint);

        return cs;
    }

    private class SaveToGallery extends AsyncTask<String, Void, String> {//백그라운드에서 이미지 저장하기 위한 비동기 클래스

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pb.setVisibility(View.GONE);
            Toast.makeText(StyleActivity.this, result, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Names the file IMAGE_ followed by the local time as yyyyMMdd_HHmmss; two saves in
            // the same second share a name.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date currentTime = new Date();
            String mTime = formatter.format(currentTime);

            String root = Environment.getExternalStorageDirectory().toString();
            String extr = root + "/pictures/drawingAI";

            File mFolder = new File(extr);

            if(!mFolder.exists()) {
                // mkdirs also creates any missing parent folders.
                mFolder.mkdirs();
            }

            String fileName = "IMAGE_"+ mTime +".jpg";
            File file = new File(mFolder,fileName);

            Log.i("LOAD",root + fileName);
            String result = "저장을 완료했습니다.";
            try (FileOutputStream fos = new FileOutputStream(file)) {

                // Written as JPEG at quality 90.
                resultBit.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                result = "저장에 실패했습니다.";
            }

            // The media scan is requested even after a failed write.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

            // resultBit is recycled here, which is why the save handler never passes the on-screen
            // originBit itself.
            resultBit.recycle();
            return result;
        }


    }



    private void createOriginBit() {
        originBit = BitmapFactory.decodeFile(file.getAbsolutePath());
        Log.d("APPDEBUG", "Bit width : " + originBit.getWidth());
        Log.d("APPDEBUG", "Bit Height : " + originBit.getHeight());

        // Halves both sides until neither exceeds 1000, e.g. 4000x3000 becomes 2000x1500 and then
        // 1000x750.
        while (originBit.getWidth() > 1000 || originBit.getHeight() > 1000) {
            originBit = Bitmap.createScaledBitmap(originBit, originBit.getWidth() / 2, originBit.getHeight() / 2, true);
        }
        Log.d("APPDEBUG", "Bit width : " + originBit.getWidth());
        Log.d("APPDEBUG", "Bit Height : " + originBit.getHeight());
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int exifDegree = exifOrientationToDegrees(exifOrientation);
            // EXIF is read from the file and applied to the already reduced bitmap; if reading
            // fails, the image keeps its decoded orientation.
            originBit = rotate(originBit, exifDegree);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the three plain rotations are mapped; every other orientation value, mirrored ones
     * included, gives 0.
     */
    public int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;

        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;

        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;

        return 0;
    }


}
