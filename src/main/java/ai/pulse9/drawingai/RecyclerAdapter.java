/*
 * Backs a RecyclerView list of result images. Each row shows an Item's picture, its style number
 * and its date, plus a download button and a delete button. The list given to the constructor is
 * kept by reference and changed in place by add and delete, and each change is followed by the
 * matching notify call. Both buttons end in delete, which removes the row and the Item's node
 * under test/UID/download/key. The download button first queues the image with the system
 * DownloadManager into Pictures/drawingAI.
 */
package ai.pulse9.drawingai;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    /**
     * The adapter keeps the caller's list by reference, so changes made to it outside add and
     * delete need their own notify call to show on screen.
     */
    private List<Item> itemList;
    private int itemLayout;

    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Root node of the per-user records; delete removes entries under this node.
     */
    private DatabaseReference userRef = database.getReference("test");

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public TextView textTitle;
        public TextView textDate;
        public ImageButton downBtn;
        public ImageButton delBtn;

        public ViewHolder(View v) {
            super(v);
            img = v.findViewById(R.id.result);
            textTitle = v.findViewById(R.id.styleText);
            textDate = v.findViewById(R.id.dateText);
            downBtn = v.findViewById(R.id.downBtn);
            delBtn = v.findViewById(R.id.delBtn);
        }
    }

    public RecyclerAdapter(List<Item> itemList, int itemLayout) {
        this.itemList = itemList;
        this.itemLayout = itemLayout;

    }

    public void add(Item item) {
        itemList.add(item);
        // add always appends, so the new row's index is size - 1.
        notifyItemInserted(itemList.size() - 1);
    }

    // RecyclerView 에서 삭제할 때
    public void delete(int position) {
        // The item is read before it is removed, because its UID and key are still needed to build
        // the database path afterwards.
        Item deleteItem = itemList.get(position);
        itemList.remove(position);
        notifyItemRemoved(position);
        Log.d("APPDEBUG", "UID : " + deleteItem.getUID());
        Log.d("APPDEBUG", "KEY : " + deleteItem.getKey());
        // The database removal runs after the local removal and is not awaited, so the row is
        // already gone from the screen even if this write fails.
        userRef.child(deleteItem.getUID()).child("download").child(deleteItem.getKey()).removeValue();
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
        final Item item = itemList.get(i);
        viewHolder.textTitle.setText("Style Number : " + Integer.toString(item.getStyleNum()));

        //이미지 로드
        Picasso.get().load("http://203.0.113.10:60/results/" + item.getName()).rotate(90).into(viewHolder.img);

        // The tag lets other code recover the Item bound to this row view.
        viewHolder.itemView.setTag(item);

        //날짜 정보 불러와서 텍스트뷰에 입력
        Calendar calendar = Calendar.getInstance();
        // Drops the last four characters of the stored time and appends "000" before reading it as
        // epoch milliseconds, e.g. "15463008001234" becomes "1546300800", which becomes
        // 1546300800000. A string shorter than four characters or one holding non-digits throws
        // here.
        calendar.setTimeInMillis(Long.parseLong(item.getTime().substring(0, item.getTime().length()-4) + "000")); //마지막 네 자리를 버리고 밀리초로 맞춤
        // Calendar.MONTH is zero-based, so 1 is added; the text reads year. month. day.
        viewHolder.textDate.setText(calendar.get(Calendar.YEAR)+ ". " + (calendar.get(Calendar.MONTH)+1) + ". " + calendar.get(Calendar.DAY_OF_MONTH));
        Log.d("APPDEBUG", "Origin : " + item.getTime());
        Log.d("APPDEBUG", "substring : " + item.getTime().substring(0, item.getTime().length()-4));
        Log.d("APPDEBUG", "YEAR : " + calendar.get(Calendar.YEAR));
        Log.d("APPDEBUG", "MONTH : " + calendar.get(Calendar.MONTH));
        Log.d("APPDEBUG", "DAY : " + calendar.get(Calendar.DAY_OF_MONTH));

        //다운버튼 눌렀을 때
        viewHolder.downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener asks for the holder's current position instead of using i, because
                // earlier deletes shift rows and i could then point at another item. NO_POSITION
                // means the row is already being removed.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return; //이미 지워지는 중
                Item item = itemList.get(viewHolder.getAdapterPosition());
                Toast.makeText(viewHolder.img.getContext(), "Start Download", Toast.LENGTH_SHORT).show();
                downloadResult("http://203.0.113.10:60/results/" + item.getName(), viewHolder.img.getContext());
                // Once the download is queued, the row is deleted from the list and from the
                // database, so a downloaded result always leaves the list.
                delete(viewHolder.getAdapterPosition());
            }
        });

        //삭제버튼 눌렀을 때
        viewHolder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return; //이미 지워지는 중
                Toast.makeText(viewHolder.img.getContext(), "Image Deleted", Toast.LENGTH_SHORT).show();
                // Deletes the row and its database entry only; no file is touched.
                delete(viewHolder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    //다운로드 메소드
    private void downloadResult(String downloadPath, Context context) {
        // Takes the last path segment as the file name, e.g. ".../results/abc.jpg" gives
        // "abc.jpg".
        final String fileName = downloadPath.split("/")[downloadPath.split("/").length - 1];
        final File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/drawingAI/");

        // mkdir creates only the final folder level, so the public Pictures folder must already
        // exist.
        if (!direct.exists()) {
            direct.mkdir();
            Log.d("APPDEBUG", "dir created for first time");
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(downloadPath);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // Downloads over Wi-Fi or mobile data but not while roaming, keeps the notification after
        // completion, and writes to the same drawingAI folder under the file name taken from the
        // URL.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle(fileName)
                .setMimeType("image/jpeg")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + "drawingAI" + File.separator + fileName);
        downloadManager.enqueue(request);
    }

    private void setEmptyViewVisibility() {
        getItemCount();
    }

}
