/*
 * Renders each notification row from six index-aligned lists: title, body, date, image path, and
 * an optional action button with its label. getView hides any field whose entry is the empty
 * string, loads the image with Glide, and wires the button to launch an Intent built from the
 * action data. Each position is its own view type, so a recycled row only returns to the position
 * that built it.
 */
package co.nortenix.micloudtikpro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {



    Context context;
    /**
     * These are raw lists read with get(i). Every list must be at least as long as titles, because
     * titles alone sets getCount.
     */
    ArrayList titles,bodies,imagePaths,dates,actionLabels,actionData;

    public NotificationAdapter(Context context,ArrayList titles,ArrayList bodies,ArrayList imagePaths,ArrayList dates,ArrayList actionLabels,ArrayList actionData ) {
        this.context=context;
        this.titles=titles;
        this.bodies=bodies;
        this.imagePaths=imagePaths;
        this.dates=dates;
        this.actionLabels=actionLabels;
        this.actionData=actionData;

    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {


        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.l_895, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.tv_895_title);
        TextView body = (TextView) convertView.findViewById(R.id.tv_895_content);
        TextView date = (TextView) convertView.findViewById(R.id.tv_895_date);
        ImageView newsImage = (ImageView) convertView.findViewById(R.id.img_895);
        Button actionBtn = (Button) convertView.findViewById(R.id.btn_895_action);


        // equals("") compares against the stored object, so only an empty String hides the field;
        // a shown field is filled through toString().
        if(!titles.get(i).equals(""))
            title.setText(titles.get(i).toString());
        else title.setVisibility(View.GONE);

        if(!bodies.get(i).equals(""))
            body.setText(bodies.get(i).toString());
        else body.setVisibility(View.GONE);

        if(!dates.get(i).equals(""))
            date.setText(dates.get(i).toString());
        else date.setVisibility(View.GONE);

        if(!imagePaths.get(i).equals("")) {
            newsImage.setVisibility(View.VISIBLE);
            // The stored path is appended to a fixed uploads base address and the image is
            // center-cropped into the view.
            Glide.with(context).load("https://app-server.example/uploads/" + imagePaths.get(i)).apply(new RequestOptions().centerCrop()).into(newsImage);
        }else newsImage.setVisibility(View.GONE);

        // The button appears only when actionData is non-empty. Its label comes from actionLabels
        // at the same index.
        if(!actionData.get(i).equals("")) {
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setText(actionLabels.get(i).toString());
            // The listener captures the final position i, so a click reads this row's action data
            // at click time.
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // action data holds the intent action, optionally followed by ",,," and a data URI
                    Intent intent = new Intent(actionData.get(i).toString().split(",,,")[0]);
                    // Splitting on ",,," gives the action first; a second part, when present,
                    // becomes the data URI, and any further parts are ignored.
                    if(actionData.get(i).toString().split(",,,").length>1)
                    intent.setData(Uri.parse(actionData.get(i).toString().split(",,,")[1]));
                    // NEW_TASK lets the adapter's context start an activity even when that context
                    // is not an Activity. CLEAR_TASK clears any existing task of the launched
                    // activity before it starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // When no installed app handles the action and data, ActivityNotFoundException
                    // is raised; it is turned into a toast instead of a crash.
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.no_suitable_app, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else actionBtn.setVisibility(View.GONE);


        return convertView;
    }
}
