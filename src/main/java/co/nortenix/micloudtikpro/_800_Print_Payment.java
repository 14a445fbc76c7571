/*
 * Shows a cash or payment paper built from intent extras, renders that screen into a one-page PDF
 * in the public Downloads folder, then opens it and lets the user share it. onCreate reads the
 * title, document id, date, user name and indexed row extras, fills the header views, and fills
 * the list through PaymentRowAdapter. It also fixes a timestamp once, so saving, opening and
 * sharing all rebuild the same file name. Saving runs PdfPrintTask, which has the UI thread draw
 * the page and waits on a latch before writing. OpenFileTask then re-enables the controls and
 * opens the file, and isStarted keeps late task callbacks away from views after onDestroy.
 */
package co.nortenix.micloudtikpro;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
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
import java.util.concurrent.CountDownLatch;

public class _800_Print_Payment extends AppCompatActivity
{

    /**
     * Created fresh in each PdfPrintTask run, given its page by drawPage on the UI thread, and
     * closed by savePdfFile.
     */
    PdfDocument pdfDocument;

    /**
     * Root view whose whole view tree is drawn onto the PDF page canvas.
     */
    RelativeLayout printedLayout;
    ListView itemList;

    /**
     * Set once in onCreate, so every file name built on this screen reuses the same stamp; saving,
     * opening and sharing only find the same file because they all use it.
     */
    String timestamp;
    String title;
    String documentId;
    String createdAt;
    String accountUserName;


    SharedPreferences preferences;

    /**
     * Count of indexed row extras to read; it defaults to 0 when the extra is absent, which leaves
     * the three lists empty.
     */
    int rowCount;

    /**
     * Parallel lists in which index i of each holds row i, read from the amount_i, customer_name_i
     * and description_i extras.
     */
    ArrayList<String> amounts;
    ArrayList<String> customerNames;
    ArrayList<String> descriptions;


    /**
     * Not cleared in onStop, so it stays true while the activity is stopped but not yet destroyed.
     */
    boolean isStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_800_print_payment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title must be present, since equals is called on it. A title matching neither
        // cash_paper nor payment_paper leaves documentId null.
        title = getIntent().getStringExtra("title");
        if (title.equals(getString(R.string.cash_paper))) {
            documentId = getIntent().getStringExtra("cash_id");
        }
        if (title.equals(getString(R.string.payment_paper))) {
            documentId = getIntent().getStringExtra("payment_id");
        }
        createdAt = getIntent().getStringExtra("created_at");
        accountUserName = getIntent().getStringExtra("accou_user_name");


        rowCount = getIntent().getIntExtra("rows_no", 0);

        amounts = new ArrayList<>();
        customerNames = new ArrayList<>();
        descriptions = new ArrayList<>();



        // For a cash or payment title all three lists end with rowCount entries. For any other
        // title, amounts stays empty while the other two still fill.
        for (int i = 0; i < rowCount; i++) {
            descriptions.add(getIntent().getStringExtra("description_"+i));
            customerNames.add(getIntent().getStringExtra("customer_name_"+i));

            if (title.equals(getString(R.string.cash_paper))){
                amounts.add(getIntent().getStringExtra("amount_"+i));
            }


            if (title.equals(getString(R.string.payment_paper))){
                amounts.add(getIntent().getStringExtra("amount_"+i));
            }
        }


        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        itemList = (ListView) findViewById(R.id.list_800);


        TextView titleText = (TextView) findViewById(R.id.tv_800_title);
        titleText.setText(title);

        TextView netTxt = (TextView) findViewById(R.id.tv_800_network_name);
        // Falls back to the net_name string resource when the preference key is unset.
        netTxt.setText(preferences.getString("net_name",getString(R.string.net_name)));

        TextView dateTxt = (TextView) findViewById(R.id.tv_800_date);

        TextView invoiceTxt = (TextView) findViewById(R.id.tv_800_invoice);

        TextView doneByText = (TextView) findViewById(R.id.tv_800_done_by);
        // If done_by is "By" and the extra is "admin", this shows "By admin"; a missing extra
        // shows "By null".
        String doneText = getString(R.string.done_by) + " " + accountUserName;
        doneByText.setText(doneText);


        dateTxt.setText(createdAt);
        if (title.equals(getString(R.string.cash_paper))) {
            invoiceTxt.setText(getString(R.string.cash_id) + " : " + documentId);
        }
        if (title.equals(getString(R.string.payment_paper))) {
            invoiceTxt.setText(getString(R.string.payment_id)+ " : " + documentId);
        }



