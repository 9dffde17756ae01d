package com.fenlelio.vwa;

import android.content.res.TypedArray;
import android.os.Bundle;

import com.localytics.android.LocalyticsSession;

/**
 * A section screen, opened from a home button. Its title, categoryId and buttons come from the
 * extras title, category and clickSource; its analytics session and options menu work as the
 * home screen's do.
 */
public class SubmenuActivity extends MenuBaseActivity {

	// Section button arrays, indexed by the clickSource extra (1 to 6).
	private static final int[] SECTION_BUTTONS = { 0, R.array.btns_PhotoOps, R.array.btns_FreeThingsToDo,
			R.array.btns_ThingsToDo, R.array.btns_StayGoDine, R.array.btns_AudioTours, R.array.btns_SpecialDeals };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);

		menuToInflate = R.menu.home_menu;

		Bundle extras = getIntent().getExtras();
		title = extras.getCharSequence("title").toString();
		categoryId = extras.getString("category");
		int clickSource = extras.getInt("clickSource");

		TypedArray targetButtons = getResources().obtainTypedArray(SECTION_BUTTONS[clickSource]);
		buildMenu(targetButtons);
		targetButtons.recycle();

		getActionBar().setTitle(title);

		localyticsSession = new LocalyticsSession(getApplicationContext(), Constant.LOCALYTICS_API_KEY);
		localyticsSession.open();
		localyticsSession.tagScreen(title);
		localyticsSession.upload();
	}
}
