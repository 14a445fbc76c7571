/*
 * Reads the saved card templates from default preferences and shows each one as a list row with
 * its number and image. readTemplates turns the "templates" string into row maps. onViewCreated
 * hands those maps to a SimpleAdapter, so it relies on onCreateView having set rootView and
 * context first.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the saved card templates (the "no|uri" lines of the "templates" pref): number and image.
 */
public class TemplateListFragment extends android.support.v4.app.Fragment {

    View rootView;
    Context context;

    /** The saved templates, each with its "no" and its image's "uri". */
    static ArrayList<HashMap<String, String>> readTemplates(SharedPreferences prefs) {
        ArrayList<HashMap<String, String>> templates = new ArrayList<>();
        // An unset pref gives "", which splits into one empty line with no "|", so the result is
        // an empty list and the list shows no rows.
        for (String line : prefs.getString("templates", "").split("\n")) {
            if (line.contains("|")) {
                HashMap<String, String> template = new HashMap<>();
                // The split is at the first "|", so a line "3|a|b" gives no "3" and uri "a|b".
                template.put("no", line.substring(0, line.indexOf("|")));
                template.put("uri", line.substring(line.indexOf("|") + 1));
                templates.add(template);
            }
        }
        return templates;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_059_template_list, container, false);
        context = getContext();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The context is null when the fragment was not attached at inflate time; the list is then
        // left without an adapter.
        if (context != null) {
            ArrayList<HashMap<String, String>> templates = readTemplates(PreferenceManager.getDefaultSharedPreferences(context));

            ListView listView = (ListView) rootView.findViewById(R.id.list_059);
            // SimpleAdapter shows the "uri" text in the ImageView through setImageURI.
            listView.setAdapter(new SimpleAdapter(context, templates, R.layout.l_059_row,
                    new String[]{"no", "uri"}, new int[]{R.id.tv_059_no, R.id.img_059_template}));
        }
    }
}
