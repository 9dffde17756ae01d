/*
 * Turns a list of tours into list rows showing title, location, description, a distance label and
 * an image fetched through ImageLoader. The row count comes from the image URL array, while row
 * text comes from the tour list at the same position. notifyDataSetChanged keeps the two aligned
 * by rebuilding the URL array from the tour list. Recycled rows reuse their child views through a
 * ViewHolder stored as the row's tag.
 */
package com.fenlelio.vwa;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlelio.vwa.model.FenlelioTour;
import com.fenlelio.vwa.util.MLog;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Custom adapter for displaying a list of FenlelioTour objects with lazily loaded images.
 */
public class LazyAdapter extends BaseAdapter {
	public static final String TAG = Constant.TAG;
    private Activity activity;
    private String[] data;
    private ArrayList<FenlelioTour> ytList;
    /**
     * Static, so every new adapter overwrites this one shared inflater.
     */
    private static LayoutInflater inflater = null;
    private boolean showDistances;
    public ImageLoader imageLoader; 

    /**
     * imageUrls must not have more entries than placeList, because getView reads both arrays at
     * the same position.
     */
    public LazyAdapter(Activity act, String[] imageUrls, ArrayList<FenlelioTour> placeList, boolean _showDistances) 
    {
    	activity = act;
        data= imageUrls; 
        ytList = placeList;
        showDistances = _showDistances;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    @Override
    public void notifyDataSetChanged()
    {
    	// Rebuilds data to the tour list's size, adding size and background query parameters to
    	// each URL. A tour without an image gives a null entry, and getView then skips loading its
    	// image.
    	String[] imgArray = new String[ytList.size()];
    	for (int i=0; i<imgArray.length; i++) {
    		FenlelioTour yt = ytList.get(i); 
    		if (yt.getImageUrl()!=null) {
    			imgArray[i] = yt.getImageUrl()+"?w=140&h=100&bg=white";
    		}
    	}
    	
    	data = imgArray;
    	super.notifyDataSetChanged();
    }
    
    public int getCount() {
        // Based on the URL array, so tours added to ytList appear only after notifyDataSetChanged
        // rebuilds data.
        return data.length;
    }

    public Object getItem(int position) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        FenlelioTour item = ytList.get(position);
        
        if(convertView==null) {
            // Inflated without a parent, then given a ViewHolder so later reuse skips the
            // findViewById calls.
            vi = inflater.inflate(R.layout.tour_list_row, null);
            holder = new ViewHolder();
            holder.title = (TextView) vi.findViewById(R.id.tv_tour_title);
            holder.location = (TextView) vi.findViewById(R.id.tv_tour_location);
            holder.desc = (TextView) vi.findViewById(R.id.tv_tour_description);
            holder.image = (ImageView) vi.findViewById(R.id.image);
            holder.distance = (TextView) vi.findViewById(R.id.tv_distance);
            vi.setTag(holder);
        } else {
        	holder = (ViewHolder)vi.getTag();
        }
        
        holder.title.setText(item.getTitle());
        holder.location.setText(item.getLocation());
        holder.desc.setText(item.getDescription());

        double distance = item.getDistance();
        // Convert meters to miles or kilometers
        Double distanceInUnits =  (RegionConstant.UNITS_IN_MILES ? 0.000621371192 : 0.001)*distance;
        
        String sDistance = "";
        // The limit is compared after conversion, so it is in the same miles or km unit. Rows
        // beyond it, or all rows when showDistances is false, get an empty label.
        if (showDistances && distanceInUnits<=RegionConstant.ATTRACTION_DISTANCE_LIMIT) {
        	
			try {
	            // Up to two decimals with no trailing zeros, e.g. 1.609 becomes "1.61" and 2.0
	            // becomes "2". The plural form is used only above 1, so 1 gives "1 mile" and 1.5
	            // gives "1.5 miles".
	            DecimalFormat twoDecForm = new DecimalFormat("#.##");
	            sDistance = twoDecForm.format(distanceInUnits)
	            +" "+(RegionConstant.UNITS_IN_MILES ? "mile"+(distanceInUnits>1?"s":"") : "km");
			} catch (Exception e) {
				MLog.e(TAG, "LazyAdapter: "+e.getMessage()+", distance = "+distanceInUnits);
			}
        }
        
        // Always set, so a recycled row never keeps an older row's distance.
        holder.distance.setText(sDistance);
        
        // The tag is updated on every bind, even to null, so a recycled ImageView always carries
        // the URL of its current position.
        holder.image.setTag(data[position]);
        	if(data[position]!=null)
        		imageLoader.DisplayImage(data[position], activity, holder.image);
        return vi;
    }
   
    /**
     * Holds a row's child views so they are looked up once per inflated row.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView location;
        public TextView desc;
        public ImageView image;
        public TextView distance;
    }
    
}
