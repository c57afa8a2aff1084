package com.pelrerix.GameHDWalls;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Category screen. A tap stores the chosen name in selectedCategory and opens ListImages.
 */
public class ListCategory extends CustomMenu implements
		AdapterView.OnItemClickListener {

	/**
	 * Order matters here. The switch in CustomListAdapter.getView picks each row's image by index,
	 * so any insert or reorder needs the same change to its cases. Each name also becomes an
	 * imageMap key and a thumbnail file name prefix.
	 */
	String[] categories = { "Assassin's Creed", "Batman Arkham City",
			"Battlefield 3", "Bioshock Infinite", "Call Of Duty",
			"Counter Strike", "Crysis", "Far Cry", "Grand Theft Auto V",
			"God Of War", "Halo", "Hitman", "Killzone", "Mass Effect",
			"Max Payne", "Medal of Honor", "Need for Speed",
			"Tom Clancy", "World of Warcraft" };
	
	/**
	 * Static so ListImages can read the category chosen here. It keys imageMap and prefixes every
	 * thumbnail file name.
	 */
	static String selectedCategory = null;
	/**
	 * Kept for the life of the process, so returning to a category skips the Flickr query.
	 * ListImages adds an entry only when the result was non-empty.
	 */
	static HashMap<String, FetchFlickrWallpaper.FlickrImages[]> imageMap = new HashMap<String, FetchFlickrWallpaper.FlickrImages[]>();
	private Vibrator myVib;	//Vibrator object to produce vibration on click
				
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Checks whether the request from other class to close this activity	
		if (getIntent().getBooleanExtra("EXIT", false)) {
			System.gc();
			finish();
		}

		//Gets the Dimension of the phone for background,text and views scale
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// requestWindowFeature must be called before setContentView, or the platform throws. The
		// title layout itself can only be set after the content (see below).
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		//Loading the layout for category window
		setContentView(R.layout.category_main);
		
		// Loading the listview
		final ListView lv = (ListView) findViewById(R.id.categoryMainLayout);
		ListAdapter newListAdapter = new CustomListAdapter(this,
				R.layout.categorylayout, categories, metrics);
		lv.setAdapter(newListAdapter);
		myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// Creating the custom title bar
		Window w = getWindow();
		// Works only because FEATURE_CUSTOM_TITLE was requested before setContentView.
		w.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitle);

		// Enabling /disabling dividers in displayed view
		lv.setFooterDividersEnabled(false);
		lv.setHeaderDividersEnabled(false);
		// With a height of 0, no divider space is left between category rows.
		lv.setDividerHeight(0);

		//On click listener for the list view of categories
		lv.setOnItemClickListener(this);
		
		//Creating the wallpaper directories
		createWallpaperDirectory();
		
		//Clearing already present cached files
		clearCacheFiles();
	}

	/*
	 * Creates wallpapers directories
	 */
	private void createWallpaperDirectory() {
		
		// ListImages builds this same /Game HD Wallpapers/thumbrdroid/ path by hand, so a rename
		// here must be repeated there.
		File newDir = new File("/sdcard/Game HD Wallpapers/");	//Creating a root directory

		//Checks if the root directory is present or not? Creating If not
		if (!newDir.exists()) {	
			
			// mkdirs also creates missing parents; its result is not checked.
			newDir.mkdirs();									//Creating the root directory
		}
		
		// ListImages writes thumbnails here as "<category>_<index>.jpg" and treats an existing
		// file as already downloaded.
		newDir = new File("/sdcard/Game HD Wallpapers/thumbrdroid/");		//Creating the thumbnail cache directory
		
		//Checking whether the directory exists or not? Creating if not
		if (!newDir.exists()) {	
			newDir.mkdirs();
		}
	}
	
	/*
	 * Checks if any network connectivity is present
	 */
	private boolean haveNetworkConnection() {
		// Only WIFI and MOBILE networks count, and each must be both connected and available.
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		//Checking all network connections
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			
			//Checking wifi connectivity
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected() && ni.isAvailable())
					haveConnectedWifi = true;
			
			//Checking mobile connectivity
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected() && ni.isAvailable())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/*
	 * Overriding back button press to show the alert dialog
	 */
	@Override	
	public void onBackPressed() {
		// Back is handed to callAlertDialog instead of closing the screen.
		callAlertDialog();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see 
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.
	 * AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		
		//Vibrating the application to make the click effect
		myVib.vibrate(50);
		// The adapter was built from this same array with one row per entry, so position indexes
		// it directly.
		selectedCategory = categories[position];				//Over-riding the category with click

		try {
			
			//Pre-calling the list image class
			Class newClass = Class
					.forName("com.pelrerix.GameHDWalls.ListImages");
			Intent newIntent = new Intent(this, newClass);//Creating intent to call class

			//starting the Intent
			startActivity(newIntent);
			
			//Applying Slide transition to the launch activity
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		} catch (ClassNotFoundException e) {
			
			//Handling of exception if class is not found.
			e.printStackTrace();
		}
	}
	
	/*
	 * Clears all cached files present on the SDCard
	 */
	private void clearCacheFiles(){
		
		//Getting the path of the cache file location
		File cacheDir = new File("/sdcard/Game HD Wallpapers/thumbrdroid/");
		// Empty default so the loop below does nothing when the directory is missing.
		String [] filenames = new String [0];
		
		if(cacheDir.isDirectory()){
			filenames = cacheDir.list();				//Getting names of all the files
		}
		
		// This runs on every creation of this screen, so thumbnails are fetched again even when
		// imageMap still holds the category's results.
		for (int i=0; i<filenames.length; i++){
			
			new File(cacheDir, filenames[i]).delete();	//deleting files one by one
		}
	}
	
	/*
	 * Custom adapter for the category list view.
	 * Displays category images with text captions
	 */
	private class CustomListAdapter extends ArrayAdapter {

		private Context mContext;
		private int id;
		private List<String> items;
		
		DisplayMetrics metrics;

		/*
		 * Constructor method
		 * Having input parameters
		 * 1.Activity context
		 * 2.Layout to be created
		 * 3.String array
		 * 4.Display metrics
		 */
		public CustomListAdapter(Context context, int textViewResourceId,
				String[] list, DisplayMetrics metrics) {

			//Calling super class constructor
			super(context, textViewResourceId, list);

			mContext = context;
			id = textViewResourceId;
			// Row text is read from this copy, not from the ArrayAdapter's own storage.
			items = getListFromArray(list);

			this.metrics = metrics;

		}

		/*
		 * Method for getting an array list from string array list
		 */
		private List<String> getListFromArray(String[] list) {

			//Creating a new String list 
			List<String> newList = new ArrayList<String>();
			
			//Copying all elements of an array 
			for (int i = 0; i < list.length; i++) {
				newList.add(i, list[i]);
			}
			return newList;		//Returning the list
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View,android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView = convertView;		//Initializing the view
			ViewHolder holder;				//Holder object 
			
			// Rows are recycled. Only a fresh row is inflated and given a ViewHolder; a reused row
			// carries its holder in the tag.
			if(convertView == null) {

				//Create an instance of layout inflater
				LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				//Inflating the view layout
				mView = vi.inflate(id, null);
				
				holder = new ViewHolder();
				holder.text = (TextView)mView.findViewById(R.id.category_heading);
				holder.iv = (ImageView)mView.findViewById(R.id.carousel_image);
		        mView.setTag(holder);	        
			} else {				
				holder = (ViewHolder)mView.getTag();		//get holder back...much faster than inflate call			
			}
			

			if (items.get(position) != null) {

				holder.text.setText(items.get(position));	//Setting text
				
				// Cases 0 to 18 match the 19 entries of categories. A position without a case
				// keeps whatever image the recycled row last showed.
				switch (position) {
				
				case 0:
					holder.iv.setImageResource(R.drawable.assassins);

					break;

				case 1:
					holder.iv.setImageResource(R.drawable.batman);

					break;

				case 2:
					holder.iv.setImageResource(R.drawable.battlefield);

					break;

				case 3:	
					holder.iv.setImageResource(R.drawable.bioshock);

					break;

				case 4:	
					holder.iv.setImageResource(R.drawable.callofduty);

					break;

				case 5:	
					holder.iv.setImageResource(R.drawable.counters);

					break;

				case 6:
					holder.iv.setImageResource(R.drawable.crysis);

					break;

				case 7:
					holder.iv.setImageResource(R.drawable.farcry);

					break;

				case 8:
					holder.iv.setImageResource(R.drawable.gtav);

					break;

				case 9:	
					holder.iv.setImageResource(R.drawable.godofwar);

					break;

				case 10:
					holder.iv.setImageResource(R.drawable.halo);

					break;

				case 11:
					holder.iv.setImageResource(R.drawable.hitman);

					break;

				case 12:
					holder.iv.setImageResource(R.drawable.killzone);

					break;

				case 13:
					holder.iv.setImageResource(R.drawable.masseffect);

					break;

				case 14:
					holder.iv.setImageResource(R.drawable.maxpayne);

					break;

				case 15:
					holder.iv.setImageResource(R.drawable.medalofhonor);

					break;

				case 16:
					holder.iv.setImageResource(R.drawable.nfs);

					break;
				case 17:
					holder.iv.setImageResource(R.drawable.clancy);

					break;
				case 18:
					holder.iv.setImageResource(R.drawable.worldofwarcraft);

					break;
				}
			}

			//Setting animation
			Animation animation = new ScaleAnimation(1, 1, 0.60f, 1);	
			animation.setDuration(800);
			mView.startAnimation(animation);
	
			return mView;
		}
	}
	
	/*
	 * Static class to hold the view holder items
	 */
	static class ViewHolder {
		TextView text;
		ImageView iv;
	}
}