        PaymentRowAdapter rowAdapter = new PaymentRowAdapter(this,amounts,customerNames,descriptions,title);
        itemList.setAdapter(rowAdapter);

        printedLayout = (RelativeLayout) findViewById(R.id.relative_800_printed);

        // Underscores separate every date and time field, so the stamp fits inside a file name
        // without colons or slashes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date now = new Date();
        timestamp = sdf.format(now);


        Button saveBtn = (Button) findViewById(R.id.btn_800_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // PdfDocument needs API 19 (KITKAT), so older devices only get a toast.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // When the permission is missing, checkStoragePermission starts the request
                    // and returns false, and the task then starts from onRequestPermissionsResult
                    // if the user grants it.
                    if (checkStoragePermission())
                        new PdfPrintTask().execute();
                }
                else {

                    Toast.makeText(_800_Print_Payment.this, R.string.use_modern_device, Toast.LENGTH_SHORT).show();
                }

            }


        });


        Button shareBtn = (Button) findViewById(R.id.btn_800_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds the file name on its own from the same documentId and timestamp that
                // saving uses.
                shareFile();
            }


        });
    }

    private boolean checkStoragePermission() {

        // onRequestPermissionsResult ignores the request code, so a grant for this request (1) or
        // for drawPage's request (3) starts a new PdfPrintTask.
        final int STORAGE_PERMISSION_REQUEST=1;
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(getApplicationContext(),WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            hasPermission = false;
            // للسماح بالتخزين في الجهاز
            ActivityCompat.requestPermissions(this,new String[]{WRITE_EXTERNAL_STORAGE},STORAGE_PERMISSION_REQUEST);
        }
        return hasPermission;

    }

    // لاستجابة نافذة طلب السماح بالتخزين
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, which covers these requests because each asks for a
        // single permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            new PdfPrintTask().execute();
        }
    }


    // مهمة غير متزامنة لعمل ملف
    private class PdfPrintTask extends AsyncTask<Void, String, String>
    {
        // Counted down by onProgressUpdate once drawPage has run.
        private final CountDownLatch pageDrawn = new CountDownLatch(1);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar prog = (ProgressBar) findViewById(R.id.prog_800);
            prog.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Each run starts a new document, because savePdfFile closes the previous one.
            pdfDocument = new PdfDocument();

            try {


                // لحين اكتمال السنابير
                Thread.sleep(2000);
                // drawPage runs through onProgressUpdate, so the layout is drawn on the UI thread.
                // The task waits for that call to finish before savePdfFile writes and closes the
                // document; without it, the file could be written with no page.
                this.publishProgress();
                pageDrawn.await();

            } catch (InterruptedException e) {
                // An interrupt skips the rest of this block, so saving goes ahead whether or not
                // drawPage has run.
                Crashlytics.log(Log.ERROR, "800_Print_Pages", e.getMessage());
                _1000.hasError = true;
            }
            try {
                savePdfFile();
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, "800_Print_Pages3", e.getMessage());
                _1000.hasError = true;
                // No file was written, so onPostExecute shows the error instead of opening it.
                return "error";
            }

            // A single space stands for success; onPostExecute only compares the result with
            // "error".
            return " ";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // An IOException from drawPage is logged and swallowed, so doInBackground still goes
            // on to save.
            try {
                drawPage();
            } catch (java.io.IOException e) {
                Crashlytics.log(Log.ERROR, "800_Print_Pages2", e.getMessage());
                _1000.hasError = true;
            }
            // Counted down even after a failure, so the await in doInBackground is always released
            // once this runs.
            pageDrawn.countDown();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Once the activity is destroyed, isStarted is false and neither branch runs. The
            // error branch hides the progress bar but leaves the buttons and list as they were.
            if(isStarted && s.equals("error")) {
                findViewById(R.id.prog_800).setVisibility(View.GONE);
                Toast.makeText(_800_Print_Payment.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
            } else if(isStarted) {
                Toast.makeText(_800_Print_Payment.this, getText(R.string.mission_done_successfully), Toast.LENGTH_SHORT).show();
                // On success the progress bar stays visible until OpenFileTask has finished its
                // delay.
                OpenFileTask fileTask = new OpenFileTask();
                fileTask.execute();
            }

        }
    }


    private class OpenFileTask extends AsyncTask<Void, Void, Void>
    {


        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Fixed delay before opening; onPostExecute then runs on the UI thread.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Crashlytics.log(Log.ERROR, "800_Open_PDF", e.getMessage());
                _1000.hasError = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isStarted) {
                ProgressBar prog = (ProgressBar) findViewById(R.id.prog_800);
                prog.setVisibility(View.GONE);

                Button btnSave = (Button) findViewById(R.id.btn_800_save);
                Button btnShare = (Button) findViewById(R.id.btn_800_share);

                // The buttons and the list are enabled only here, after a run that finishes before
                // the activity is destroyed.
                btnSave.setEnabled(true);
                btnShare.setEnabled(true);

                itemList.setEnabled(true);


                openPdfFile();
            }
        }
    }


    // لفتح الملف
    private void openPdfFile()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The pay prefix is used only for the payment title, and every other title gets the cash
        // prefix; savePdfFile and shareFile make the same choice, so all three resolve to one
        // file.
        String paperType;
        if (title.equals(getString(R.string.payment_paper))) {
            paperType = "MiCloudTikPro_pay_";
        } else {
            paperType = "MiCloudTikPro_cash_";
        }
        final File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), paperType + documentId + "_" + timestamp + ".pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // resolveActivity runs before any data or type is set, so it tests for any ACTION_VIEW
        // handler. The fallback sends the file URI without the PDF type.
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
            startActivity(Intent.createChooser(intent, getString(R.string.open_file_by)));
        } else {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdfFile));
                startActivity(Intent.createChooser(intent, getString(R.string.open_file_by)));
            } catch (android.content.ActivityNotFoundException ex) {
                Crashlytics.log(Log.ERROR, "800_Open_PDF_File", ex.getMessage());
                _1000.hasError = true;
                Toast.makeText(this, getText(R.string.no_suitable_app), Toast.LENGTH_SHORT).show();
            }
        }
        TextView pdfPath = (TextView)findViewById(R.id.tv_800_file_path);
        // The saved path is shown both after the chooser starts and when no app is found.
        pdfPath.setText(getString(R.string.file_saved_in) + " \n " + pdfFile.getPath());
    }


    // لإضافة الصفحة إلى ملف PDF
    private void drawPage() throws IOException
    {
        // Checked again because the task can run after a request. If the permission is missing,
        // this asks with code 3 and adds no page, so the document is written with no pages.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            final int WRITE_STORAGE_REQUEST = 3;
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST);

        }
        else {
            // 595 by 842 points is A4 at 72 points per inch, with page number 0; the layout draws
            // onto the canvas at its current size with no scaling.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 0).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            printedLayout.draw(page.getCanvas());
            pdfDocument.finishPage(page);
        }

    }



