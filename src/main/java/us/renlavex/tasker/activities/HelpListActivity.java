/*
 * Help menu screen in which each row launches a help destination. One row opens a YouTube tutorial
 * video, and the others start the import instructions, bridge mode help and FAQ activities.
 * initializeUI binds each row to a private handler when the activity is created.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import us.renlavex.tasker.R;

public class HelpListActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_list);
        initializeUI();
    }

    private void initializeUI() {
        // The lint suppressions accept that findViewById may return null, so each row id must
        // exist in activity_help_list or the setOnClickListener call throws.
        View grpAlexaVideoTutorial = findViewById(R.id.grpSettingAlexaVideoTutorial);
        //noinspection ConstantConditions
        grpAlexaVideoTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpListActivity.this.onGroupAlexaVideoTutorialClicked(view);
            }
        });

        View grpImportEControl = findViewById(R.id.grpImportEControl);
        //noinspection ConstantConditions
        grpImportEControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpListActivity.this.onImportInstructionClicked(view);
            }
        });

        View grpLearnMore3GBridge = findViewById(R.id.grpLearnMore3GBridge);
        //noinspection ConstantConditions
        grpLearnMore3GBridge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpListActivity.this.onLearnMore3GBridgeClicked(view);
            }
        });

        View grpFAQ = findViewById(R.id.grpFAQs);
        //noinspection ConstantConditions
        grpFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpListActivity.this.onFAQsClicked(view);
            }
        });

    }

    private void onGroupAlexaVideoTutorialClicked(View view) {
        // pick one of the two tutorial videos at random
        String youtubeVideoId;
        // Math.random() is uniform in [0, 1), so each video is chosen about half the time.
        if (Math.random() < 0.5) {
            youtubeVideoId = "DJIhEyMQ0TI";
        }
        else {
            youtubeVideoId = "QUKYKhK57sc";
        }
        //noinspection SpellCheckingInspection
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeVideoId));

        try {
            startActivity(appIntent);
        }
        catch (Exception e) {
            // The fallback is tried only after the app intent has failed, and a second failure
            // ends in a toast rather than a crash.
            e.printStackTrace();

            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youtubeVideoId));

            try {
                startActivity(webIntent);
            }
            catch (Exception innerException) {
                innerException.printStackTrace();
                // neither the app nor the browser could open the video
                showToastErrorMessage(getString(R.string.toast_error_no_app_to_open_youtube_video));
            }
        }

    }

    private void onImportInstructionClicked(View view) {
        Intent intent = new Intent(this, ImportInstructionActivity.class);
        startActivity(intent);
    }

    private void onLearnMore3GBridgeClicked(View view) {
        Intent intent = new Intent(this, BrideModeHelpActivity.class);
        startActivity(intent);
    }

    private void onFAQsClicked(View view) {
        Intent intentFAQ = new Intent(this, FAQActivity.class);
        startActivity(intentFAQ);
    }

}
