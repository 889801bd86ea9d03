/*
 * Uploads the photo chosen in StyleActivity together with its style, then shows the result.
 * onCreate reads the photo's file URI, UID, remaining count and style from the intent and starts
 * UploadToServer once; the task POSTs the raw photo bytes and takes the first response line as the
 * result's file name. On success it writes count minus one back to the database and adds an
 * item2Fragment for the result; any failure only shows a toast.
 */
package ai.pulse9.drawingai;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

public class resultActivity extends AppCompatActivity {

    final String url = "http://203.0.113.10:60/upload";

    private ProgressBar pb;
    private String mPhoto;
    private String UID;
    /**
     * count and style arrive as decimal strings and are parsed only in onPostExecute.
     */
    private String count;
    private String style;

    //파이어베이스 시작
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference userRef = database.getReference("test");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        Intent intent = getIntent();
        mPhoto = intent.getStringExtra("M_PHOTO_URI");
        UID = intent.getStringExtra("UID");
        count = intent.getStringExtra("COUNT");
        style = intent.getStringExtra("SELECTED_STYLE");
        pb = findViewById(R.id.progressBar);

        new UploadToServer().execute();
    }

    private class UploadToServer extends AsyncTask<String, Void, String> {//백그라운드에서 사진과 스타일을 서버에 보내기

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String name) {
            super.onPostExecute(name);
            pb.setVisibility(View.GONE);
            if (name == null) {
                Toast.makeText(resultActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
                return;
            }
            //남은 업로드 횟수를 줄이고 결과를 보여줌
            userRef.child(UID).child("count").setValue(Integer.parseInt(count) - 1);
            // No time or database key is known for a fresh result, so both stay null.
            Item item = new Item(name, Integer.parseInt(style), null, null, UID);
            getSupportFragmentManager().beginTransaction().add(R.id.resultFrame, item2Fragment.create(item)).commit();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url + "?uid=" + UID + "&style=" + style).openConnection();
                conn.setRequestMethod("POST");
                // Needed before getOutputStream, which otherwise refuses to send a body.
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    // new File(URI) accepts only a file: URI; anything else throws and ends in the
                    // catch below.
                    Files.copy(new File(new URI(mPhoto)).toPath(), os);
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // An empty body makes nextLine throw, which also ends as null.
                return new Scanner(conn.getInputStream()).nextLine();//결과 파일 이름
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
