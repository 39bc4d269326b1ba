/*
 * Runs the sticker list screen under Robolectric against a local StickerHost and checks the whole
 * download path: what is stored after storage is granted, how a failing pack or a host that is
 * down is handled, what a tap sends to WhatsApp, and what the content provider serves afterwards.
 * Each test gets its own host, and Constants.baseUrl points at it before any screen starts.
 * downloadAll is the shared first step, and runUntil lets background work go on while the main
 * looper is drained.
 */
package com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbelix.dussehra.R;
import com.talbelix.ganeshchaturthi.config.Constants;
import com.talbelix.ganeshchaturthi.stickermaker.PackRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stickerhost.StickerHost;

@RunWith(RobolectricTestRunner.class)
public class StickerDownloadTest {

    private static final String PROVIDER = "content://com.talbelix.dussehra.stickercontentprovider/";
    private StickerHost host;

    @Before
    public void startHost() throws Exception {
        host = new StickerHost(0);
        // Every expected sticker and page address in these tests starts with this value.
        Constants.baseUrl = host.url();
    }

    @After
    public void stopHost() {
        // Stopping after each test frees whichever host the test ended with, including one that
        // replaced the first.
        host.stop();
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds of 10 ms, about 20 seconds, each sleeping so background work can
        // progress and then running what it posted to the main looper.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition that never came true fails the test here rather than letting it carry on.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Starts the screen with no packs held, answers the storage request with Allow as a user
     * would, and runs until the download chain has ended.
     */
    static StickerPackListActivity downloadAll() throws InterruptedException {
        StickerPackListActivity activity = StickerPackListActivityTest.launch().get();
        StickerPackListActivityTest.answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
        // The dialog shown last after the grant is taken to be the download's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The info message going away marks the end of the chain, on success and on failure alike.
        runUntil(() -> activity.findViewById(R.id.info_message).getVisibility() == View.GONE);
        assertFalse(progress.isShowing());
        return activity;
    }

    private static byte[] hostFile(String path) throws Exception {
        return Files.readAllBytes(StickerHost.FOLDER.resolve(path));
    }

    private static List<String> rowNames(StickerPackListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        List<String> names = new ArrayList<>();
        // Only rows laid out as children are read, in screen order, so this reflects what is
        // shown, not what the repository holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.sticker_pack_title)).getText().toString());
        }
        return names;
    }

    private static Uri sticker(String pack, String file) {
        return Uri.parse(Constants.baseUrl + "/" + pack + "_small/" + file + ".webp");
    }

