/*
 * Shows the about screen. onCreateView inflates the layout and keeps it in rootView, and
 * onViewCreated then writes into it the app name, the company line and the installed package's
 * versionName. If the package info cannot be found, the error goes to Crashlytics, _1000.hasError
 * is set, and the version field keeps the text the layout gives it.
 */
package co.nortenix.micloudtikpro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

public class AboutFragment extends android.support.v4.app.Fragment {

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_055_about, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getContext() is null once the fragment is detached, and every lookup below needs it, so
        // nothing is filled in then.
        if (getContext() != null) {
            ((TextView) rootView.findViewById(R.id.tv_055_app_name)).setText(R.string.app_name);
            ((TextView) rootView.findViewById(R.id.tv_055_company)).setText(R.string.about_company2);
            try {
                String versionName = getContext().getPackageManager()
                        .getPackageInfo(getContext().getPackageName(), 0).versionName;
                ((TextView) rootView.findViewById(R.id.tv_055_version))
                        .setText(getString(R.string.version_label, versionName));
            } catch (PackageManager.NameNotFoundException e) {
                Crashlytics.log(Log.ERROR, "055_About", e.getMessage());
                _1000.hasError = true;
            }
        }
    }
}
