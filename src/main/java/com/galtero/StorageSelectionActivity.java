/*
 * Lets the user choose between the external SD card and internal storage on first run. onCreate
 * goes straight to MagazineActivity when a choice is already stored. Otherwise checkStorages
 * measures free space. With no card mounted, it stores internal storage and moves on; with a card,
 * it shows both sizes and waits for Continue. Continue saves the choice, creates the cache and
 * file directories and opens MagazineActivity, and every path finishes this screen.
 */
package com.galtero;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galtero.db.LocalPreferences;
import com.cydador.landscapearchitectbusiness.R;

/**
 * Activity class for storage selection screen
 *
 */
public class StorageSelectionActivity extends ManagedActivity {
    private boolean isSDCardAvailable;
    private float internalStorageSize;
    private float SDStorageSize;
    private RadioButton sdCardSelection;
    private RadioButton intlSelection;
    private TextView sdCardSize;
    private TextView intlSize;
    private Button continueButton;

    /**
     * Free space in megabytes, with two decimals, padded to five characters.
     */
    private static final String storageReport = "%5.2f Mb free";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stsel);

        sdCardSelection = (RadioButton)findViewById(R.id.sdCardRadioButton);
        // The two radio buttons are kept exclusive by hand: checking one unchecks the other.
        sdCardSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    intlSelection.setChecked(false);
            }
        });

        intlSelection = (RadioButton)findViewById(R.id.intlStorageRadioButton);
        intlSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    sdCardSelection.setChecked(false);
            }
        });

        sdCardSize = (TextView)findViewById(R.id.SDStorageSize);
        intlSize = (TextView)findViewById(R.id.intlStorageSize);

        continueButton = (Button)findViewById(R.id.storageSelectionContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean useInternalStorage = intlSelection.isChecked();
                LocalPreferences pfs = LocalPreferences.getInstance();
                // Stores true for the SD card. When neither button is checked, useInternalStorage
                // is false, so the SD card is chosen.
                pfs.putStorageUseData(!useInternalStorage);
                // create directories for the selected storage
                GalteRoApplication.getInstance().createCacheAndFilesDirectories();

                Intent i = new Intent(StorageSelectionActivity.this, MagazineActivity.class);
                startActivity(i);
                finish();
            }
        });

        LocalPreferences pfs = LocalPreferences.getInstance();
        // A stored choice skips this screen entirely.
        if (pfs.isStorageSelected()) {
            startMagazineActivity();
        } else
            checkStorages();
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    

    private void startMagazineActivity() {
        Intent i = new Intent(this, MagazineActivity.class);
        startActivity(i);
        finish();
    }


    private void checkStorages() {
        String SDCardState = Environment.getExternalStorageState();
        isSDCardAvailable = Environment.MEDIA_MOUNTED.equals(SDCardState);
        if (isSDCardAvailable) {
            StatFs checkFileSystem = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Free bytes are available blocks times block size, divided by 1048576 to give
            // megabytes. For example, 1000 blocks of 4096 bytes give 4096000 bytes, shown as 3.91
            // Mb free.
            SDStorageSize =
                (float)checkFileSystem.getAvailableBlocks() * (float)checkFileSystem.getBlockSize() / 1048576;
        }

        StatFs checkFileSystem = new StatFs(getFilesDir().getAbsolutePath());
        internalStorageSize =
            ((float)checkFileSystem.getAvailableBlocks() * (float)checkFileSystem.getBlockSize()) / 1048576;

        // With no mounted card there is nothing to choose, so the internal choice is saved and the
        // screen is left without its choices being shown.
        if (!isSDCardAvailable) {
            // use default storage if SD card is not available
            LocalPreferences.getInstance().putStorageUseData(false);
            startMagazineActivity();
        } else {
            sdCardSize.setText(String.format(storageReport, SDStorageSize));
            intlSize.setText(String.format(storageReport, internalStorageSize));
        }
    }//END: checkStorages
}//END: class StorageSelectionActivity
