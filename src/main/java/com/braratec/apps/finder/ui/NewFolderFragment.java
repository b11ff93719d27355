/*
 * Shows a form that creates a folder named by the user inside the directory passed as the "path"
 * argument. On Done, the name is checked for being empty, for containing a path separator and for
 * matching an existing directory, and each case gets its own toast. Otherwise mkdir is tried, the
 * result is written into the arguments Bundle under "r", and the fragment leaves through the
 * activity's back handling. Tapping the outer view also leaves without creating anything. All
 * options-menu items are hidden while the form is shown.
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

public class NewFolderFragment extends BaseFragment {
	public static final boolean DEBUG = false;
	public static final String TAG = NewFolderFragment.class.getSimpleName();

	private ActionBarActivity mActivity;
	private InputMethodManager imm;
	
	private Bundle mBundle;
	private String mPath;

	private View mNewFolder;
	private View mContent;
	private EditText mNameEt;
	private Button mDone;

	private Handler mHandler;
	
	private Toast mToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (ActionBarActivity) getActivity();
		imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		setHasOptionsMenu(true);
		mBundle = getArguments();
		if (mBundle != null) {
			// Without arguments mPath stays null; new File(null, name) then resolves the name as a
			// path on its own.
			mPath = mBundle.getString("path");
		}
		mToast = Toast.makeText(mActivity.getApplicationContext(), "",
				Toast.LENGTH_SHORT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity.getSupportActionBar().setTitle(
				mActivity.getString(R.string.newfolder_title));
		return inflater.inflate(R.layout.newfolder_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNewFolder = view.findViewById(R.id.newfolder);
		mContent = view.findViewById(R.id.newfolder_content);
		mContent.startAnimation(AnimationUtils.loadAnimation(mActivity,
				R.anim.abc_slide_in_top));
		mNameEt = (EditText) view.findViewById(R.id.name_et);
		mNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus toggles the soft keyboard on, and losing focus hides it for the
				// field's window.
				if (hasFocus) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					imm.hideSoftInputFromWindow(mNameEt.getWindowToken(), 0);
				}
			}
		});
		mHandler = new Handler(mActivity.getMainLooper());
		// Focus is requested in a posted runnable, so it runs after the view is attached, and the
		// focus listener then brings up the keyboard.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mNameEt.requestFocus();
			}
		});
		mDone = (Button) view.findViewById(R.id.done);
		// Tapping the outer view leaves through the activity's back handling, just like the system
		// Back key.
		mNewFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});
		mDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String nameNF = mNameEt.getText().toString();
				// An empty name is rejected first; a name containing File.separator is rejected
				// next, so only single path segments are created.
				if (nameNF == null || "".equals(nameNF)) {
					showToast(mActivity
							.getString(R.string.newfolder_name_empty));
				} else if (nameNF.contains(File.separator)) {
					showToast(mActivity
							.getString(R.string.newfolder_name_illegal));
				} else {
					File f = new File(mPath, nameNF);
					// Only an existing directory gets the "existed" message; if a regular file has
					// that name, mkdir returns false and the failure message is shown.
					if (f.isDirectory() && f.exists()) {
						showToast(mActivity
								.getString(R.string.newfolder_name_existed));
					} else {
						final boolean r = f.mkdir();
						if (r) {
							showToast(mActivity
									.getString(R.string.newfolder_name_successed));
						} else {
							showToast(mActivity
									.getString(R.string.newfolder_name_fail));
						}
						// The result is stored only when arguments were passed, and the fragment
						// is closed after either outcome.
						if (mBundle != null) {
							mBundle.putBoolean("r", r);
						}
						mActivity.onBackPressed();
					}
				}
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

		// Items the activity added are hidden, so the menu shows nothing while this form is open.
		final int l = menu.size();
		for (int i = 0; i < l; i++) {
			menu.getItem(i).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void showToast(String msg) {
		mToast.setText(msg);
		mToast.show();
	}

	@Override
	public void onLocaleChanged() {
		mActivity.getSupportActionBar().setTitle(
				mActivity.getString(R.string.newfolder_title));
		mDone.setText(R.string.done);
		mNameEt
				.setHint(R.string.newfolder_name_hint);
	}
}
