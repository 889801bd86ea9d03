/*
 * Shows one result image for an Item. create stores the Item's five fields in the argument bundle,
 * and onCreate rebuilds the Item from it, so the fragment can be recreated from its arguments
 * alone. onCreateView loads the image for the item's name from the results base URL with Picasso,
 * rotated 90 degrees and fitted to the view, with a placeholder animation shown while it loads.
 */
package ai.pulse9.drawingai;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class item2Fragment extends Fragment {

    /**
     * Base of the image address; the item's name is appended to it in onCreateView.
     */
    final String url = "http://203.0.113.10:60/results/";
    Item item;

    //Fragment 객체를 만듬과 동시에 argument를 할당한다.
    public static item2Fragment create(Item item) {
        item2Fragment f = new item2Fragment();
        Bundle args = new Bundle();
        args.putInt("styleNum", item.getStyleNum());
        args.putString("name", item.getName());
        args.putString("key", item.getKey());
        args.putString("time", item.getTime());
        args.putString("UID", item.getUID());
        f.setArguments(args);
        return f;
    }

    //Bundle은 저장할 때마다 hashMap 형태로 저장됨
    //getArgument()에서 받아질 때도 역시 hashMap 형태이기 때문에 get메소드에서 키로 값을 넣어야함
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int styleNum = getArguments().getInt("styleNum");
        String name = getArguments().getString("name");
        String time = getArguments().getString("time");
        String key = getArguments().getString("key");
        String UID = getArguments().getString("UID");
        // The argument order must match the Item constructor: name, styleNum, time, key, UID.
        this.item = new Item(name, styleNum, time, key, UID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_item2, container, false);

        ImageView imgView = rootView.findViewById(R.id.prevImg);
        String addr = url + item.getName();

        // fit() resizes the image to the ImageView's measured size, and the placeholder stays
        // until the load completes.
        Picasso.get().load(addr).rotate(90).fit().placeholder(R.drawable.progress_animation).into(imgView); //load images
        return rootView;
    }

}
