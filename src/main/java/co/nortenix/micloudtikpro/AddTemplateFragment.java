/*
 * Collects a template number and an image, then appends them as one line to the "templates" string
 * in the default shared preferences. The choose button starts an image picker with request code 1.
 * onActivityResult keeps the returned Uri in imageUri and shows a preview. save() checks both
 * inputs before writing, so the picker has to have returned an image before a save can succeed.
 */
package co.nortenix.micloudtikpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Adds a card template: a number and an image picked with ACTION_GET_CONTENT, kept as a "no|uri"
 * line in the "templates" pref.
 */
public class AddTemplateFragment extends android.support.v4.app.Fragment {

    View rootView;
    Context context;
    EditText etTemplateNo;
    ImageView imgTemplate;
    /**
     * Null until the picker returns an image, and set back to null after each save, so the next
     * template needs a new pick.
     */
    Uri imageUri = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_060_add_template, container, false);
        context = getContext();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (context != null) {
            etTemplateNo = (EditText) rootView.findViewById(R.id.et_060_template_no);
            imgTemplate = (ImageView) rootView.findViewById(R.id.img_060_template);

            Button btnChoose = (Button) rootView.findViewById(R.id.btn_060_choose);
            btnChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                }
            });

            Button btnSave = (Button) rootView.findViewById(R.id.btn_060_save);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, or a reply without a Uri, leaves the earlier choice and its preview as
        // they were.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            imgTemplate.setImageURI(imageUri);
        }
    }

    private void save() {
        // The checks run in order and stop at the first problem: a blank number marks the field,
        // and only after that is a missing image reported by toast.
        if (etTemplateNo.getText().toString().trim().length() < 1) {
            etTemplateNo.setError(getString(R.string.field_cant_be_empty));
        } else if (imageUri == null) {
            Toast.makeText(context, R.string.choose_image, Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String templates = prefs.getString("templates", "");
            // The whole string is read, extended and written back. For example, with "1|A\n"
            // stored, number 2 and image B give "1|A\n2|B\n". No check looks for an existing
            // number, so entering the same number again adds a second line.
            templates += etTemplateNo.getText().toString().trim() + "|" + imageUri.toString() + "\n";
            prefs.edit().putString("templates", templates).apply();

            Toast.makeText(context, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
            // Clearing the form after a successful write readies it for the next template.
            etTemplateNo.setText("");
            imgTemplate.setImageDrawable(null);
            imageUri = null;
        }
    }
}