// لحفظ الملف

    private void savePdfFile() throws IOException
    {

        // If the stream cannot be opened, fos is still null when finally runs, and the close
        // call's catch of any Exception absorbs that.
        FileOutputStream fos = null;
        try {
            String paperType;
            if (title.equals(getString(R.string.payment_paper))) {
                paperType = "MiCloudTikPro_pay_";
            } else {
                paperType = "MiCloudTikPro_cash_";
            }
            // A payment paper with documentId 42 gets the pay prefix followed by "42_", the
            // timestamp and ".pdf".
            String fileName = paperType + documentId + "_" + timestamp + ".pdf";
            final File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

            fos = new FileOutputStream(pdfFile);
            pdfDocument.writeTo(fos);
        } catch (IOException ex) {
            Crashlytics.log(Log.ERROR, "800_Save_PDF_Doc", ex.getMessage());
            _1000.hasError = true;
            // Rethrown so that doInBackground returns "error"; the finally block closes the
            // document first.
            throw ex;
        } finally {
            // Closed whether or not writing succeeded, which ends this run's use of the document.
            pdfDocument.close();
            try {
                fos.close();
            } catch (Exception ex) {
                Crashlytics.log(Log.ERROR, "800_Save_PDF_Doc2", ex.getMessage());
                _1000.hasError = true;
            }
        }
    }

    private void shareFile()
    {

        String paperType;
        if (title.equals(getString(R.string.payment_paper))) {
            paperType = "MiCloudTikPro_pay_";
        } else {
            paperType = "MiCloudTikPro_cash_";
        }
        final File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), paperType + documentId + "_" + timestamp + ".pdf");



        // Started with startActivity directly, not through a chooser as in openPdfFile.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));

        try {
            startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException ex){

            Crashlytics.log(Log.ERROR, "800_Share_PDF", ex.getMessage());
            _1000.hasError = true;
            // Both catch blocks log under different tags but show the same toast.
            Toast.makeText(this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "800_Share_PDF2", ex.getMessage());
            _1000.hasError = true;
            Toast.makeText(this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, and the call still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isStarted gates the task callbacks that touch the UI.
        isStarted = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStarted = false;
    }
}
