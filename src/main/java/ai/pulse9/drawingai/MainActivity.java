/*
 * Main screen that gives each installation a UID and lists that user's results as the database
 * records them. On first start it stores a random UID in the activity's preferences and seeds the
 * user's upload count to 3 under test/<UID>; later starts reuse the stored UID and leave the count
 * alone. Rows under test/<UID>/download arrive through onChildAdded and are appended to the
 * adapter. Picking a photo copies it into private files and opens StyleActivity with that copy's
 * URI and the UID.
 */
package ai.pulse9.drawingai;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements ChildEventListener {

    /**
     * Request code that lets onActivityResult ignore results from other requests.
     */
    private static final int PICK_PHOTO = 1;

    private String UID;
    private RecyclerAdapter adapter;

    //파이어베이스 시작
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference userRef = database.getReference("test");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //설치마다 한 번 만든 사용자 아이디, 새 사용자는 하루 3장 업로드 가능
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        UID = pref.getString("UID", null);
        if (UID == null) {
            UID = UUID.randomUUID().toString();
            pref.edit().putString("UID", UID).apply();
            // Seeding happens only with a new UID, so a stored count is never reset on later
            // starts.
            userRef.child(UID).child("count").setValue(3);
        }

        //다운로드 목록
        adapter = new RecyclerAdapter(new ArrayList<Item>(), R.layout.item_result);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Firebase also sends onChildAdded for each row already present, so the list fills with
        // old results as well as new ones.
        userRef.child(UID).child("download").addChildEventListener(this);

        //사진 선택 버튼
        findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
            }
        });

        //저장과 다운로드에 필요한 권한
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK) {
            return;
        }
        //선택한 사진을 앱의 파일로 복사
        File file = new File(getFilesDir(), "photo.jpg");
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed copy StyleActivity is not opened.
            return;
        }
        Intent intent = new Intent(this, StyleActivity.class);
        intent.putExtra("M_PHOTO_URI", Uri.fromFile(file).toString());
        intent.putExtra("UID", UID);
        startActivity(intent);
    }

    @Override
    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
        // styleNum and time are read through toString, so numbers or strings both work; each row
        // must have both, or getValue() is null and this throws.
        adapter.add(new Item((String) dataSnapshot.child("name").getValue(),
                Integer.parseInt(dataSnapshot.child("styleNum").getValue().toString()),
                dataSnapshot.child("time").getValue().toString(), dataSnapshot.getKey(), UID));
    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
        //RecyclerAdapter.delete 가 목록에서 이미 지움
    }
}
