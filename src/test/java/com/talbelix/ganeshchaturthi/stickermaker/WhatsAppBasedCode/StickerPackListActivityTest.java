/*
 * Starts the sticker list screen under Robolectric as the launcher would and checks what it does
 * by itself: showing packs saved by an earlier run, asking for storage, the menu, the path after a
 * denied permission, and back and up navigation. launch does what a device does before the first
 * screen appears, and answerStorageRequest plays the system's part in answering the permission
 * request the screen starts, so a test can grant or deny it. StickerDownloadTest reuses both
 * helpers.
 */
package com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbelix.dussehra.R;
import com.talbelix.ganeshchaturthi.config.Constants;
import com.talbelix.ganeshchaturthi.stickermaker.PackRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class StickerPackListActivityTest {

    /**
     * The permission request intent carries its permission names under this key, and the answer
     * carries them back under the same key.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /**
     * Starts the screen as the launcher does.
     */
    static ActivityController<StickerPackListActivity> launch() {
        // The host's part: a device sets this folder, which SoLoader reads when Fresco starts, and
        // creates the app's providers when its process starts, where Robolectric waits for a query.
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().nativeLibraryDir = context.getFilesDir().getPath();
        // Acquiring and closing a client creates the provider, so its onCreate loads the saved
        // packs before the screen starts.
        context.getContentResolver().acquireContentProviderClient("com.talbelix.dussehra.stickercontentprovider").close();
        // setup runs the screen through create, start and resume, and the idle then runs work
        // those callbacks posted to the main looper.
        ActivityController<StickerPackListActivity> controller = Robolectric.buildActivity(StickerPackListActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Answers the pending storage request as the system does when the user taps Allow or Deny.
     */
    static void answerStorageRequest(StickerPackListActivity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // The screen's storage request shows up as the next activity started for result, and its
        // intent supplies the permission names.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] permissions = request.getStringArrayExtra(PERMISSION_NAMES);
        // Only a grant changes the app's permissions, so after a denial the permission still reads
        // as missing.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        // The same answer fills both entries of the results array.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    @Test
    public void opensWithTheSavedPacksAndAsksForStorage() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<StickerPackListActivity> earlierRun = launch();
        StickerPack pack = new StickerPack("p1", "Festive", "Publisher", Uri.parse("file:///tray.png"), "", "", "", "", context);
        for (String sticker : new String[]{"a", "b", "c"}) {
            pack.addSticker(Uri.parse("http://host.example//p1_small/" + sticker + ".webp"), context);
        }
        PackRepository.addPack(pack);
        earlierRun.pause();
        PackRepository.getPacks().clear(); // the process ends

        // The repository was just emptied, so a pack shown by this launch can only come from what
        // was saved.
        StickerPackListActivity activity = launch().get();

        assertNotNull(activity.getSupportActionBar());
        assertEquals("Checking latest stickers...", ((TextView) activity.findViewById(R.id.info_message)).getText().toString());
        // Storage is not granted yet, so the screen asks for it with request code 1 and shows the
        // checking message.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        assertEquals(1, list.getChildCount());
        StickerPackViewHolder row = (StickerPackViewHolder) list.getChildViewHolder(list.getChildAt(0));
        assertEquals("Festive", row.titleView.getText().toString());
        // All three stickers are previewed, so the row's column count is at least three here.
        assertEquals(3, row.previewView.getChildCount());
    }

    private static void assertDialogLoads(String title, String url) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title, dialog.getTitle().toString());
        // The dialog's content view is a WebView, and its last loaded address shows which page the
        // dialog opened.
        assertEquals(url, shadowOf((WebView) dialog.getView()).getLastLoadedUrl());
    }

    @Test
    public void theMenuSharesTheAppAndOpensItsPages() {
        StickerPackListActivity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_share);
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the SEND intent itself.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(activity.getString(R.string.app_name)));
        assertTrue(text.contains("id=com.talbelix.dussehra"));

        shadow.clickMenuItem(R.id.action_help);
        // Help is loaded from the sticker host, so its address follows baseUrl; the privacy policy
        // address is fixed.
        assertDialogLoads("Help", Constants.baseUrl + "/howto.html");
        shadow.clickMenuItem(R.id.action_pp);
        assertDialogLoads("Privacy Policy", "http://policy-host.example/privacy_policy.html");

        shadow.clickMenuItem(R.id.action_other_apps);
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Constants.otherAppsUrl, view.getDataString());
    }

    @Test
    public void aDeniedStorageRequestLeadsToTheAppSettingsAndIsMadeAgainUnlessNotToBeAsked() {
        // The screen is turned while the request is up, so the request is answered after it.
        StickerPackListActivity activity = launch().recreate().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());

        // With a rationale to show, a denial is answered with the Notice dialog.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice!", shadowOf(notice).getTitle().toString());

        // The positive button opens the app's details screen, started for result and addressed by
        // package name.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.talbelix.dussehra", settings.getDataString());

        // The request was made again; denied with "don't ask again", the system answers at once,
        // so asking again would loop.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
        // No new request and no settings screen follow the second denial.
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void backAndUpMoveTheTaskToTheBack() {
        StickerPackListActivity back = launch().get();
        back.onBackPressed();
        // Back and up both send the task to the back instead of finishing, so the screen stays
        // alive.
        assertTrue(shadowOf(back).isTaskMovedToBack());
        assertFalse(back.isFinishing());

        StickerPackListActivity up = launch().get();
        assertTrue(up.onSupportNavigateUp());
        assertTrue(shadowOf(up).isTaskMovedToBack());
        assertFalse(up.isFinishing());
    }
}
