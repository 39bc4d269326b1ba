/*
 * Caches a pack row's title and preview strip, looked up once when the row is inflated, so
 * StickerPackAdapter can refill them on every bind without searching the view tree again.
 */
package com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbelix.dussehra.R;

public class StickerPackViewHolder extends RecyclerView.ViewHolder {

    final TextView titleView;
    /**
     * Holds the pack's first stickers, one column each.
     */
    final LinearLayout previewView;

    StickerPackViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.sticker_pack_title);
        previewView = itemView.findViewById(R.id.sticker_pack_preview);
    }
}
