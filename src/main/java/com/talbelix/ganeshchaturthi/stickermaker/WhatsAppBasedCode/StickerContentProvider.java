package com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.talbelix.ganeshchaturthi.stickermaker.PackRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * The provider that WhatsApp queries for the packs after the ENABLE_STICKER_PACK intent: their
 * metadata, their stickers and the image files.
 */
public class StickerContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.talbelix.dussehra.stickercontentprovider";
    private static final int METADATA = 1;
    private static final int METADATA_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;
    /**
     * NO_MATCH is what match returns for a URI that fits none of the patterns added below, which
     * query and openAssetFile reject.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        // Each * matches one segment, so stickers_asset/festive/festive_tray.png fits this pattern
        // while stickers/festive/x fits none.
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    @Override
    public boolean onCreate() {
        // The process may start for this provider alone, before any activity.
        PackRepository.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return packRows(PackRepository.getPacks());
            case METADATA_PACK:
                // singletonList gives packRows the same one-row-per-pack shape for a single pack.
                return packRows(Collections.singletonList(getPack(uri)));
            case STICKERS:
                MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
                for (Uri sticker : getPack(uri).getStickers()) {
                    cursor.addRow(new Object[]{sticker.getLastPathSegment(), ""});
                }
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private static Cursor packRows(List<StickerPack> packs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
                "sticker_pack_publisher_email", "sticker_pack_publisher_website",
                "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website"});
        for (StickerPack pack : packs) {
            // The icon column holds the tray's file name, e.g. festive_tray.png, which WhatsApp
            // then asks for through stickers_asset; both store link columns are empty.
            cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher,
                    pack.trayImageUri.getLastPathSegment(), "", "", pack.publisherEmail, pack.publisherWebsite,
                    pack.privacyPolicyWebsite, pack.licenseAgreementWebsite});
        }
        return cursor;
    }

    private static StickerPack getPack(Uri uri) {
        // Segment 1 is the pack id in every pack pattern: stickers/flowers splits into [stickers,
        // flowers], and stickers_asset/festive/festive_tray.png into [stickers_asset, festive,
        // festive_tray.png].
        StickerPack pack = PackRepository.getPack(uri.getPathSegments().get(1));
        if (pack == null) {
            throw new IllegalArgumentException("Unknown sticker pack: " + uri);
        }
        return pack;
    }

    /**
     * Opens the tray image or a sticker of a pack. A remote sticker is fetched into the cache
     * first.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != STICKERS_ASSET) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        StickerPack pack = getPack(uri);
        String fileName = uri.getLastPathSegment();
        File file = null;
        // The tray is opened as a local file, from its Uri's path.
        if (fileName.equals(pack.trayImageUri.getLastPathSegment())) {
            file = new File(pack.trayImageUri.getPath());
        }
        // Stickers are checked after the tray, so a sticker named like the tray is the file
        // opened; the loop stops at the first sticker whose name matches.
        for (Uri sticker : pack.getStickers()) {
            if (fileName.equals(sticker.getLastPathSegment())) {
                // The cache name is prefixed with the pack id, e.g. flowers_rose.webp, so
                // same-named stickers from two packs get separate files; each open downloads the
                // sticker again over the cached copy.
                file = new File(getContext().getCacheDir(), pack.identifier + "_" + fileName);
                fetch(sticker, file);
                break;
            }
        }
        if (file == null) {
            throw new FileNotFoundException("Unknown file: " + uri);
        }
        // Offset 0 with UNKNOWN_LENGTH hands out the whole file, read-only.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private static void fetch(Uri sticker, File file) throws FileNotFoundException {
        // The input opens before the output, so a URL that cannot be opened leaves an earlier
        // cached copy untouched.
        try (InputStream in = new URL(sticker.toString()).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            // IOException is rewrapped because openAssetFile may only throw FileNotFoundException;
            // the cause's message is kept in the text.
            throw new FileNotFoundException("Could not fetch " + sticker + ": " + e.getMessage());
        }
    }

    /**
     * getType, insert, delete and update change nothing, which keeps the provider read-only for
     * its callers.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
