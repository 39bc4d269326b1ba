/*
 * Binds each sticker pack to a list row that shows its name and a strip of preview stickers, and
 * hands a tapped row's pack to the listener it was built with. It reads from the list given to its
 * constructor on every bind, so packs added to that list appear after refresh. setColumnCount sets
 * how many previews each row shows and re-binds the rows only when that number changes.
 */
package com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talbelix.dussehra.R;

import java.util.List;

public class StickerPackAdapter extends RecyclerView.Adapter<StickerPackViewHolder> {

    public interface OnPackClickListener {
        void onPackClick(StickerPack pack);
    }

    private final List<StickerPack> packs;
    private final OnPackClickListener listener;
    private int columnCount = 1;

    StickerPackAdapter(List<StickerPack> packs, OnPackClickListener listener) {
        this.packs = packs;
        this.listener = listener;
    }

    @Override
    public StickerPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerPackViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_pack_list_item, parent, false));
    }

    /**
     * Shows the pack's name and its first columnCount stickers, loaded by Fresco from their URIs.
     */
    @Override
    public void onBindViewHolder(StickerPackViewHolder holder, int position) {
        final StickerPack pack = packs.get(position);
        holder.titleView.setText(pack.name);
        // A recycled holder still carries the previous pack's previews, so they are cleared before
        // new ones are added.
        holder.previewView.removeAllViews();
        int size = holder.itemView.getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        // min keeps subList in range: with 4 columns a 3-sticker pack shows 3 previews, and a pack
        // with no stickers shows an empty strip.
        for (Uri sticker : pack.getStickers().subList(0, Math.min(columnCount, pack.getStickerCount()))) {
            SimpleDraweeView stickerView = new SimpleDraweeView(holder.itemView.getContext());
            stickerView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            stickerView.setImageURI(sticker);
            holder.previewView.addView(stickerView);
        }
        // The lambda captures this row's pack, so a click reports the pack bound last rather than
        // one found by position when clicked.
        holder.itemView.setOnClickListener(view -> listener.onPackClick(pack));
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Called on every layout pass: rows are bound again only when the count changes.
     */
    public void setColumnCount(int columnCount) {
        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
            notifyDataSetChanged();
        }
    }
}
