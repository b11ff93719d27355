/*
 * Lets the user build a filter for the listing from choices passed in the arguments. The result
 * goes back by writing into that same argument Bundle just before going back. Two
 * StringListAdapters hold the letter and extension choices and report the picks through
 * getFilterDataList. The size field is read only when Done is tapped. The host must be an
 * ActionBarActivity, and the arguments must be present and carry both lists, because onCreate
 * reads them directly.
 */
package com.braratec.apps.finder.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.braratec.apps.finder.R;

/**
 * Offers the first letters ("characters") and extensions ("exts") of the listing and a size field.
 * Done writes "filter.name" and "filter.exts" (the picked strings) and "filter.size" (bytes, 0 for
 * none) into the same argument Bundle, then goes back. Back alone writes nothing, so no filter
 * applies.
 */
public class FilterFragment extends BaseFragment {
	public static final boolean DEBUG = false;
	public static final String TAG = FilterFragment.class.getSimpleName();

	private ActionBarActivity mActivity;
	private Bundle mBundle;

	/**
	 * Built in onCreate rather than with the view, so the same adapters, and whatever they hold,
	 * are reused if the view is created again.
	 */
	private StringListAdapter mCharAdapter;
	private StringListAdapter mExtAdapter;
	private EditText mSizeEt;
	private Button mDone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set through the host's support action bar.
		mActivity = (ActionBarActivity) getActivity();
		setHasOptionsMenu(true);
		mBundle = getArguments();
		mCharAdapter = new StringListAdapter(mBundle.getStringArrayList("characters"));
		mExtAdapter = new StringListAdapter(mBundle.getStringArrayList("exts"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity.getSupportActionBar().setTitle(
				mActivity.getString(R.string.explorer_filtered));
		return inflater.inflate(R.layout.filter_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RecyclerView chars = (RecyclerView) view.findViewById(R.id.filter_chars);
		// Six columns for letters, four for extensions.
		chars.setLayoutManager(new GridLayoutManager(mActivity, 6));
		chars.setAdapter(mCharAdapter);
		RecyclerView exts = (RecyclerView) view.findViewById(R.id.filter_exts);
		exts.setLayoutManager(new GridLayoutManager(mActivity, 4));
		exts.setAdapter(mExtAdapter);
		mSizeEt = (EditText) view.findViewById(R.id.filter_size);
		mDone = (Button) view.findViewById(R.id.done);
		mDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field takes kilobytes; empty means no size test.
				String sizeText = mSizeEt.getText().toString();
				long size = 0;
				if (!"".equals(sizeText)) {
					// For example, "20" becomes 20480 bytes.
					size = Long.parseLong(sizeText) * 1024;
				}
				// All three keys are always written together, so a reader that finds "filter.size"
				// also finds the other two.
				mBundle.putStringArrayList("filter.name", mCharAdapter.getFilterDataList());
				mBundle.putStringArrayList("filter.exts", mExtAdapter.getFilterDataList());
				mBundle.putLong("filter.size", size);
				// Going back pops this fragment; the opener then reads the keys from the Bundle it
				// passed in.
				mActivity.onBackPressed();
			}
		});
	}

	/**
	 * Hides every item the host menu contributed, so this screen shows none.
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
		// Every text is set again from resources, since it was last set under the old locale.
		mActivity.getSupportActionBar().setTitle(
				mActivity.getString(R.string.explorer_filtered));
		mDone.setText(R.string.done);
		mSizeEt.setHint(R.string.filter_size_hint);
	}
}
