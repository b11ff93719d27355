/*
 * Shows a rename form for one file. The parent directory and the current name arrive as the "path"
 * and "old" arguments, and the edit box is prefilled with the old name. The Done button checks the
 * new name, then renames the file inside that same directory. The outcome is written back into the
 * arguments Bundle as "r" and "dst", and the fragment closes itself through the activity's back
 * handling, so a caller that keeps that Bundle can read the result afterwards. Tapping the outer
 * newfolder view closes the form without renaming.
 */
package com.braratec.apps.finder.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.braratec.apps.finder.R;

import java.io.File;

public class NewNameFragment extends BaseFragment {
	public static final boolean DEBUG = false;
	public static final String TAG = NewNameFragment.class.getSimpleName();
	private ActionBarActivity mActivity;
	private Bundle mBundle;
	private String mOld;
	private View mNewFolder, mContent;
	private EditText mNameEt;
	private String mPath;
	private Toast mToast;
	private Button mDone;
	private InputMethodManager imm;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (ActionBarActivity) getActivity();
		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		setHasOptionsMenu(true);
		// Arguments may be absent; then the path and old name stay null and no result is written
		// back.
		mBundle = getArguments();
		if (mBundle != null) {
			mPath = mBundle.getString("path");
			mOld = mBundle.getString("old");
		}

		// One Toast is created here and reused by showToast, so a new message replaces the text of
		// the one on screen instead of queueing another toast.
		mToast = Toast.makeText(mActivity.getApplicationContext(), "", Toast.LENGTH_SHORT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity.getSupportActionBar().setTitle(mActivity.getString(R.string.newname_title));
		return inflater.inflate(R.layout.newfolder_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNewFolder = view.findViewById(R.id.newfolder);
		mContent = view.findViewById(R.id.newfolder_content);
		mContent.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.abc_slide_in_top));
		mNameEt = (EditText) view.findViewById(R.id.name_et);
		if (mOld != null) {
			mNameEt.setText(mOld);
		}
		// The keyboard follows focus: it is toggled when the field gains focus and hidden when the
		// field loses it.
		mNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					imm.hideSoftInputFromWindow(mNameEt.getWindowToken(), 0);
				}
			}
		});
		mHandler = new Handler(mActivity.getMainLooper());
		// Posting the focus request to the main looper runs it after the current message finishes,
		// once the returned view has been attached; gaining focus then fires the listener above
		// and raises the keyboard.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mNameEt.requestFocus();
			}
		});

		mDone = (Button) view.findViewById(R.id.done);
		mNewFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mActivity.onBackPressed();
			}
		});
		mDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Checks run in order: an empty name is rejected, then a name containing the path
				// separator such as "a/b", which would point outside the directory, then an
				// unchanged name, which closes the form without touching the file.
				String name = mNameEt.getText().toString();
				if (name == null || "".equals(name)) {
					showToast(mActivity.getString(R.string.newname_name_empty));
					return;
				}
				if (name.contains(File.separator)) {
					showToast(mActivity.getString(R.string.newname_name_illegal));
					return;
				}
				if (name.equals(mOld)) {
					showToast(mActivity.getString(R.string.newname_name_not_changed));
					mActivity.onBackPressed();
					return;
				}
				// Both files resolve inside mPath, so only the last path segment changes.
				File originFile = new File(mPath, mOld);
				File toFile = new File(mPath, name);
				// renameTo reports failure by returning false; no exception is caught here. A name
				// already taken fails too, so no other file is replaced.
				boolean r = !toFile.exists() && originFile.renameTo(toFile);
				if (r)
					showToast(mActivity.getString(R.string.newname_name_successed));
				else
					showToast(mActivity.getString(R.string.newname_name_fail));
				// The flag is stored on failure too, and dst then holds the requested name rather
				// than an existing file.
				if (mBundle != null) {
					mBundle.putBoolean("r", r);
					mBundle.putString("dst", toFile.getName());
				}
				mActivity.onBackPressed();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Hides every item the activity put into the options menu, so this screen offers no menu
		// actions.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);

			item.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// No item ids are handled here; every selection goes to the superclass.
		switch (item.getItemId()) {

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void showToast(String text) {
		mToast.setText(text);
		mToast.show();
	}

	@Override
	public void onLocaleChanged() {
		mActivity.getSupportActionBar().setTitle(mActivity.getString(R.string.newname_title));
		mDone.setText(R.string.done);
	}
}
