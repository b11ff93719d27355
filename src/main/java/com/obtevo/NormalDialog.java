/*
 * Two-button message dialog with a title. OK and cancel clicks only forward to an optional
 * listener and never close the dialog, so the listener or caller must call dismiss. Button
 * visibility and outside-touch cancelling are set through wrappers.
 */
package com.obtevo;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.R;

public class NormalDialog {
    private Dialog dialog;
    private TextView title;
    private TextView message;
    private TextView okButton;
    private TextView cancelButton;
    /**
     * While this is null, button clicks do nothing.
     */
    private OnDialogButtonClickClickListener mOnDialogButtonClickClickListener;
    
    public void setOnDialogButtonClickClickListener(OnDialogButtonClickClickListener l) {
        mOnDialogButtonClickClickListener = l;
    }

    public  NormalDialog(Context context) {
        // The theme comes from the imported com.facebook.R, so the app's own resources are fully
        // qualified below.
        dialog = new Dialog(context,R.style.Base_Theme_AppCompat_Light_Dialog);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(com.braratec.apps.finder.R.layout.dialog_normal_layout, null);
        title = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_title);
        message = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_message);
        okButton = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_button_ok);
        cancelButton = (TextView) layout.findViewById(com.braratec.apps.finder.R.id.dia_button_cancel);
        // Outside-touch cancelling is not set here and stays as the dialog and theme define it
        // until setCanceledOnTouchOutside is called.
        dialog.setContentView(layout);
        
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No dismiss happens here, so the dialog stays open after OK unless the listener
                // closes it.
                if(mOnDialogButtonClickClickListener != null) {
                    mOnDialogButtonClickClickListener.onOkClick();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mOnDialogButtonClickClickListener != null) {
                    mOnDialogButtonClickClickListener.onCancelClick();
                }
            }
        });

    }
    
    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }
    
    /**
     * Takes a View visibility constant. GONE on the cancel button turns the dialog into a
     * single-button notice.
     */
    public void setOkButtonVisibility(int visibility) {
        okButton.setVisibility(visibility);
    }
    
    public void setCancelButtonVisibility(int visibility) {
        cancelButton.setVisibility(visibility);
    }

    public void setTitle(String s) {
        title.setText(s);
    }

    public void setMessage(String s) {
        message.setText(s);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }
    
    public interface OnDialogButtonClickClickListener {
        public void onOkClick();
        public void onCancelClick();
    }
}
