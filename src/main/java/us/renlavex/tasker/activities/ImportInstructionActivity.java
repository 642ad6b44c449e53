/*
 * Shows an import guide with three screenshot views, each given a bundled drawable as its default
 * image. The references are dropped again when the activity is destroyed.
 */
package us.renlavex.tasker.activities;

import android.os.Bundle;

import com.android.volley.toolbox.NetworkImageView;

import us.renlavex.tasker.R;

public class ImportInstructionActivity extends BaseActivity {

    private NetworkImageView imgScreenshot0;
    private NetworkImageView imgScreenshot1;
    private NetworkImageView imgScreenshot2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_instruction);

        initialiseUI();
    }

    @Override
    protected void onDestroy() {
        // release the screenshot views before requesting a garbage collection
        imgScreenshot0 = null;
        imgScreenshot1 = null;
        imgScreenshot2 = null;

        // The fields are nulled first, so this activity no longer holds the views when the
        // collection is requested.
        System.gc();

        super.onDestroy();
    }

    protected void initialiseUI() {
        imgScreenshot0 = (NetworkImageView) findViewById(R.id.imgScreenshot0);
        imgScreenshot1 = (NetworkImageView) findViewById(R.id.imgScreenshot1);
        imgScreenshot2 = (NetworkImageView) findViewById(R.id.imgScreenshot2);

        // NetworkImageView shows the default resource while no URL is set or loaded.
        imgScreenshot0.setDefaultImageResId(R.drawable.ss_share_data0);
        imgScreenshot1.setDefaultImageResId(R.drawable.ss_share_data1);
        imgScreenshot2.setDefaultImageResId(R.drawable.ss_share_data2);
    }
}
