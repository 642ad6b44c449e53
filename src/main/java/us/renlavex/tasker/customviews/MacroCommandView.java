/*
 * A RelativeLayout that shows one MacroCommand as an action label and a delay label, with a delete
 * control and a connecting line. Every constructor runs initialiseData and then initialiseUI,
 * which build the delay choices and wire the click handlers. refreshUI binds a model and gives it
 * a UUID if it lacks one, and the click handlers expect a model to be bound already. Action and
 * delete taps pass this view to the listener set through setActionViewListener. Delay taps open a
 * single-choice dialog that writes the chosen value into the model's delay_time and updates the
 * label.
 */
package us.renlavex.tasker.customviews;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.UUID;

import us.renlavex.tasker.R;
import us.renlavex.tasker.interfaces.MacroCommandViewListener;
import us.renlavex.tasker.models.MacroCommand;

public class MacroCommandView extends RelativeLayout {

    private TextView tvAction;
    private TextView tvDelay;
    private View vConnectLine;
    private View imvDelete;

    private Context mContext;
    private MacroCommand mMacroCommand;
    private MacroCommandViewListener mMacroCommandViewListener;
    private int mScreenWidth;
    /**
     * Delay choices as strings, from "0.0" to "60.0" in half-second steps, which gives 121
     * entries, in the order the dialog lists them.
     */
    private ArrayList<String> mDelayTimeArray;

    /**
     * Holds this view so that the anonymous click listeners can hand it to the listener, because
     * inside those classes `this` refers to the listener object.
     */
    private MacroCommandView mMacroCommandView;

    public MacroCommandView(Context context) {
        super(context);

        initialiseData(context);
        initialiseUI();
    }

    public MacroCommandView(Context context, final AttributeSet attrs) {
        super(context, attrs);

        initialiseData(context);
        initialiseUI();
    }

    public MacroCommandView(Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialiseData(context);
        initialiseUI();
    }

