/*
 * Builds a dialog that lists languages as radio buttons taken from an id-to-label map, and applies
 * the chosen locale when OK is pressed. The group's checked-change listener records the checked id
 * in currentLan. OK calls commitLanguage, which maps that id to a Locale for LocaleManager and
 * posts a confirmation toast, then closes the dialog. Cancel only closes it.
 */
package com.obtevo;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braratec.apps.finder.R;
import com.braratec.apps.finder.service.LocaleManager;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LanguageSetDialog {
    private Dialog dialog;
    private View layout;
    private TextView title;
    private ScrollView sv;
    private RadioGroup group;
    private TextView okButton;
    private TextView cancelButton;
    /**
     * Id of the last checked radio button, which is also its map key. It starts at 0, so pressing
     * OK with nothing checked applies zh-CN.
     */
    private int currentLan;
    private Context mContext;
    /**
     * Keys become radio button ids and values become their labels. commitLanguage gives keys 0 to
     * 2 their own locales and treats any other key as the system default.
     */
    private Map<Integer, String> map;

    /**
     * The raw map is stored unchecked, so its keys must be Integers because addRadioButton uses
     * them as view ids.
     */
    public LanguageSetDialog(Context context, Map map) {
        mContext = context;
        this.map = map;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.dialog_language_set_layout, null);
        dialog = new Dialog(context,
                com.facebook.R.style.Base_Theme_AppCompat_Light_Dialog);
        title = (TextView) layout.findViewById(R.id.dia_title);
        sv = (ScrollView) layout.findViewById(R.id.dia_scroll_view);
        okButton = (TextView) layout.findViewById(R.id.dia_button_ok);
        cancelButton = (TextView) layout.findViewById(R.id.dia_button_cancel);
        // The group is built in code and placed inside the scroll view from the layout so that a
        // long list can scroll. It must exist before addRadioButton runs.
        group = new RadioGroup(context);
        addRadioButton(context);
        sv.addView(group);
        dialog.setCanceledOnTouchOutside(false);
        // The inflated layout replaces the dialog window's content, so title, buttons and list all
        // come from that one view tree.
        dialog.getWindow().setContentView(layout);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                currentLan = checkedId;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commitLanguage();
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    private void addRadioButton(Context c) {
        Set<Integer> keys = map.keySet();
        for (Integer key : keys) {
            RadioButton rButton = new RadioButton(c);
            rButton.setText(map.get(key));
            rButton.setTextSize(18);
            // Using the map key as the view id lets the checked listener pass the key straight
            // into currentLan.
            rButton.setId(key);
            rButton.setPadding(60, 20, 20, 20);
            group.addView(rButton);
        }
    }

    public void setTitle(String s) {
        title.setText(s);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    private void commitLanguage() {
        // Key 3 and any unlisted key both set Locale.getDefault().
        switch (currentLan) {
        case 0:
            LocaleManager.getInstance(mContext).setLocale(new Locale("zh", "CN"));
            break;
        case 1:
            LocaleManager.getInstance(mContext).setLocale(new Locale("zh", "TW"));
            break;
        case 2:
            LocaleManager.getInstance(mContext).setLocale(new Locale("en"));
            break;
        case 3:
            LocaleManager.getInstance(mContext).setLocale(Locale.getDefault());
            break;
        default:
            LocaleManager.getInstance(mContext).setLocale(Locale.getDefault());
            break;
        }
        // The toast is posted to the main looper 500 ms later, so it shows after the OK handler
        // has dismissed the dialog. It uses the application context for the toast.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                Toast.makeText(mContext.getApplicationContext(),mContext.getString(R.string.language_setted), Toast.LENGTH_SHORT).show();
            }
        }, 500);
    }
}
