/*
 * Subclasses set their layout in onCreate and override the save and delete hooks. onPostCreate
 * then wires whichever of the three buttons exist. By default, save just finishes and delete does
 * nothing. isCanceled lets a subclass tell a Cancel-driven finish apart from any other.
 */
package us.renlavex.tasker.activities;

import android.os.Bundle;
import android.view.View;

import us.renlavex.tasker.R;

/**
 * Base of the editors: Done saves (onMenuItemSaveClicked), Delete deletes (onItemDeleteClicked),
 * Cancel marks the session cancelled and closes it without saving.
 */
public abstract class AbstractPluginActivity extends BaseActivity {

    protected View btnCancel, btnDone, btnDelete;

    /**
     * Set only by the Cancel button, never by save or delete.
     */
    private boolean mIsCanceled = false;

    /**
     * Runs after the subclass's onCreate, so its layout and its own button fields are set; buttons
     * it did not assign are looked up by id.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (btnDone == null) {
            btnDone = findViewById(R.id.btnDone);
        }
        if (btnCancel == null) {
            btnCancel = findViewById(R.id.btnCancel);
        }
        if (btnDelete == null) {
            btnDelete = findViewById(R.id.btnDelete);
        }

        // Each button is optional: a layout lacking one simply gets no listener.
        if (btnDone != null) {
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemSaveClicked();
                }
            });
        }
        if (btnDelete != null) {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemDeleteClicked();
                }
            });
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsCanceled = true;
                    finish();
                }
            });
        }
    }

    protected boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * An override replaces this finish, so it must call finish itself, as the editors here do
     * after a successful save.
     */
    protected void onMenuItemSaveClicked() {
        finish();
    }

    protected void onItemDeleteClicked() {
    }
}
