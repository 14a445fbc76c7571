/*
 * Shows one message from intent extras: its topic, body, creation time, an optional image and an
 * optional action button. The image is loaded with Glide from a fixed upload location plus the
 * "imagePath" extra. The button's action comes from "action_content", in the form action or
 * action,uri. Home returns to _1010.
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

public class _320 extends android.support.v7.app.AppCompatActivity {
    String topic, body, createdAt, imagePath;
    String actionName, actionContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_320);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        topic = getIntent().getStringExtra("topic");
        body = getIntent().getStringExtra("body");
        createdAt = getIntent().getStringExtra("created_at");

        imagePath = getIntent().getStringExtra("imagePath");
        actionName = getIntent().getStringExtra("action_name");
        actionContent = getIntent().getStringExtra("action_content");

        TextView tvTopic = (TextView) findViewById(R.id.tv_310_title);
        TextView tvBody = (TextView) findViewById(R.id.tv_310_content);
        TextView tvCreated = (TextView) findViewById(R.id.tv_310_date);
        ImageView img310 = (ImageView) findViewById(R.id.img_310);
        Button btnAction = (Button) findViewById(R.id.btn_310_action);

        // The "action_name", "action_content" and "imagePath" extras must all be present, because
        // isEmpty is called on them directly. An empty name keeps the button's layout text.
        if (!actionName.isEmpty()) {
            btnAction.setText(actionName);
        }

        if (!actionContent.isEmpty()) {
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The part before the first comma is the intent action, and the part after it,
                    // if any, becomes the data Uri. For example, "A,B" starts action A with Uri B,
                    // and "A" alone starts A with no data. Only the first two parts are used, so a
                    // Uri is cut at its first comma.
                    Intent intent = new Intent(actionContent.split(",")[0]);
                    if (actionContent.split(",").length > 1) {
                        intent.setData(Uri.parse(actionContent.split(",")[1]));
                    }
                    // For one fixed action string, the target also gets extra "k" holding a string
                    // resource.
                    if (actionContent.split(",")[0].equals("com.example.micloudtik.main")) {
                        intent.putExtra("k", getString(R.string.test_encoding_english));
                    }
                    // The target is started in a new task that replaces the current one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        } else {
            btnAction.setVisibility(View.GONE);
        }

        tvTopic.setText(topic);
        tvBody.setText(body);
        tvCreated.setText(createdAt);

        // An empty path hides the image view instead of loading anything.
        if (!imagePath.isEmpty()) {
            img310.setVisibility(View.VISIBLE);
            // The path is added to a fixed base URL and the image is centre-cropped to fit the
            // view.
            Glide.with(this).load("https://media.example/uploads/" + imagePath).apply(new RequestOptions().centerCrop()).into(img310);
        } else {
            img310.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Clear top with new task brings back an existing _1010 and closes the screens above
            // it. The method returns true for every item.
            Intent intent = new Intent(this, _1010.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return true;
    }
}
