/*
 * Shows an invoice whose header and rows arrive as intent extras, then renders the on-screen
 * layout into a one-page PDF in the public Downloads folder, opens it and can share it. onCreate
 * fills the header views and list adapter and fixes a timestamp that, with the invoice id, names
 * the one file used by saving, opening and sharing. Saving runs PrintPdfTask: its background
 * thread creates the PdfDocument, publishProgress hands drawing to the UI thread, a latch holds
 * the background thread until drawing ends, and the document is then written out. On success
 * OpenPdfTask waits, sets the controls enabled and opens the file, while isStarted keeps callbacks
 * from touching views after onDestroy.
 */
package co.nortenix.micloudtikpro;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class _770_Print_Invoice extends android.support.v7.app.AppCompatActivity {

    String invoiceId, total, customer, username, createdAt;
    String timestamp;
    /**
     * Parallel lists filled in the same loop, so index i of each holds one invoice row, read from
     * the extras "cat_i", "no_i" and "total_i".
     */
    ArrayList<String> categories;
    ArrayList<String> numbers;
    ArrayList<String> totals;

    /**
     * Number of rows read from the intent; zero gives three empty lists.
     */
    int rowCount;
    boolean isStarted = false;
    /**
     * Created on the background thread, drawn into on the UI thread and written back on the
     * background thread; the latch in PrintPdfTask keeps these steps in order.
     */
    PdfDocument pdfDocument;
    /**
     * The view drawn onto the PDF page, so the PDF shows whatever this layout holds when
     * renderPage runs.
     */
    RelativeLayout printedLayout;
    ListView listView ;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_770_print_invoice);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("title"));
        invoiceId = getIntent().getStringExtra("invoice_id");
        createdAt = getIntent().getStringExtra("created_at");
        customer = getIntent().getStringExtra("customer");
        total = getIntent().getStringExtra("total");
        username = getIntent().getStringExtra("username");
        // A missing "rows_no" extra defaults to 0, so no row extras are read; a row extra that is
        // missing adds null to its list.
        rowCount = getIntent().getIntExtra("rows_no", 0);
        categories = new ArrayList<>();
        numbers = new ArrayList<>();
        totals = new ArrayList<>();
        for(int i=0; i<rowCount; i++){
            categories.add( getIntent().getStringExtra("cat_"+i));
            numbers.add( getIntent().getStringExtra("no_"+i));
            totals.add( getIntent().getStringExtra("total_"+i));
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        listView = (ListView) findViewById(R.id.list_770);
        TextView title = (TextView) findViewById(R.id.tv_770_title);
        title.setText(getIntent().getStringExtra("title"));
        final TextView netName = (TextView) findViewById(R.id.tv_770_network_name);
        // Falls back to the bundled string resource when no network name has been stored in the
        // default preferences.
        netName.setText(prefs.getString("net_name", getString(R.string.net_name)));
        TextView date = (TextView) findViewById(R.id.tv_770_date);
        // These local TextViews shadow the customer and invoiceId fields, which is why the lines
        // below read the fields through this.
        TextView customer = (TextView) findViewById(R.id.tv_770_customer);
        TextView invoiceId = (TextView) findViewById(R.id.tv_770_invoice);
        TextView done = (TextView) findViewById(R.id.tv_770_done_by);
        done.setText(getString(R.string.done_by) + " " + username);
        date.setText(createdAt);
        customer.setText(getString(R.string.customer_name) + " : "  + this.customer);
        invoiceId.setText(getString(R.string.invoice_no) + " : " + this.invoiceId);

        InvoiceCardAdapter invoiceCardAdapter = new InvoiceCardAdapter(this,
                categories, numbers, totals, total);
        listView.setAdapter(invoiceCardAdapter);

        printedLayout = (RelativeLayout) findViewById(R.id.relative_770_printed);

        // Computed once per activity instance, so every save from this screen writes the same file
        // name and a later save replaces the earlier file.
        timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());

        final Button save = (Button) findViewById(R.id.btn_770_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PdfDocument exists only from API level 19 (KitKat), so older devices get a toast
                // instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    boolean checkPermission = checkStoragePermission();
                    // When permission is missing, checkStoragePermission only starts the request;
                    // onRequestPermissionsResult then starts the task if the user grants it.
                    if(checkPermission)
                        new PrintPdfTask().execute();
                }else{
                    Toast.makeText(_770_Print_Invoice.this, R.string.use_modern_device, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button share = (Button) findViewById(R.id.btn_770_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the file at the path built from invoiceId and timestamp, so it points at
                // this screen's saved PDF.
                sharePdf();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Home closes the screen, and the item is still passed to super.
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, so a grant after either request, code 1 from
        // checkStoragePermission or code 3 from renderPage, starts a new print task.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            new PrintPdfTask().execute();
    }


    private class PrintPdfTask extends AsyncTask<Void, String, String>{
        // Counted down by onProgressUpdate once renderPage has run.
        private final CountDownLatch pageRendered = new CountDownLatch(1);

        @Override
        protected String doInBackground(Void... params) {
            // A new document is needed on each run because savePdf closes the previous one in its
            // finally block.
            pdfDocument = new PdfDocument();
            try {
                // Waits two seconds on the background thread before asking the UI thread to draw.
                Thread.sleep(2000);
                // Triggers onProgressUpdate, so renderPage draws the view on the UI thread.
                // savePdf runs here on the background thread once that call has finished.
                publishProgress();
                // Blocks until onProgressUpdate counts the latch down, which it does whether or
                // not renderPage succeeded.
                pageRendered.await();
            } catch (InterruptedException e) {
                Crashlytics.log(Log.ERROR, "770_Print_Pages", e.getMessage());
                _1000.hasError = true;
                e.printStackTrace();
            }
            try {
                 // Also reached after an interrupt, in which case the latch wait may have been cut
                 // short.
                 savePdf();
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, "770_Print_Pages3", e.getMessage());
                _1000.hasError = true;
                e.printStackTrace();
                // No file was written, so onPostExecute shows the error instead of opening it.
                return "error";
            }
            // Any result other than "error" counts as success in onPostExecute.
            return " ";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only toasts and opens the PDF from onStart until onDestroy.
            if(isStarted && s.equals("error")) {
                // On success the progress bar stays visible until OpenPdfTask hides it.
                findViewById(R.id.prog_770).setVisibility(View.GONE);
                Toast.makeText(_770_Print_Invoice.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
            } else if(isStarted) {
                Toast.makeText(_770_Print_Invoice.this, getText(R.string.mission_done_successfully), Toast.LENGTH_SHORT).show();
                // Opening is handed to a second task, which waits two more seconds before touching
                // the views.
                new OpenPdfTask().execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts.
            ProgressBar progress_bar = (ProgressBar) findViewById(R.id.prog_770);
            progress_bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            try {
                // Runs on the UI thread, as drawing a view needs; an IOException is only logged so
                // the latch below is still released.
                renderPage();
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, "770_Print_Pages2", e.getMessage());
                _1000.hasError = true;

            }
            pageRendered.countDown();
        }
    }

    private class OpenPdfTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Crashlytics.log(Log.ERROR, "770_Open_PDF", e.getMessage());
                _1000.hasError = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Re-checked because the activity may have been destroyed during the two-second wait.
            if(isStarted) {
                // Hides the progress bar and sets the save and share buttons and the list enabled
                // before opening the file.
                ProgressBar progress_bar = (ProgressBar) findViewById(R.id.prog_770);
                progress_bar.setVisibility(View.GONE);
                Button save = (Button) findViewById(R.id.btn_770_save);
                Button share = (Button) findViewById(R.id.btn_770_share);
                save.setEnabled(true);
                share.setEnabled(true);
                listView.setEnabled(true);
                openPdf();
            }
        }
    }


    private boolean checkStoragePermission(){
        boolean ifPermissionGranted = false;

        // Returns true only when WRITE_EXTERNAL_STORAGE is already granted; otherwise it asks with
        // request code 1 and returns false.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }else{
            ifPermissionGranted = true;
        }

        return ifPermissionGranted;
    }

    // Draws the printed invoice layout onto a single A4-sized page of the document.
    private void renderPage() throws IOException {

        // Without the permission no page is started, and the request uses code 3.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        }else {

            // PdfDocument sizes are in PostScript points (1/72 inch); 595 by 842 points is A4, and
            // no scale is set, so layout pixels map one to one onto page points.
            int pageWidth = 595;
            int pageHeight = 842;

            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 0).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);

            final Canvas canvas = page.getCanvas();

            // Draws the view tree at its current size and position on screen.
            printedLayout.draw(canvas);

            pdfDocument.finishPage(page);
        }
    }

    private void savePdf() throws IOException {
            // For invoice id 42 the file is "MiCloudTikPro_sale_42_" plus the timestamp plus
            // ".pdf", the same path that openPdf and sharePdf build.
            File filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "MiCloudTikPro_sale_" + invoiceId + "_" + timestamp + ".pdf");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(filePath);
                pdfDocument.writeTo(fos);
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, "770_Save_PDF_Doc", e.getMessage());
                _1000.hasError = true;
                e.printStackTrace();
                throw e;
            } finally {
                // The document is closed whether or not writing succeeded, so it cannot be written
                // again.
                pdfDocument.close();
                try {
                    // If the stream never opened, fos is still null and the resulting exception is
                    // caught by the generic catch below.
                    fos.close();
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "770_Save_PDF_Doc2", e.getMessage());
                    _1000.hasError = true;
                }
            }
    }

    private void openPdf() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        File filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "MiCloudTikPro_sale_" + invoiceId + "_" + timestamp + ".pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Resolution is checked on the intent before any data is set; if an app matches, the PDF
        // URI and MIME type are added and a chooser is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            Uri uri = Uri.fromFile(filePath);
            intent.setDataAndType(uri, "application/pdf");
            startActivity(Intent.createChooser(intent, getString(R.string.open_file_by)));
        } else {
            // Fallback chooser with the file URI but no MIME type; if no app can take it, a toast
            // is shown.
            try {
                Intent chooserIntent = Intent.createChooser(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.fromFile(filePath)),
                        getString(R.string.open_file_by)
                );
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException error) {
                Crashlytics.log(Log.ERROR, "770_Open_PDF_File", error.getMessage());
                _1000.hasError = true;
                Toast.makeText(this, getText(R.string.no_suitable_app), Toast.LENGTH_SHORT).show();
            }
        }

        final TextView filePathText = (TextView) findViewById(R.id.tv_770_file_path);
        // The path text is set on both branches, even when no viewer was found.
        filePathText.setText(getString(R.string.file_saved_in) + " \n " + filePath.getPath());
    }

    private void sharePdf(){
        File filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "MiCloudTikPro_sale_" + invoiceId + "_" + timestamp + ".pdf");

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        // Sends a file URI straight from external storage as the stream to share.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath));

        try {
            startActivity(shareIntent);
        }catch(ActivityNotFoundException error){
            Crashlytics.log(Log.ERROR, "770_Share_PDF", error.getMessage());
            _1000.hasError = true;
            Toast.makeText(this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
        }catch(Exception error){
            // Any other failure to start the share shows the same toast as the no-activity case.
            Crashlytics.log(Log.ERROR, "770_Share_PDF2", error.getMessage());
            _1000.hasError = true;
            Toast.makeText(this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read by both task callbacks to skip UI work once the activity is destroyed.
        isStarted = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so task callbacks that finish after destruction skip their UI work.
        isStarted = false;
    }
}
