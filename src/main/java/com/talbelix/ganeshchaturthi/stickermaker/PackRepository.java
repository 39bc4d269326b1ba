package com.talbelix.ganeshchaturthi.stickermaker;

import android.content.Context;

import com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode.StickerPack;

import java.util.ArrayList;

/**
 * The app's list of sticker packs, shared by the screen, its download tasks and the content
 * provider.
 */
public class PackRepository {

    private static ArrayList<StickerPack> packs = new ArrayList<>();

    /**
     * Replaces the list with the packs that PackPersister saved.
     */
    public static void init(Context context) {
        packs = PackPersister.load(context);
    }

    /**
     * The list itself, so a pack added later is seen by whoever holds it.
     */
    public static ArrayList<StickerPack> getPacks() {
        return packs;
    }

    public static StickerPack getPack(String identifier) {
        for (StickerPack pack : packs) {
            if (pack.identifier.equals(identifier)) {
                return pack;
            }
        }
        return null;
    }

    public static void addPack(StickerPack pack) {
        packs.add(pack);
    }
}
