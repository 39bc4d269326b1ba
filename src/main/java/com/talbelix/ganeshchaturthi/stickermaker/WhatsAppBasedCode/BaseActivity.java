/*
 * Makes the toolbar's up arrow behave like the back key for every subclass.
 */
package com.talbelix.ganeshchaturthi.stickermaker.WhatsAppBasedCode;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
