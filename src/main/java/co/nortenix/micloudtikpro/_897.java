/*
 * Shows one notification's title, body, date, optional image and optional action button, all read
 * from the launching intent's extras, which _910_Notification_Service builds. An empty image path
 * hides the image; otherwise Glide loads it center-cropped from a fixed upload host. An empty
 * action content hides the button. Home always opens _1015 and consumes the menu event.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class _897 extends android.support.v7.app.AppCompatActivity {

    String topic;
    String body;
    String createdAt;
    String imagePath;
    String actionName;
    String actionContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_897);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extras are used with no null check, so the launching intent must carry all six;
        // _910_Notification_Service always puts them.
        Intent intent = getIntent();
        topic = intent.getStringExtra("topic");
        body = intent.getStringExtra("body");
        createdAt = intent.getStringExtra("created_at");
        imagePath = intent.getStringExtra("imagePath");
        actionName = intent.getStringExtra("action_name");
        actionContent = intent.getStringExtra("action_content");

        TextView title, content, date;
        ImageView image;
        Button action;

        title = (TextView) findViewById(R.id.tv_310_title);
        content = (TextView) findViewById(R.id.tv_310_content);
        date = (TextView) findViewById(R.id.tv_310_date);
        image = (ImageView) findViewById(R.id.img_310);
        action = (Button) findViewById(R.id.btn_310_action);

        // An empty action name keeps the button's layout text, while the button may still be
        // shown.
        if (!actionName.isEmpty()) {
            action.setText(actionName);
        }

        if (!actionContent.isEmpty()) {
            action.setVisibility(View.VISIBLE);

            // action content is "<intent action>,,,<optional data uri>"
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "A,,,B" starts an intent with action A and data URI B; with no ",,," only
                    // the action is set. NEW_TASK with CLEAR_TASK makes the target start in a
                    // fresh task, clearing any existing one.
                    Intent intent = new Intent(actionContent.split(",,,")[0]);
                    if (actionContent.split(",,,").length > 1) {
                        intent.setData(Uri.parse(actionContent.split(",,,")[1]));
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        } else {
            action.setVisibility(View.GONE);
        }

        title.setText(topic);
        content.setText(body);
        date.setText(createdAt);

        if (!imagePath.isEmpty()) {
            image.setVisibility(View.VISIBLE);

            Glide.with(_897.this)
                    .load("https://media-host.example/uploads/" + imagePath)
                    .apply(new RequestOptions()
                            .centerCrop())
                    .into(image);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(_897.this, _1015.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Returns true for every item, so no menu event reaches the superclass handler.
        return true;
    }
}
