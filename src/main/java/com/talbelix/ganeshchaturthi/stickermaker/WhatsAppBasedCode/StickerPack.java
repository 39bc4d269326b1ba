/*
 * Holds one pack's descriptive fields, fixed once in the constructor, together with a growing list
 * of sticker image Uris. Stickers are only appended, in the order of the addSticker calls.
 * getStickers returns the list field itself rather than a copy, so the provider, the adapter and
 * PackPersister all read the stickers a pack has at that moment.
 */
package com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack as WhatsApp asks for it. A sticker is its image Uri.
 */
public class StickerPack {

    public final String identifier;
    public final String name;
    public final String publisher;
    public final Uri trayImageUri;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    private final List<Uri> stickers = new ArrayList<>();

    public StickerPack(String identifier, String name, String publisher, Uri trayImageUri, String publisherEmail,
                       String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite,
                       Context context) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageUri = trayImageUri;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    public List<Uri> getStickers() {
        return stickers;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public void addSticker(Uri uri, Context context) {
        stickers.add(uri);
    }
}