    @Test
    public void downloadsEachPackWithItsTrayAndStickers() throws Exception {
        StickerPackListActivity activity = downloadAll();

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Each tray is saved in the public Downloads folder under its host file name, with the
        // same bytes.
        assertArrayEquals(hostFile("festive/festive_tray.png"), Files.readAllBytes(new File(downloads, "festive_tray.png").toPath()));
        assertArrayEquals(hostFile("flowers/flowers_tray.png"), Files.readAllBytes(new File(downloads, "flowers_tray.png").toPath()));
        // Stickers stay remote addresses in the repository, in the order the host lists them.
        assertEquals(Arrays.asList(sticker("festive", "sun"), sticker("festive", "moon"), sticker("festive", "star")),
                PackRepository.getPack("festive").getStickers());
        assertEquals(Arrays.asList(sticker("flowers", "rose"), sticker("flowers", "lotus")),
                PackRepository.getPack("flowers").getStickers());
        assertEquals(Arrays.asList("Festive", "Flowers"), rowNames(activity));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.sticker_pack_list)).getItemDecorationCount());
    }

    @Test
    public void aPackThatFailsIsPassedOverAndTheDownloadsEnd() throws Exception {
        // festive's tray is missing on the host, and flowers lists no stickers.
        Path folder = Files.createTempDirectory("host");
        // The copied pack list renames festive's tray to a file that doesn't exist and removes
        // both flowers sticker entries, leaving flowers with an empty sticker list.
        Files.write(folder.resolve("containts.json"), new String(hostFile("containts.json"))
                .replace("festive_tray", "missing_tray").replace("{\"image_file\": \"rose\"}, {\"image_file\": \"lotus\"}", "").getBytes());
        Files.createDirectory(folder.resolve("flowers"));
        Files.write(folder.resolve("flowers/flowers_tray.png"), hostFile("flowers/flowers_tray.png"));
        // The running host is stopped first; then a new one serves the edited folder, and baseUrl
        // follows it.
        host.stop();
        host = new StickerHost(0, folder);
        Constants.baseUrl = host.url();

        StickerPackListActivity activity = downloadAll();
        // festive is dropped entirely because its tray failed, while flowers is kept with no
        // stickers and is the only row.
        assertNull(PackRepository.getPack("festive"));
        assertEquals(0, PackRepository.getPack("flowers").getStickerCount());
        assertEquals(Arrays.asList("Flowers"), rowNames(activity));
    }

    @Test
    public void theProgressDialogClosesWhenThePackListCannotBeHad() throws Exception {
        // With no host, fetching the pack list fails, yet downloadAll still requires the progress
        // dialog to close and the info message to go.
        host.stop();
        downloadAll();
    }

    @Test
    public void heldPacksAreNotFetchedAgainAndStayWhenTheHostIsDown() throws Exception {
        File tray = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "festive_tray.png");
        StickerPackListActivity first = downloadAll();
        // With the tray file deleted, the second launch must not recreate it, which shows that
        // held packs are not downloaded again.
        assertTrue(tray.delete());
        first.onPause();

        // Storage is granted now, so the check runs at once.
        StickerPackListActivity second = StickerPackListActivityTest.launch().get();
        runUntil(() -> second.findViewById(R.id.info_message).getVisibility() == View.GONE);
        assertFalse(tray.exists());
        // Still two packs, so the second check added no duplicates.
        assertEquals(2, PackRepository.getPacks().size());

        host.stop();
        StickerPackListActivity third = StickerPackListActivityTest.launch().get();
        // With the host down there is no row change to wait for, so an empty message under the
        // StickerPackList tag is taken as the sign that the failed check is over.
        runUntil(() -> ShadowLog.getLogsForTag("StickerPackList").stream().anyMatch(log -> log.msg.isEmpty()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Festive", "Flowers"), rowNames(third));
    }

    @Test
    public void aTapAddsAPackOfThreeToWhatsApp() throws Exception {
        StickerPackListActivity activity = downloadAll();
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);

        // festive has three stickers, so its tap starts WhatsApp's enable intent for result, with
        // request code 200 and the pack's id, name and provider authority.
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", started.intent.getAction());
        assertEquals("festive", started.intent.getStringExtra("sticker_pack_id"));
        assertEquals("Festive", started.intent.getStringExtra("sticker_pack_name"));
        assertEquals("com.talbelix.dussehra.stickercontentprovider", started.intent.getStringExtra("sticker_pack_authority"));

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // installed activity handles, as on a phone without WhatsApp, and the screen answers with
        // the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.error_adding_sticker_pack), ShadowToast.getTextOfLatestToast());

        // flowers has only two stickers, and its tap shows an Invalid Action alert.
        list.getChildAt(1).performClick();
        assertEquals("Invalid Action", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theProviderAnswersWhatsAppForTheDownloadedPacks() throws Exception {
        downloadAll();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // metadata returns one row per downloaded pack, festive first, with the tray's file name
        // as its icon.
        try (Cursor cursor = resolver.query(Uri.parse(PROVIDER + "metadata"), null, null, null, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("festive", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("Festive", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("Sticker Host", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher")));
            assertEquals("festive_tray.png", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals("stickers@host.example", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_email")));
            assertEquals("http://host.example", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_website")));
        }
        List<String> files = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(PROVIDER + "stickers/flowers"), null, null, null, null)) {
            while (cursor.moveToNext()) {
                files.add(cursor.getString(cursor.getColumnIndexOrThrow("sticker_file_name")));
            }
        }
        assertEquals(Arrays.asList("rose.webp", "lotus.webp"), files);

        // The tray bytes come from the copy saved on the device, while rose.webp is fetched from
        // the host's flowers_small folder when it is opened.
        try (InputStream in = resolver.openAssetFileDescriptor(Uri.parse(PROVIDER + "stickers_asset/festive/festive_tray.png"), "r").createInputStream()) {
            assertArrayEquals(hostFile("festive/festive_tray.png"), in.readAllBytes());
        }
        try (InputStream in = resolver.openAssetFileDescriptor(Uri.parse(PROVIDER + "stickers_asset/flowers/rose.webp"), "r").createInputStream()) {
            assertArrayEquals(hostFile("flowers_small/rose.webp"), in.readAllBytes());
        }
        // The provider's IllegalArgumentException for an unknown pack id reaches the caller of the
        // query.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse(PROVIDER + "stickers/none"), null, null, null, null));
    }
}
