/*
 * Builds a PDF of card pages from the lists passed in the starting intent, saves it to the public
 * Downloads folder and then lets the user open or share it. onCreate reads the extras and fixes
 * the timestamp that savePdf, openFile and shareFile all use to build the same file name. It then
 * starts PdfBuildTask, either at once or, if write permission is missing, from
 * onRequestPermissionsResult once the permission is granted. That task shows each group of 36
 * entries in the list and draws the root view as one PDF page, then writes the file. After that,
 * DelayedEnableTask turns the controls on and opens the file. Back and Home both replace the task
 * with _050.
 */
package co.nortenix.micloudtikpro;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class _150_2 extends android.support.v7.app.AppCompatActivity {
    /**
     * timestamp is set once in onCreate, so every rebuild of the file name from it points at the
     * same file; the other strings are passed unchanged to each PageAdapter.
     */
    String timestamp, price, expiryDate, templateNo, cardType;
    /**
     * Set from the "password_size" extra in doInBackground; only a value above zero makes the task
     * read the password bundle.
     */
    int passwordSize;
    /**
     * Looked up from the same id as rootLayout; drawPage paints this whole view onto each PDF
     * page, so the page shows whatever the list currently displays.
     */
    View contentView;
    RelativeLayout rootLayout;
    /**
     * 1-based number for the next PDF page; it only grows after a page is finished.
     */
    int pageNumber = 1;
    /**
     * Created on the background thread, given pages on the UI thread by drawPage, and closed by
     * savePdf.
     */
    PdfDocument pdfDocument;
    Uri dataUri = null;
    /**
     * True from onStart until onDestroy. Async callbacks check it and skip UI work once the
     * screen is destroyed.
     */
    boolean started = false;
    /**
     * Starts from the "max_serial" extra and grows by 36 before each page is shown. For example,
     * an extra of 100 gives the first page's adapter 136 and the second 172.
     */
    long maxSerial = 0;

    @Override
    public void onBackPressed() {
        // super finishes this screen, then _050 is started in a new task that replaces the current
        // one.
        super.onBackPressed();
        Intent intent = new Intent(this, _050.class);
        // set the new task and clear flags
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("k", "OK");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_150);

        rootLayout = (RelativeLayout) findViewById(R.id.relative_150);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        maxSerial = getIntent().getLongExtra("max_serial", 0);

        price = getIntent().getStringExtra("price");

        contentView = findViewById(R.id.relative_150);
        Button btnRead = (Button) findViewById(R.id.btn_150_read);
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile();
            }
        });

        Button btnShare = (Button) findViewById(R.id.btn_150_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile();
            }
        });

        // Taken once per screen creation, so each visit writes a new file named
        // MiCloudTik_<timestamp>.pdf instead of overwriting the last one.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date date = new Date();
        timestamp = simpleDateFormat.format(date);

        dataUri = getIntent().getData();

        expiryDate = getIntent().getStringExtra("expiry_date");
        templateNo = getIntent().getStringExtra("template_no");
        cardType = getIntent().getStringExtra("card_type");
        // When permission is missing, a request is made here and the build waits for
        // onRequestPermissionsResult.
        if (checkStoragePermission()) {
            new PdfBuildTask().execute();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only Home leads anywhere, to _050 with the task cleared.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, _050.class);
            // set the new task and clear flags
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("k", "OK");
            startActivity(intent);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new PdfBuildTask().execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        started = false;
    }

    /**
     * Entries are filled on the background thread into fresh lists for each page, then read by the
     * adapter on the UI thread. The two 2-second sleeps per page let the list render before "2"
     * captures it, and keep the next page from being shown before this one is drawn.
     */
    private class PdfBuildTask extends AsyncTask<Void, String, String> {
        ArrayList<String> pageTexts;
        ArrayList<String> passwordTexts;
        ListView listView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // These first lists are replaced for each page in doInBackground; creating them here
            // keeps the fields non-null before the first progress update.
            pageTexts = new ArrayList<>();
            passwordTexts = new ArrayList<>();
            listView = (ListView) findViewById(R.id.list_150);
            // The list stays disabled until DelayedEnableTask turns it back on after the file is
            // written.
            listView.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            Bundle bundle = getIntent().getBundleExtra("user_extra");
            // The "user_extra" bundle must be present, because its contents are read without a
            // check.
            ArrayList<String> contents = (ArrayList<String>) bundle.getSerializable("user_bundle");
            passwordSize = getIntent().getIntExtra("password_size", 0);
            // If no passwords are passed, this stays empty and pages are built without password
            // entries.
            ArrayList<String> passwords = new ArrayList<>();
            if (passwordSize > 0) {
                Bundle passwordBundle = getIntent().getBundleExtra("password_extra");
                passwords = (ArrayList<String>) passwordBundle.getSerializable("password_bundle");
            }

            pdfDocument = new PdfDocument();
            // Steps through the contents in groups of 36. For example, 80 entries give i = 0, 36
            // and 72, which makes pages of 36, 36 and 8 entries.
            for (int i = 0; i < contents.size(); i += 36) {
                pageTexts = new ArrayList<>();
                passwordTexts = new ArrayList<>();
                // Raised by a full 36 even for a short last page, before the adapter for that page
                // reads it.
                maxSerial += 36;
                for (int j = 0; i + j < contents.size() && j < 36; j++) {
                    pageTexts.add(contents.get(i + j));
                    if (passwords.size() > 0) {
                        // Uses the same index as contents, so a non-empty password list must be at
                        // least as long as contents.
                        passwordTexts.add(passwords.get(i + j));
                    }
                }
                try {
                    publishProgress("1");
                    Thread.sleep(2000);
                    publishProgress("2");
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Crashlytics.log(Log.ERROR, "150_Print_Pages", e.getMessage());
                    _1000.hasError = true;
                    e.printStackTrace();
                }
            }
            try {
                // Runs only after the loop, so the final sleep after "2" gives the last drawPage
                // call time to run on the UI thread before the document is written.
                savePdf();
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, "150_Print_Pages3", e.getMessage());
                _1000.hasError = true;
                e.printStackTrace();
                return "error";
            }
            return " ";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // If the screen is destroyed when building ends, neither the toast nor the delayed
            // enabling runs. A failed save shows the error and opens nothing.
            if (started) {
                if (s.equals("error")) {
                    Toast.makeText(_150_2.this, getText(R.string.error_in_mission), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(_150_2.this, getText(R.string.mission_done_successfully), Toast.LENGTH_SHORT).show();
                new DelayedEnableTask().execute();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equals("1")) {
                // 1. show UI
                PageAdapter pageAdapter = new PageAdapter(_150_2.this, pageTexts, passwordTexts, dataUri, price, expiryDate, templateNo, maxSerial, cardType);
                listView.setAdapter(pageAdapter);
            }
            if (values[0].equals("2")) {
                // 2. draw the shown page into the PDF document
                try {
                    // If permission has been revoked, drawPage asks for it again and leaves this
                    // page out of the document.
                    drawPage();
                } catch (IOException e) {
                    Crashlytics.log(Log.ERROR, "150_Print_Pages2", e.getMessage());
                    _1000.hasError = true;
                }
            }
        }
    }


    /**
     * Waits 2 seconds after building, then hides the progress bar, enables the buttons and list,
     * and opens the PDF, unless the screen has been destroyed.
     */
    private class DelayedEnableTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An interrupt only shortens the wait; the UI is still enabled and the file still
                // opened afterwards.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Crashlytics.log(Log.ERROR, "150_Open_PDF", e.getMessage());
                _1000.hasError = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (started) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.prog_150);
                progressBar.setVisibility(View.GONE);

                Button btnRead = (Button) findViewById(R.id.btn_150_read);
                Button btnShare = (Button) findViewById(R.id.btn_150_share);
                btnRead.setEnabled(true);
                btnShare.setEnabled(true);

                ListView listView = (ListView) findViewById(R.id.list_150);
                listView.setEnabled(true);

                // open PDF file
                openFile();
            }
        }
    }


    private void shareFile() {
        // Rebuilds the path that savePdf wrote. The send intent is started directly, without a
        // chooser.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiCloudTik_" + timestamp + ".pdf");
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Crashlytics.log(Log.ERROR, "150_Share_PDF", e.getMessage());
            _1000.hasError = true;
            Toast.makeText(_150_2.this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "150_Share_PDF2", e.getMessage());
            _1000.hasError = true;
            Toast.makeText(_150_2.this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it requests it with code
     * 1, also after an earlier denial, and the build waits for the answer.
     */
    private boolean checkStoragePermission() {
        boolean permitted = false;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    _150_2.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            permitted = true;
        }
        return permitted;
    }

    private void drawPage() throws IOException {
        // Without permission it only sends a request (code 3) and adds no page; pageNumber stays
        // the same, so the next drawn page takes this number.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            // 595 by 842 points is A4 size at 72 points per inch.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);

            // The view is painted as it is laid out now, which is why the list must already show
            // this page's adapter.
            contentView.draw(page.getCanvas());

            // The page must be finished before another page is started or before the document is
            // written.
            pdfDocument.finishPage(page);
            pageNumber++;
        }
    }

    private void openFile() {
        Intent target = new Intent(android.content.Intent.ACTION_VIEW);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "MiCloudTik_" + timestamp + ".pdf");

        // resolveActivity runs after the data and type are set, so it looks for a PDF viewer.
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        target.setDataAndType(Uri.fromFile(file), "application/pdf");
        if (target.resolveActivity(getPackageManager()) != null) {
            Intent intent = Intent.createChooser(target, getString(R.string.open_file_by));
            startActivity(intent);
        } else {
            // Fallback when no app matches the PDF type: the type is dropped, and any app that can
            // view the file URI is offered.
            try {
                Intent target2 = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
                Intent intent = Intent.createChooser(target2, getString(R.string.open_file_by));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Crashlytics.log(Log.ERROR, "150_Open_PDF_File", e.getMessage());
                _1000.hasError = true;
                Toast.makeText(_150_2.this, getText(R.string.no_suitable_app), Toast.LENGTH_SHORT).show();
            }
        }

        // The saved path is shown whether or not an app was found to open the file.
        TextView tvFilePath = (TextView) findViewById(R.id.tv_150_file_path);
        tvFilePath.setText(getString(R.string.file_saved_in) + " \n " + file.getPath());
    }

    /**
     * Writes into Downloads, replacing a file of the same name. IO errors from writing are logged
     * here and thrown on to the caller.
     */
    private void savePdf() throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "MiCloudTik_" + timestamp + ".pdf");
        // Stays null if the FileOutputStream constructor throws; the close in finally then raises
        // an exception, which its own catch logs.
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            pdfDocument.writeTo(fileOutputStream);
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "150_Save_PDF_Doc", e.getMessage());
            _1000.hasError = true;
            e.printStackTrace();
            throw e;
        } finally {
            // Closed on success and on failure alike, so the document cannot be written or given
            // pages after this call.
            pdfDocument.close();
            try {
                fileOutputStream.close();
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "150_Save_PDF_Doc2", e.getMessage());
                _1000.hasError = true;
            }
        }
    }
}
