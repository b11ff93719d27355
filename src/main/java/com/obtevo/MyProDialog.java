/*
 * Progress dialog that moves through three stages. READY shows a prompt with buttons. GO shows the
 * progress bar and percentage. PAUSE asks whether to abort. OK in READY starts GO, Back in GO
 * moves to PAUSE, cancel in PAUSE resumes GO, and OK in PAUSE closes the dialog. Each button press
 * is also reported to the optional listener with a stage value. The caller drives progress with
 * setProgress, setPercentText and setValueText.
 */
package com.obtevo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.R;

public class MyProDialog {
    public static final int STAGE_READY = 0;
    public static final int STAGE_GO = 1;
    public static final int STAGE_PAUSE = 2;
    private Dialog dialog;
    private TextView title;
    private TextView percent;
    private TextView value;
    private ProgressBar proBar;
    private TextView okButton;
    private TextView cancelButton;
    private TextView statusText;
    private OnDialogButtonClickClickListener mOnDialogButtonClickClickListener;
    private View percentLayout;
    private View buttonLayout;

    /**
     * Current stage, starting at STAGE_READY. The constructor does not call updateDialogLayout, so
     * views keep their layout defaults until setStage is called.
     */
    private int stage;

    public void setOnDialogButtonClickClickListener(OnDialogButtonClickClickListener l) {
        mOnDialogButtonClickClickListener = l;
    }

    public  MyProDialog(Context context) {
        // The theme comes from the imported com.facebook.R, which is why the app's own layout and
        // ids are fully qualified below.
        dialog = new Dialog(context,R.style.Base_Theme_AppCompat_Light_Dialog);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(com.braratec.apps.finder.R.layout.dialog_progress_layout, null);
        title = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_title);
        percent = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_percent_text);
        value = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_value_text);
        proBar = (ProgressBar) layout.findViewById(com.braratec.apps.finder.R.id.dia_pro_bar);
        okButton = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_button_ok);
        cancelButton = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_button_cancel);
        statusText = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_status_text);
        percentLayout = layout.findViewById(com.braratec.apps.finder.R.id.dia_percent_layout);
        buttonLayout = layout.findViewById(com.braratec.apps.finder.R.id.dia_button_layout);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener sees the stage before the switch: OK in READY reports 0 and then
                // moves to GO, and OK in PAUSE reports 2 and then dismisses.
                if(mOnDialogButtonClickClickListener != null) {
                    mOnDialogButtonClickClickListener.onOkClick(stage);
                }
                if (stage == STAGE_READY) {
                    stage = STAGE_GO;
                    updateDialogLayout();
                } else if (stage == STAGE_PAUSE) {
                    dismiss();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike OK, the stage switch happens before the listener is called, so cancel in
                // PAUSE reports STAGE_GO (1), and cancel in READY reports 0 after dismissing.
                if (stage == STAGE_READY) {
                    dismiss();
                } else if (stage == STAGE_PAUSE) {
                    stage = STAGE_GO;
                    updateDialogLayout();
                }
                if(mOnDialogButtonClickClickListener != null) {
                    mOnDialogButtonClickClickListener.onCancelClick(stage);
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // A repeat count of 0 makes a held Back key act once. Back is consumed only in GO.
                // In the other stages it returns false, so the dialog's default Back handling
                // still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (stage == STAGE_GO) {
                        stage = STAGE_PAUSE;
                        abortOperation();
                        result = true;
                    }
                }
                return result;
            }
        });

    }

    /**
     * READY and PAUSE show the same views and differ only in their status text. A stage value
     * other than the three constants leaves the views unchanged.
     */
    public void updateDialogLayout() {
        if (stage == STAGE_READY) {
            buttonLayout.setVisibility(View.VISIBLE);
            percentLayout.setVisibility(View.GONE);
            percent.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            proBar.setVisibility(View.GONE);
        } else if (stage == STAGE_GO) {
            buttonLayout.setVisibility(View.GONE);
            percentLayout.setVisibility(View.VISIBLE);
            percent.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            proBar.setVisibility(View.VISIBLE);
        } else if (stage == STAGE_PAUSE) {
            buttonLayout.setVisibility(View.VISIBLE);
            percentLayout.setVisibility(View.GONE);
            percent.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            proBar.setVisibility(View.GONE);
        }
    }

    private void abortOperation() {
        stage = STAGE_PAUSE;
        // This fixed English prompt overwrites any text from setMessage, so after resuming the
        // caller must set the message again if it is needed.
        statusText.setText("Do you want to abort the operation?");
        updateDialogLayout();
    }

    public void setMessage(String s) {
        statusText.setText(s);
    }

    public void setStage(int s) {
        stage = s;
        updateDialogLayout();
    }

    public void setTitle(String s) {
        title.setText(s);
    }

    /**
     * Appends a percent sign, so 42 shows as "42%".
     */
    public void setPercentText(int percentText) {
        percent.setText(percentText + "%");
    }

    public void setValueText(String val) {
        value.setText(val);
    }

    public void setProgress(int progress) {
        proBar.setProgress(progress);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    public interface OnDialogButtonClickClickListener {
        public void onOkClick(int stage);
        public void onCancelClick(int stage);
    }
}