    @TargetApi(21)
    public MacroCommandView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialiseData(context);
        initialiseUI();
    }

    public MacroCommand getModel() {
        return this.mMacroCommand;
    }

    private void initialiseData(Context context){
        this.mContext = context;
        mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        mDelayTimeArray = new ArrayList<>();
        // Half steps are exact in binary floating point, so the loop reaches exactly 60.0 and
        // String.valueOf produces "0.0", "0.5", … "60.0".
        for (double double_i =0; double_i <=60; double_i+=0.5){
            String strDelayTime = String.valueOf(double_i);
            mDelayTimeArray.add(strDelayTime);
        }
    }

    /**
     * Gives the bound model a random UUID when its uuid is null, empty or only whitespace.
     * mMacroCommand must already be set.
     */
    private void updateModelUUIDifAny(){
        if (mMacroCommand.uuid == null || mMacroCommand.uuid.trim().length() <=0){
            mMacroCommand.uuid = UUID.randomUUID().toString();
        }
    }

    private void initialiseUI(){
        // Passing this view as the root attaches the inflated children directly to it, so the
        // findViewById calls below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.layout_macro_command_action, this);
        mMacroCommandView = this;
        tvAction = (TextView) findViewById(R.id.tv_action);
        tvDelay = (TextView)findViewById(R.id.tv_delay);
        vConnectLine = findViewById(R.id.line_all);
        imvDelete = findViewById(R.id.imv_dot);

        tvAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //  show Scene Action Picker
                showActionPicker();
            }
        });

        tvDelay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelayTimePickerDialog(tvDelay);
            }
        });

        imvDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                //  delete!
                deleteCommandView();
            }
        });
    }

    public void setActionViewListener(MacroCommandViewListener listener){
        this.mMacroCommandViewListener = listener;
    }

    /**
     * A null argument is ignored, and the previous model and labels stay in place. The delay is
     * rendered with String.valueOf, so a delay_time of 1.5f appears as "1.5" inside the
     * scene_delay string.
     */
    public void refreshUI(MacroCommand macroCommand) {
        if (macroCommand != null) {
            this.mMacroCommand = macroCommand;
            updateModelUUIDifAny();

            String actionName = macroCommand.descriptionString(mContext);
            tvAction.setText(actionName);

            String delayString = getContext().getString(R.string.scene_delay, String.valueOf(mMacroCommand.delay_time));
            tvDelay.setText(delayString);
        }
    }

    public void showConnectLine(){
        if(vConnectLine != null) vConnectLine.setVisibility(View.VISIBLE);
    }

    public void hideConnectLine(){
        if(vConnectLine != null) vConnectLine.setVisibility(View.GONE);
    }

    /**
     * Works on whichever view the caller passes in, not on this view's own line. Null is ignored.
     */
    public void showConnectLineRecyclerView(final View connectLine_recyclerview) {
        if(connectLine_recyclerview != null) connectLine_recyclerview.setVisibility(View.VISIBLE);
    }

    public void hideConnectLineRecyclerView(final View connectLine_recyclerview) {
        if(connectLine_recyclerview != null) connectLine_recyclerview.setVisibility(View.GONE);
    }

    /**
     * Makes sure the model has a UUID before the listener sees this view. With no listener set,
     * the tap does nothing.
     */
    public void showActionPicker(){
        updateModelUUIDifAny();
        if (mMacroCommandViewListener != null){
            mMacroCommandViewListener.onMacroCommandViewActionClick(mMacroCommandView);
        }
    }

    public void deleteCommandView(){
        updateModelUUIDifAny();
        if (mMacroCommandViewListener != null){
            mMacroCommandViewListener.onMacroCommandViewDeleteClick(mMacroCommandView);
        }
    }

    /**
     * Preselects the entry whose text matches the current delay. For example, delay_time 2.5f
     * becomes "2.5", which matches index 5. A value that is not a half step, such as 0.25, matches
     * nothing, and the preselection falls back to index 0. The given TextView is the label that
     * gets updated.
     */
    public void showDelayTimePickerDialog(final TextView delayTime){
        //  opens the delay time selector
        String[] items = new String[mDelayTimeArray.size()];
        items = mDelayTimeArray.toArray(items);

        //  get current index
        int currentIndex = 0;
        String strCurrentDelayTime = String.valueOf(mMacroCommand.delay_time);
        for (int i = 0; i < mDelayTimeArray.size(); i++){
            String strCompareDelayTime = mDelayTimeArray.get(i);
            if (strCurrentDelayTime.equalsIgnoreCase(strCompareDelayTime)) {
                currentIndex = i;
                break;
            }
        }

        MaterialDialog materialDialog = new MaterialDialog.Builder(mContext)
                .title(mContext.getString(R.string.set_delay_seconds))
                .items(items)
                .itemsCallbackSingleChoice(currentIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // An index outside the list returns true and leaves the model unchanged.
                        if (which < 0 || (mDelayTimeArray == null) || (mDelayTimeArray.size() <= 0) || (which >= mDelayTimeArray.size())) return true;

                        if (mMacroCommand != null && mDelayTimeArray != null && mDelayTimeArray.size() > 0){
                            String strDelayTime = mDelayTimeArray.get(which);

                            // Parses the chosen text back into a float, for example "2.5" becomes
                            // 2.5f. It then writes that value into the model, refreshes the label
                            // and closes the dialog.
                            mMacroCommand.delay_time = Float.parseFloat(strDelayTime);
                            String delayString = getContext().getString(R.string.scene_delay, String.valueOf(mMacroCommand.delay_time));
                            delayTime.setText(delayString);
                            dialog.dismiss();
                            return true;
                        }

                        // Reached only when no model is bound. Nothing is changed in that case.
                        return false;
                    }
                })
                .negativeText(R.string.cancel)
                .show();
        // The positive "ok" button is added after the dialog is shown, and only when the UI mode
        // is not television.
        UiModeManager uiModeManager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION){
            materialDialog.setActionButton(DialogAction.POSITIVE, "ok");
        }
    }
}
