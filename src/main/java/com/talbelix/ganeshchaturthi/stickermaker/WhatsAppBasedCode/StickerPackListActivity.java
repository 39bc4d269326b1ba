/*
 * Shows the stored sticker packs in a list and brings them up to date from a server listing. Once
 * storage access is held, PackListDownloadTask fetches the listing into packsJson and starts
 * downloadMissingPacks, which runs one PackDownloadTask at a time, each calling back into it. When
 * that chain runs out of work it hands over to downloadStickers, which drives StickerDownloadTask
 * the same way and finally hides the progress UI. All pack state lives in PackRepository, which
 * the tasks write and loadStickerPacks reads to rebuild the list, and it is saved through
 * PackPersister on pause and destroy. Tapping a pack with at least three stickers asks an external
 * app to add it.
 */
package com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.talbelix.dussehra.R;
import com.talbelix.ganeshchaturthi.config.Constants;
import com.talbelix.ganeshchaturthi.stickermaker.PackPersister;
import com.talbelix.ganeshchaturthi.stickermaker.PackRepository;
import com.talbelix.ganeshchaturthi.stickermaker.PermissionSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPackListActivity extends BaseActivity {

    // Immutable fields.
    private final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    // Mutable fields.
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private StickerPackAdapter adapter;
    /**
     * Last list read from PackRepository by loadStickerPacks; downloadMissingPacks matches server
     * identifiers against it, and onRequestPermissionsResult uses its size to decide whether to
     * show the progress dialog.
     */
    ArrayList<StickerPack> stickerPacks;
    StickerFilterTask filterTask;
    /**
     * Application context stored in onCreate; the click listener and background tasks use it for
     * toasts and StickerPack objects, so it must be set before any of them run.
     */
    public static Context appContext;
    private TextView infoText;
    private ProgressDialog progressDialog;
    private AdView adView;
    /**
     * The server's sticker_packs array, set by parsePackList before either chain starts; both
     * chains walk it from index 0, so listing order decides download order.
     */
    private JSONArray packsJson;
    /**
     * Identifiers of the packs whose tray, or whose stickers, this screen has already fetched
     * once, so a pack that fails is passed over instead of fetched again without end.
     */
    private final Set<String> triedPacks = new HashSet<>();
    private final Set<String> triedStickers = new HashSet<>();
    /**
     * One listener instance is kept in a field so showStickerPacks can remove it before adding it
     * again; a new lambda per call would never match the one already registered, and listeners
     * would pile up.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener columnCountListener = () -> updateColumnCount();

    private StickerPackAdapter.OnPackClickListener packClickListener = new StickerPackAdapter.OnPackClickListener() {
        @Override
        public void onPackClick(StickerPack pack) {
            // Three stickers is the threshold: packs below it get an explanatory dialog instead of
            // being sent out.
            if (pack.getStickers().size() >= 3) {
                Intent intent = new Intent();
                intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
                // Identifier, authority and name travel as extras so the receiving app can locate
                // this pack.
                intent.putExtra("sticker_pack_id", pack.identifier);
                intent.putExtra("sticker_pack_authority", "com.talbelix.dussehra.stickercontentprovider");
                intent.putExtra("sticker_pack_name", pack.name);
                try {
                    // Started for a result with request code 200; when no installed app handles
                    // the action, the catch shows a toast instead of letting the exception end the
                    // activity.
                    startActivityForResult(intent, 200);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(appContext, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                }
            } else {

                final AlertDialog alertDialog = new AlertDialog.Builder(StickerPackListActivity.this).
                        setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).
                        create();
                alertDialog.setTitle("Invalid Action");
                alertDialog.setMessage("In order to be applied to WhatsApp, " +
                        "the sticker pack must have at least 3 stickers. " +
                        "Please add more stickers first.");
                alertDialog.show();
            }
        }
    };

    /**
     * Background task that holds the activity only through a weak reference, so a finished
     * activity can still be collected while the task runs; it returns the list it was given, and
     * onPostExecute asks the activity's adapter to refresh.
     */
    public static class StickerFilterTask extends AsyncTask<List<StickerPack>, Void, List<StickerPack>> {
        private WeakReference<StickerPackListActivity> activityRef;

        @SafeVarargs
        @Override
        protected final List<StickerPack> doInBackground(List<StickerPack>... lists) {
            // Only the first list passed to execute is used.
            List<StickerPack> packs = lists[0];
            StickerPackListActivity activity = activityRef.get();
            if (activity == null) {
                return packs;
            }

            try {
                for (StickerPack pack : packs) {

                }
            } catch (Exception e) {

            }

            return packs;
        }

        @Override
        protected void onPostExecute(List<StickerPack> filteredPacks) {
            refreshAdapter(filteredPacks);
        }

        protected void refreshAdapter(List<StickerPack> filteredPacks) {
            // onPostExecute runs on the main thread, so the adapter can be touched here directly.
            StickerPackListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // The adapter belongs to the activity, so the refresh is skipped once it is gone.
            activity.adapter.refresh();
        }
    }

    private void checkStoragePermission() {
        // Only write access is checked; when it is missing both storage permissions are requested,
        // and the answer arrives in onRequestPermissionsResult under request code 1.
        if (ActivityCompat.checkSelfPermission(StickerPackListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(StickerPackListActivity.this, new String[]
                    {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            // Already granted, so the listing download starts immediately without waiting for a
            // permission answer.
            new PackListDownloadTask().execute();
        }
    }

    private void loadStickerPacks() {
        // Called on create, on resume and after each download step, so the list is rebuilt as
        // packs and stickers arrive.
        stickerPacks = PackRepository.getPacks();

        showStickerPacks(stickerPacks);
    }

    /**
     * Starts one PackDownloadTask for the first server pack whose identifier is not among
     * stickerPacks and was not tried yet, then returns. That task's onPostExecute calls this
     * method again, so packs are fetched one at a time. Only when no missing pack is left untried
     * does the chain move on to downloadStickers.
     */
    private void downloadMissingPacks() {
        // Set once a task has been started; then this pass must not fall through to
        // downloadStickers, because that task's onPostExecute will call back here for the next
        // pack.
        boolean dontIterate = false;
        for (int i = 0; i < packsJson.length(); i++) {
            String identifier = null;
            String name = null;
            JSONObject jsonObject = null;
            boolean found = false;
            try {
                jsonObject = packsJson.getJSONObject(i);
                identifier = jsonObject.getString("identifier");

                Log.d("StickerLoader", "Check identifier - " + identifier);

                name = jsonObject.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A pack counts as present when any stored pack has the same identifier; duplicates in
            // stickerPacks only set found again.
            for (int j = 0; j < stickerPacks.size(); j++) {

                if (identifier.equals(stickerPacks.get(j).identifier)) {
                    found = true;
                    Log.d("StickerLoader", "found identifier - " + identifier);
                }
            }
            // triedPacks.add returns false for an identifier already seen, so each pack is
            // attempted once; e.g. listing [a, b] with nothing stored: pass 1 starts a, pass 2
            // skips a and starts b, pass 3 finds nothing left and moves on.
            if (!found && triedPacks.add(identifier)) {
                if (jsonObject != null) {
                    infoText.setText("Loading Sticker  \" " + name + " \" - ");
                    new PackDownloadTask().execute(jsonObject.toString());
                    dontIterate = true;
                    // Leaving the loop here keeps exactly one download running at a time.
                    break;
                }

            }

        }
        if (!dontIterate) {
            infoText.setText("Download Done !");
            // Reloading before the sticker chain lets the list show the packs this chain just
            // added.
            loadStickerPacks();
            downloadStickers();
        }

    }

    /**
     * Second chain, run only after downloadMissingPacks has tried every missing identifier, so a
     * listed pack whose tray failed is not in PackRepository and is passed over. Each pass hands
     * the first pack with zero stickers that was not tried yet to a StickerDownloadTask, whose
     * onPostExecute calls this again. When none is left, it ends by hiding the info text and the
     * progress dialog.
     */
    private void downloadStickers() {
        // Same one-at-a-time pattern as downloadMissingPacks: true means a StickerDownloadTask
        // will call back here, so the finishing steps below must wait.
        boolean dontIterate = false;
        for (int i = 0; i < packsJson.length(); i++) {
            String identifier = null;
            String name = null;
            JSONObject jsonObject = null;
            try {
                jsonObject = packsJson.getJSONObject(i);
                identifier = jsonObject.getString("identifier");
                name = jsonObject.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A pack whose tray download failed was never added to the repository, so it comes
            // back null here and is skipped.
            StickerPack pack = PackRepository.getPack(identifier);
            if (pack == null) {
                continue;
            }
            // Only packs with no stickers are filled, and triedStickers keeps a pack whose task
            // added nothing from being sent again; e.g. a pack that already has stickers from an
            // earlier run is passed over at once.
            if (pack.getStickerCount() == 0 && triedStickers.add(identifier)) {
                if (jsonObject != null) {
                    infoText.setText("Loading Sticker  \" " + name + " \" - ");
                    new StickerDownloadTask().execute(jsonObject.toString());
                    dontIterate = true;
                    break;
                }

            }
        }
        if (!dontIterate) {
            infoText.setText("Download Done !");
            loadStickerPacks();
            infoText.setVisibility(View.GONE);
            // hide keeps the dialog object, so onRequestPermissionsResult can show it again later.
            progressDialog.hide();
        }


    }


    /**
     * Updates the number of preview columns from the measured width of the first visible item.
     */
    private void updateColumnCount() {
        // Pixel width of one preview image; the column count is how many of these fit in the first
        // visible item's preview row.
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        StickerPackViewHolder viewHolder = (StickerPackViewHolder) recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition);
        // Null until the list has laid out that position; nothing changes then, and a later layout
        // pass calls this again through columnCountListener.
        if (viewHolder != null) {
            // Integer division rounds down: e.g. a 1000 px row with 180 px previews gives 5, a 100
            // px row gives 0 and is raised to 1, and a 2000 px row gives 11 and is capped at 5.
            int columnCount = viewHolder.previewView.getMeasuredWidth() / itemWidth;
            columnCount = Math.max(columnCount, 1); // should be at least 1
            columnCount = Math.min(5, columnCount); // should not be more than 5
            adapter.setColumnCount(columnCount);
        }
    }

    @SuppressLint("WrongConstant")
    public void showStickerPacks(List<StickerPack> stickerPackList) {
        try {
            // A new adapter and layout manager are made on every call rather than updating the
            // existing ones; any exception during this setup is caught and ignored.
            adapter = new StickerPackAdapter(stickerPackList, packClickListener);
            recyclerView.setAdapter(adapter);
            layoutManager = new LinearLayoutManager(appContext);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // The view keeps its divider and listener across calls, so each is added only once.
            if (recyclerView.getItemDecorationCount() == 0) {
                DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                recyclerView.addItemDecoration(divider);
            }
            recyclerView.setLayoutManager(layoutManager);
            // Removing first makes the add idempotent across the many calls loadStickerPacks
            // makes.
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(columnCountListener);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(columnCountListener);
        } catch (Exception e) {

        }

    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing the activity, so the
        // activity is not torn down by the back key.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader_activity_sticker_pack_list);
        Fresco.initialize(this);
        // The repository must be ready before loadStickerPacks below and before any download task
        // reads or writes it.
        PackRepository.init(this);
        // Stored before checkStoragePermission, whose tasks read appContext.
        appContext = getApplicationContext();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SoLoader.init(this, false);

        infoText = findViewById(R.id.info_message);
        infoText.setText("Checking latest stickers...");


        // Built here but shown only from onRequestPermissionsResult when no packs are stored yet;
        // downloadStickers or parsePackList hide it when the check ends.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading Stickers..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        // This may start PackListDownloadTask already, but its onPostExecute can only run on the
        // main thread after onCreate returns, so recyclerView and infoText are set before the
        // chain touches them.
        checkStoragePermission();

        recyclerView = findViewById(R.id.sticker_pack_list);
        loadStickerPacks();


        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri sharedImageUri = extras.getParcelable(Intent.EXTRA_STREAM);
            }
        }
        MobileAds.initialize(appContext, Constants.adAppId);
        adView = findViewById(R.id.adView_loader);
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                // Retry loading the banner after a failure
                adView.loadAd(adRequest);
            }
        });
        adView.loadAd(adRequest);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Errors are logged rather than rethrown so super.onDestroy still runs.
            PackPersister.save(PackRepository.getPacks(), this);
        } catch (Exception e) {
            Log.d("ERROR", e.getMessage());
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The store link is built from the runtime package name, so it always points at
                // the installed build's own listing.
                String shareMessage = "Hi \nPlease check this Awesome Application." + " '" + getResources().getString(R.string.app_name) + "\'\nYou'll love it. \n\nhttps://play.google.com/store/apps/details?id=" + this.getPackageName();

                share.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(share, "Share using"));
                return true;
            case R.id.action_help:
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle("Help");
                // The help page is shown inside the dialog; cache and history are cleared so each
                // opening loads the page afresh.
                WebView view = new WebView(this);
                view.setWebViewClient(new WebViewClient());
                view.clearCache(true);
                view.clearHistory();
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                view.loadUrl(Constants.baseUrl + "/howto.html");
                // This client replaces the plain one set above; its override loads each tapped
                // link in the same view instead of handing it to a browser.
                view.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

                builder.setView(view);
                builder.setNegativeButton("Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            case R.id.action_pp:
                final AlertDialog.Builder policyBuilder = new AlertDialog.Builder(
                        this);
                policyBuilder.setTitle("Privacy Policy");
                WebView policyView = new WebView(this);
                policyView.loadUrl("http://policy-host.example/privacy_policy.html");

                // Same override as the help dialog: links open inside the dialog's own view.
                policyView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                policyBuilder.setView(policyView);
                policyBuilder.setNegativeButton("Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog policyAlert = policyBuilder.create();
                policyAlert.show();
                return true;
            case R.id.action_other_apps:

                startActivity(new Intent(
                        "android.intent.action.VIEW", Uri.parse(Constants.otherAppsUrl)));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps downloaded packs even when the process is later killed
        // without onDestroy running.
        PackPersister.save(PackRepository.getPacks(), this);
        // Cancelling with true also interrupts the worker thread if the task is already running.
        if (filterTask != null && !filterTask.isCancelled()) {
            filterTask.cancel(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty answer is the system's for a request made while one is still up, as when the
        // screen is turned during it; the pending request's answer comes later.
        if (requestCode == 1 && grantResults.length > 0) {
            // Only the first result is checked, which is READ_EXTERNAL_STORAGE given the order
            // checkStoragePermission requests them in.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setPositiveButton("Let's Go", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                PermissionSettings.openAppSettings(StickerPackListActivity.this);
                            }
                        }).create();
                alertDialog.setTitle("Notice!");
                alertDialog.setMessage("We've recognized you denied the storage access permission for this app.\n\nIn order for this app to work, storage access is required.");
                alertDialog.show();
                // Once the user has chosen not to be asked again, the system denies at once, so
                // asking again would loop; the notice leads to the app settings instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    checkStoragePermission();
                }
                return;
            }
            // Granted: fetch the listing, and show the blocking dialog only when nothing is
            // stored, so a user who already has packs can keep browsing while updates load.
            new PackListDownloadTask().execute();
            if (stickerPacks.size() == 0) {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list from PackRepository each time the screen comes to the front.
        loadStickerPacks();
    }

    /**
     * Fetches the list of sticker packs from the server and starts downloading missing packs.
     */
    private class PackListDownloadTask extends AsyncTask<Void, String, String> {

        /**
         * Reads the whole body into one string; readLine drops the line breaks, which JSON does
         * not need. On error it returns whatever was read, and a partial body then fails to parse
         * in parsePackList, so no download chain starts and the progress dialog is hidden there.
         */
        protected String fetchPackList(Void... params) {
            HttpURLConnection urlConnection = null;
            StringBuilder sb = new StringBuilder();
            try {
                URL url = new URL(Constants.baseUrl + "containts.json");
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }
            return sb.toString();
        }

        /**
         * Runs on the main thread from onPostExecute, so it can update infoText and start the
         * first chain directly.
         */
        protected void parsePackList(final String json) {
            Log.w("StickerPackList", json);

            try {
                JSONObject jObj = new JSONObject(json);
                JSONArray arrStickerPacks = jObj.getJSONArray("sticker_packs");
                // Reading element 0 throws JSONException on an empty list, which lands in the
                // catch below and ends the check without starting a chain.
                Log.d("StickerLoader", arrStickerPacks.getJSONObject(0).toString());
                // packsJson must be set before downloadMissingPacks walks it.
                packsJson = arrStickerPacks;
                downloadMissingPacks();
            } catch (final JSONException e) {
                e.printStackTrace();
                // No chain runs, so this ends the check as the chains' last step does.
                infoText.setVisibility(View.GONE);
                progressDialog.hide();
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchPackList(params);
        }

        @Override
        protected void onPostExecute(String result) {
            parsePackList(result);
        }
    }

    /**
     * Downloads the tray image of one pack and registers the pack.
     */
    class PackDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Rejects names that resolve outside base; e.g. "../x.png" canonicalizes to a path outside
         * the Downloads directory and throws, which doInBackground catches as IOException so the
         * pack is not added. The separator appended to basePath stops a sibling directory whose
         * name merely starts with base's name from passing the prefix test.
         */
        private File resolveInside(File base, String name) throws IOException {
            File file = new File(base, name);
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(basePath + File.separator)) {
                throw new IOException("Invalid file name: " + name);
            }
            return file;
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... jsonStr) {

            try {
                // Every field read below is required; a missing one throws JSONException before
                // any request is made, and the pack is simply not added.
                JSONObject jObj = new JSONObject(jsonStr[0]);


                JSONArray arrStickers = jObj.getJSONArray("stickers");
                Log.d("arrStickers", arrStickers.toString());

                String identifier = jObj.getString("identifier");
                String trayImageFile = jObj.getString("tray_image_file");
                String packName = jObj.getString("name");
                String publisher = jObj.getString("publisher");
                String publisherEmail = jObj.getString("publisher_email");
                String publisherWebsite = jObj.getString("publisher_website");

                //Download icon
                URL trayUrl = new URL(Constants.baseUrl + identifier + "/" + trayImageFile);
                HttpURLConnection c = (HttpURLConnection) trayUrl.openConnection();
                // Requesting an uncompressed body keeps getContentLength equal to the number of
                // bytes the read loop counts.
                c.setRequestProperty("Accept-Encoding", "identity");
                c.setRequestMethod("GET");
                c.connect();

                // Tray images are written to the public Downloads directory, which is why storage
                // access is requested before any download.
                File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile();
                Log.d("StickerLoader", "Downloading -" + trayImageFile);
                // The server-supplied file name is checked before any file is created from it.
                File trayLogofile = resolveInside(sdDir, trayImageFile);
                trayLogofile.createNewFile();

                FileOutputStream fosTray = new FileOutputStream(trayLogofile);

                InputStream isTray = c.getInputStream();
                int totalSizeTray = c.getContentLength();


                byte[] bufferTray = new byte[1024];
                int lenTray = 0;
                int totalRead = 0;
                // read returns -1 at end of stream; the loop also stops on a return of 0.
                while ((lenTray = isTray.read(bufferTray)) > 0) {
                    fosTray.write(bufferTray, 0, lenTray);
                    totalRead += lenTray;
                }

                fosTray.close();

                // Only register the pack when the whole tray image arrived
                if (totalRead == totalSizeTray) {
                    Uri uri = Uri.fromFile(trayLogofile);
                    StickerPack pack = new StickerPack(identifier, packName, publisher, uri, publisherEmail, publisherWebsite, "", "", appContext);
                    PackRepository.addPack(pack);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            // Called whether or not the pack was added; triedPacks keeps a failed pack from being
            // fetched again.
            downloadMissingPacks();

        }

    }

    /**
     * Adds the stickers listed for one pack to that pack.
     */
    class StickerDownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... jsonStr) {

            try {
                JSONObject jObj = new JSONObject(jsonStr[0]);


                JSONArray arrStickers = jObj.getJSONArray("stickers");

                String packIdentifier = jObj.getString("identifier");
                // The pack was registered by PackDownloadTask; downloadStickers only starts this
                // task for identifiers that PackRepository.getPack returned.
                StickerPack pack = PackRepository.getPack(packIdentifier);

                for (int i = 0; i < arrStickers.length(); i++) {
                    JSONObject obj = arrStickers.getJSONObject(i);
                    String imageFile = obj.getString("image_file");

                    Log.d("StickerLoader", "Downloading -" + imageFile);

                    // Each sticker is added by its server URI, built from the pack identifier, a
                    // "_small" folder and image_file with a .webp suffix.
                    pack.addSticker(Uri.parse(Constants.baseUrl + "/" + packIdentifier + "_small/" + imageFile + ".webp"), appContext);

                }


            } catch (JSONException e) {
                e.printStackTrace();

            }


            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            // Reload first so the list shows the stickers just added, then look for the next empty
            // pack.
            loadStickerPacks();
            downloadStickers();
        }

    }
}
