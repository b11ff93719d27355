/*
 * Shows a tappable list of action labels taken from its arguments and hands the chosen index back
 * to the opener through that same argument Bundle. The rows are built in onViewCreated from
 * mNames. mItems keeps them in order, so onLocaleChanged can relabel row i with mNameIds[i]. While
 * the list is on screen, the host's options menu items are hidden.
 */
package com.braratec.apps.finder.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braratec.apps.finder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the actions named by the "names" argument, one row each. A tap on row i writes int "r" = i
 * into the arguments and goes back; a tap outside the list goes back without "r".
 */
public class ActionFragment extends BaseFragment {
	public static final boolean DEBUG = false;
	public static final String TAG = ActionFragment.class.getSimpleName();

	/**
	 * Kept so the row listeners can write the result into the arguments the opener supplied.
	 */
	private Bundle mBundle;
	private String[] mNames;
	/** String ids parallel to mNames, used to relabel the rows when the locale changes. */
	private int[] mNameIds;

	/**
	 * Rows in the order they were added, so index i matches mNames[i] and mNameIds[i].
	 */
	private final List<TextView> mItems = new ArrayList<TextView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mBundle = getArguments();
		if (mBundle != null) {
			mNames = mBundle.getStringArray("names");
			mNameIds = mBundle.getIntArray("nameids");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.action_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.action_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		LinearLayout list = (LinearLayout) view.findViewById(R.id.action_list);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The view can be created again while the fragment lives, so the old rows are dropped to
		// keep mItems aligned with the rows now on screen.
		mItems.clear();
		// With no "names" argument the list stays empty and only the outside tap does anything.
		if (mNames != null) {
			for (int i = 0; i < mNames.length; i++) {
				// Copied into a final local so each listener captures its own row number; with
				// three names, a tap on the second row writes r = 1.
				final int index = i;
				TextView tv = (TextView) inflater.inflate(R.layout.menu_text_view, list, false);
				tv.setText(mNames[i]);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The opener kept this Bundle and reads "r" once the fragment is popped.
						mBundle.putInt("r", index);
						getActivity().onBackPressed();
					}
				});
				list.addView(tv, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				mItems.add(tv);
			}
		}
	}

	/**
	 * Hides every item the host menu contributed while the list is shown.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
	}

	@Override
	public void onLocaleChanged() {
		// Without ids the rows keep the text they were built with.
		if (mNameIds != null) {
			for (int i = 0; i < mItems.size(); i++) {
				mItems.get(i).setText(mNameIds[i]);
			}
		}
	}
}
