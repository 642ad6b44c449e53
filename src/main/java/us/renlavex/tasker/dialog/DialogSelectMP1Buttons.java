/*
 * Lets the user choose, for four switches, whether each switch or all of them together should be
 * turned on or off, and hands the choice back as a new CodeInfo through onOK. show() builds the
 * dialog, wires ten toggle buttons and preselects them from the CodeInfo given to the constructor.
 * Taps keep the selection consistent through onBtnAll and onBtn, and the OK button reads the
 * states in onBtnOk, calls onOK and dismisses. The button fields and the dialog are shared by
 * these methods, so show() must run before any handler.
 */
package us.renlavex.tasker.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.MP1;

import us.renlavex.tasker.R;

public abstract class DialogSelectMP1Buttons {
    private Context mContext;
    private Button btnAllOff;
    private Button btnAllOn;
    private Button btnS1Off;
    private Button btnS1On;
    private Button btnS2Off;
    private Button btnS2On;
    private Button btnS3Off;
    private Button btnS3On;
    private Button btnS4Off;
    private Button btnS4On;
    /**
     * Set in show() and cleared after OK, so each call to show() builds a fresh dialog.
     */
    private MaterialDialog materialDialog;
    /**
     * Only read to preselect buttons; the value passed to onOK is a newly built CodeInfo, not this
     * one.
     */
    private CodeInfo mCodeInfo;

    public DialogSelectMP1Buttons(Context context, CodeInfo codeInfo) {
        mContext = context;
        mCodeInfo = codeInfo;
    }

    /**
     * Called once for each OK tap with the chosen states, before the dialog is dismissed.
     */
    abstract protected void onOK(CodeInfo codeInfo);

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.customView(R.layout.dialog_choose_mp1_buttons, true);
        // Auto-dismiss is off so that toggling buttons keeps the dialog open; only onBtnOk closes
        // it.
        builder.autoDismiss(false);
        builder.backgroundColorRes(R.color.gradient_bg_end);


