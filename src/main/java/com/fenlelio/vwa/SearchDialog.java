/*
 * Shows a one-field search dialog whose hint and starting text come from the fragment arguments
 * "Hint" and "Previous". When the keyboard's Done action is pressed, it hands the trimmed query
 * back to the hosting activity. That activity must implement SearchDialogListener and receives a
 * Bundle with "SearchText" and this fragment's "Tag", so one listener can tell several dialogs
 * apart.
 */
package com.fenlelio.vwa;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SearchDialog extends DialogFragment implements TextView.OnEditorActionListener {
	private String hintText;
	private EditText txtSearch;
	private String searchText;

	public interface SearchDialogListener {
		void onFinishSearchDialog(Bundle result); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.search, container);

		getDialog().setTitle("Search");
		
		// locate existing view elements
		Bundle bundy = getArguments();
		hintText = bundy.getString("Hint");
		txtSearch = (EditText) view.findViewById(R.id.txt_search_text);
		txtSearch.setHint(hintText);

		txtSearch.setText(bundy.getString("Previous", "")); // show previous search, if available
		
		// Selecting all lets the first keystroke replace the previous search.
		txtSearch.selectAll();
		txtSearch.requestFocus();
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		txtSearch.setOnEditorActionListener(this);

		return view;
	}

	/**
	 * Stores the trimmed text in searchText for onEditorAction to send back. Blank or all-space
	 * input shows the hint as a toast and returns false, which keeps the dialog open.
	 */
	public boolean isValid() {
		searchText = txtSearch.getText().toString().trim();
		if (!searchText.equals(""))
			return true;
		Toast.makeText(getActivity(), hintText, Toast.LENGTH_SHORT).show();
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		if (EditorInfo.IME_ACTION_DONE == actionId && isValid()) {
			// Return input text to activity
			// Activity will then make the query
			SearchDialogListener activity = (SearchDialogListener) getActivity();
			
			Bundle results = new Bundle();
			results.putString("SearchText", searchText);
			results.putString("Tag", getTag());
			
			activity.onFinishSearchDialog(results);
		
			dismiss();
			handled = true;
		}
		return handled;
	}
}
