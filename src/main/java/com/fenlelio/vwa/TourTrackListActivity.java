/*
 * Shows the titles of the shared play's tracks, taken from TourDetailsActivity, as a single-choice
 * list. Tapping a row returns its index under the "position" extra with RESULT_OK and closes the
 * screen.
 */
package com.fenlelio.vwa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlelio.vwa.model.FenlelioPlay;
import com.fenlelio.vwa.model.FenlelioTrack;

public class TourTrackListActivity extends BaseActivity {

	private FenlelioPlay 	play;
    private ListView list;
    private Context ctx;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
 
	    
        setContentView(R.layout.tour_track_list);

        // set title
        setTitle("Fenlelio Tours : Select a Track");

        ctx = this;
        // The shared play must already be set, because play.track is read straight away below.
        play = TourDetailsActivity.play;

        
        // There is one title per track, in track order, so a row's position is also its track
        // index.
        String[] tracks = new String[play.track.length];
        int i=0;
        
        for(FenlelioTrack track : play.track) {
        	tracks[i++] = track.title;
        }
       
        list = (ListView)findViewById(R.id.lv_tracks);
        list.setAdapter(
            new ArrayAdapter<String>(this,
                                     android.R.layout.simple_list_item_single_choice,
                                     tracks));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
        	@Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	
            		// setResult hands this Intent back to the starting activity, which reads only
            		// the position extra.
            		Intent i = new Intent("TACK_SELECT");
            		i.putExtra("position", position);
            		setResult(RESULT_OK, i);
            		finish();
        	}
        });
    }

}