        materialDialog = builder.build();
        View view = materialDialog.getCustomView();
        if (view != null) {
            btnAllOff = (Button) view.findViewById(R.id.btnMP1AllOff);
            btnAllOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtnAll(view, false);
                }
            });

            btnAllOn = (Button) view.findViewById(R.id.btnMP1AllOn);
            btnAllOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtnAll(view, true);
                }
            });

            btnS1Off = (Button) view.findViewById(R.id.btnMP1S1Off);
            btnS1Off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switch indices 0 to 3 map to S1 to S4 in onBtn, and the boolean picks the On
                    // or Off button of that pair.
                    onBtn(view, 0, false);
                }
            });

            btnS1On = (Button) view.findViewById(R.id.btnMP1S1On);
            btnS1On.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtn(view, 0, true);
                }
            });

            btnS2Off = (Button) view.findViewById(R.id.btnMP1S2Off);
            btnS2Off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtn(view, 1, false);
                }
            });

            btnS2On = (Button) view.findViewById(R.id.btnMP1S2On);
            btnS2On.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtn(view, 1, true);
                }
            });

            btnS3Off = (Button) view.findViewById(R.id.btnMP1S3Off);
            btnS3Off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtn(view, 2, false);
                }
            });

            btnS3On = (Button) view.findViewById(R.id.btnMP1S3On);
            btnS3On.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtn(view, 2, true);
                }
            });

            btnS4Off = (Button) view.findViewById(R.id.btnMP1S4Off);
            btnS4Off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtn(view, 3, false);
                }
            });

            btnS4On = (Button) view.findViewById(R.id.btnMP1S4On);
            btnS4On.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtn(view, 3, true);
                }
            });

            // Preselection runs only when a CodeInfo was given and passes checkMP1Code; otherwise
            // every button starts unselected. A per-switch On button is selected only if All On is
            // not, and a per-switch Off only if All Off is not, so an all-button hides the
            // individual bits of the same direction.
            if (mCodeInfo != null && mCodeInfo.checkMP1Code()) {
                final boolean allOff = MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_ALL_OFF),
                        allOn = MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_ALL_ON);
                btnAllOff.setSelected(allOff);
                btnAllOn.setSelected(allOn);
                btnS1Off.setSelected(!allOff && MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_S1_OFF));
                btnS1On.setSelected(!allOn && MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_S1_ON));
                btnS2Off.setSelected(!allOff && MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_S2_OFF));
                btnS2On.setSelected(!allOn && MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_S2_ON));
                btnS3Off.setSelected(!allOff && MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_S3_OFF));
                btnS3On.setSelected(!allOn && MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_S3_ON));
                btnS4Off.setSelected(!allOff && MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_S4_OFF));
                btnS4On.setSelected(allOn ? false : MP1.checkCodeInfoBit(mCodeInfo, MP1.MASK_BIT_S4_ON));
            }

            Button btnOk = (Button) view.findViewById(R.id.btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtnOk(view);
                }
            });

            materialDialog.show();
        }
    }

    /**
     * Tapping an all-button that is already selected only deselects it. Otherwise it selects this
     * button, deselects the opposite all-button and clears all eight per-switch buttons, so after
     * this tap an all choice and individual choices are never selected together.
     */
    private void onBtnAll(View view, boolean isOn) {
        if (view instanceof Button) {
            Button button = (Button) view;
            if (button.isSelected()) {
                button.setSelected(false);
            } else {
                btnAllOn.setSelected(isOn);
                btnAllOff.setSelected(isOn ? false : true);
                btnS1Off.setSelected(false);
                btnS1On.setSelected(false);
                btnS2Off.setSelected(false);
                btnS2On.setSelected(false);
                btnS3Off.setSelected(false);
                btnS3On.setSelected(false);
                btnS4Off.setSelected(false);
                btnS4On.setSelected(false);
            }
        }
    }

    /**
     * Works like onBtnAll for one switch: a selected button is only deselected. Otherwise the
     * tapped side of the pair is selected, the other side is deselected and both all-buttons are
     * cleared. An index outside 0 to 3 selects nothing but still clears the all-buttons.
     */
    private void onBtn(View view, int switchIndex, boolean isOn) {
        if (view instanceof Button) {
            Button button = (Button) view;
            if (button.isSelected()) {
                button.setSelected(false);
            } else {
                switch (switchIndex) {
                    case 0:
                        btnS1On.setSelected(isOn);
                        btnS1Off.setSelected(isOn ? false : true);
                        break;
                    case 1:
                        btnS2On.setSelected(isOn);
                        btnS2Off.setSelected(isOn ? false : true);
                        break;
                    case 2:
                        btnS3On.setSelected(isOn);
                        btnS3Off.setSelected(isOn ? false : true);
                        break;
                    case 3:
                        btnS4On.setSelected(isOn);
                        btnS4Off.setSelected(isOn ? false : true);
                        break;
                }
                btnAllOff.setSelected(false);
                btnAllOn.setSelected(false);
            }
        }
    }

    /**
     * Turns the ten button states into one nullable Boolean per switch: true for On, false for Off
     * and null when neither is selected. For example, S1 On plus S3 Off give CodeInfo(true, null,
     * false, null).
     */
    private void onBtnOk(View view) {
        // Later checks win: "on" over "off", and "all on" over "all off"
        Boolean s1 = null, s2 = null, s3 = null, s4 = null;
        if (btnS1Off.isSelected()) {
            s1 = false;
        }
        if (btnS1On.isSelected()) {
            s1 = true;
        }
        if (btnS2Off.isSelected()) {
            s2 = false;
        }
        if (btnS2On.isSelected()) {
            s2 = true;
        }
        if (btnS3Off.isSelected()) {
            s3 = false;
        }
        if (btnS3On.isSelected()) {
            s3 = true;
        }
        if (btnS4Off.isSelected()) {
            s4 = false;
        }
        if (btnS4On.isSelected()) {
            s4 = true;
        }
        if (btnAllOff.isSelected()) {
            s4 = false;
            s3 = s4;
            s2 = s4;
            s1 = s4;
        }
        if (btnAllOn.isSelected()) {
            s4 = true;
            s3 = s4;
            s2 = s4;
            s1 = s4;
        }

        // When no button is selected, every state stays null and the result falls back to all four
        // true.
        CodeInfo codeInfo = new CodeInfo(true, true, true, true);
        if (s1 != null || s2 != null || s3 != null || s4 != null) {
            codeInfo = new CodeInfo(s1, s2, s3, s4);
        }
        onOK(codeInfo);
        materialDialog.dismiss();
        // The reference is cleared after dismissal, and show() sets it again before the next use.
        materialDialog = null;
    }
}
