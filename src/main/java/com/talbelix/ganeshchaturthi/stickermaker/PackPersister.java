/*
 * Writes the sticker packs to one JSON file in the app's private files folder and reads them back
 * as new StickerPack objects. save turns each pack into an object of its eight text fields plus a
 * "stickers" array of Uri strings. load rebuilds each pack from such an object and adds its
 * stickers back, so it returns what the last save wrote. Both turn an IO or JSON failure into an
 * IllegalStateException, so neither returns normally after a failure.
 */
package com.talbelix.ganeshchaturthi.stickermaker;

import android.content.Context;
import android.net.Uri;

import com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode.StickerPack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the packs, with their stickers, as JSON in the app's private storage.
 */
public class PackPersister {

    private static final String FILE_NAME = "sticker_packs.json";

    public static void save(List<StickerPack> packs, Context context) {
        try {
            JSONArray array = new JSONArray();
            for (StickerPack pack : packs) {
                JSONArray stickers = new JSONArray();
                for (Uri sticker : pack.getStickers()) {
                    stickers.put(sticker.toString());
                }
                array.put(new JSONObject()
                        .put("identifier", pack.identifier)
                        .put("name", pack.name)
                        .put("publisher", pack.publisher)
                        .put("tray_image", pack.trayImageUri.toString())
                        .put("publisher_email", pack.publisherEmail)
                        .put("publisher_website", pack.publisherWebsite)
                        .put("privacy_policy_website", pack.privacyPolicyWebsite)
                        .put("license_agreement_website", pack.licenseAgreementWebsite)
                        .put("stickers", stickers));
            }
            // MODE_PRIVATE replaces any earlier file, so afterwards the file holds only the list
            // passed in; an empty list writes "[]".
            try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
                out.write(array.toString().getBytes("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not save the sticker packs", e);
        }
    }

    /**
     * The saved packs, or an empty list when none were saved yet.
     */
    static ArrayList<StickerPack> load(Context context) {
        ArrayList<StickerPack> packs = new ArrayList<>();
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return packs;
        }
        // The whole file is read into one array sized from its length, then decoded as UTF-8, the
        // charset save wrote it in.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // getString throws JSONException for a missing key, so a record lacking any of the
                // eight fields fails the whole load instead of skipping that pack.
                StickerPack pack = new StickerPack(json.getString("identifier"), json.getString("name"),
                        json.getString("publisher"), Uri.parse(json.getString("tray_image")),
                        json.getString("publisher_email"), json.getString("publisher_website"),
                        json.getString("privacy_policy_website"), json.getString("license_agreement_website"),
                        context);
                JSONArray stickers = json.getJSONArray("stickers");
                for (int j = 0; j < stickers.length(); j++) {
                    // Stickers are added in array order, keeping the order they had when saved.
                    pack.addSticker(Uri.parse(stickers.getString(j)), context);
                }
                packs.add(pack);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not load the sticker packs", e);
        }
        return packs;
    }
}
