/*
 * Help screen that shows a fixed layout and sets its title from a string resource.
 */
package us.renlavex.tasker.activities;

import android.os.Bundle;

import us.renlavex.tasker.R;

public class BrideModeHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bride_mode_help);

        setTitle(getString(R.string.title_activity_bride_mode_help));
    }
}
