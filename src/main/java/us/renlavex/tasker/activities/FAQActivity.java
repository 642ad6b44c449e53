/*
 * Shows a fixed layout of questions and answers and sets the screen title; it holds no state and
 * reads no data.
 */
package us.renlavex.tasker.activities;

import android.os.Bundle;

import us.renlavex.tasker.R;

/**
 * Static help screen with questions and answers.
 */
public class FAQActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        setTitle(getString(R.string.title_activity_faq));
    }
}
