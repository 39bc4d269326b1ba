package com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode;

import androidx.recyclerview.widget.RecyclerView;

import com.talbelix.dussehra.R;
import com.talbelix.ganeshchaturthi.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stickerhost.StickerHost;

/**
 * The start command (see README), not part of the default test run: the app in its host here,
 * Robolectric, against the stand-in sticker host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StickerHost host = new StickerHost(0);
        Constants.baseUrl = host.url();
        RecyclerView list = StickerDownloadTest.downloadAll().findViewById(R.id.sticker_pack_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            StickerPackViewHolder row = (StickerPackViewHolder) list.getChildViewHolder(list.getChildAt(i));
            System.out.println(row.titleView.getText() + ": " + row.previewView.getChildCount() + " stickers");
        }
        host.stop();
    }
}
