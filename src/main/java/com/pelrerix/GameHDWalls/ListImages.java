package com.pelrerix.GameHDWalls;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Shows the wallpapers of ListCategory.selectedCategory, two thumbnails per row, caching each
 * thumbnail on the SD card before it is displayed.
 */
public class ListImages extends CustomMenu {

	/**
	 * These three statics are set together just before PreviewWallpaper is started.
	 */
	static int selectedImagePosition;				//int to store the position of the selected wallpaper
	static String selectedImageURL;					//String to store the Url of the selected wallpaper
	static String selectedImageBitmapPath;			//String to store the path of the thumbnail
	
	//Static array to store the list of images fetched from Flickr
	static FetchFlickrWallpaper.FlickrImages[] images = null;

	/**
	 * Number of DownloadPicture tasks started but not yet finished. It is changed only in
	 * onPreExecute and onPostExecute, so only on the UI thread.
	 */
	static int asyncThreadCount = 0;
	static ProgressDialog pd;						//Progress Dialog pd
	private Vibrator myVib;							//Vibrator to produce vibration

	TextView windowTitle;							//Window title
	FetchFlickrWallpaper fetch = null;				//Flickr Image Fetcher

	ListView lv = null;								//List view for displaying Flickr images
	CustomListAdapter newListAdapter = null;		//Adapter to display list of flickr images

	/**
	 * True while the Flickr query runs; onKeyDown swallows the back key during that time.
	 */
	boolean backMode = false;						//Boolean flag to enable/disable back mode
	
	DisplayMetrics metrics;

	/**
	 * Reset at the start of every getView, then the current row's click listeners are attached
	 * through it.
	 */
	private ViewHolder holder = null;				//Holder of the row currently being built

	/*
	 * (non-Javadoc)
	 * @see com.pelrerix.GameHDWalls.CustomMenu#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		//Calling super class method
		super.onCreate(savedInstanceState);

		metrics = new DisplayMetrics();

		//Getting the screen details and configuration
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		//Request features of android os
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.image_list_main);

		//Defining custom title
		Window w = getWindow();
		w.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitle);

		lv = (ListView) findViewById(R.id.listViewImages);
		//Hiding the progress view
		findViewById(R.id.progress0).setVisibility(View.GONE);
		
		myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// On a cache hit the stored array is reused and no network call is made.
		if (!ListCategory.imageMap.containsKey(ListCategory.selectedCategory)) {

			//Asynchronous call to DownloadImagesFromFlickr
			new DownloadImagesFromFlickr().execute();
		} else {
			images = ListCategory.imageMap.get(ListCategory.selectedCategory);

			//Adding Images on the list
			newListAdapter = new CustomListAdapter(this, images);
			lv.setAdapter(newListAdapter);
			lv.setDivider(new ColorDrawable(Color.WHITE));

		}

		windowTitle = (TextView) findViewById(R.id.myTitle);
		windowTitle.setText(ListCategory.selectedCategory);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		finish();

		//Setting animation
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	
	/* (non-Javadoc)
	 * @see com.pelrerix.GameHDWalls.CustomMenu#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//Back button press activity of the application
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the key, so back cannot leave the screen while the query is
			// running.
			if (backMode) {
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/*
	 * Gets the input stream 
	 */
	private InputStream OpenHttpConnection(String urlString)
			throws IOException {
		InputStream in = null;
		int response = -1;

		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		try {
			// A non-HTTP URL fails here, and the catch below turns that into a toast.
			if (!(conn instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP connection");
			}

			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();

			// Any other status leaves in as null, and the null is returned to the caller.
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		} catch (Exception ex) {

			//Showing toast for check for internet connection on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),
							"Please Check your internet connection !", Toast.LENGTH_SHORT)
							.show();
				}
			});

		}
		return in;
	}

	/*
	 * Downloads an image and saves it as a thumbnail
	 */
	private Bitmap DownloadImage(String URL, int index) {

		Bitmap bitmap = null;
		try {
			InputStream in = OpenHttpConnection(URL);	//Gets the image stream from the URL
			createThumbnailsAndSaveToSDCard(in, index);	//Saves the thumbnails of the image
			in.close();

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		catch (Exception e) {
			e.getMessage();

		}

		return bitmap;
	}
	
	/*
	 * Saves the downloaded image stream as a thumbnail file on the SDCard
	 */
	private void createThumbnailsAndSaveToSDCard(InputStream in, int image_index) {

		try {
			
			//Getting the external storage path
			String extStorageDirectory = Environment
					.getExternalStorageDirectory().toString();

			//Creating file object for thumbnail images
			File file = new File(extStorageDirectory
					+ "/Game HD Wallpapers/thumbrdroid/",
					ListCategory.selectedCategory + "_" + image_index + ".jpg");

			//Saving the thumbnails to the temp directory
			if (!file.exists()) {

				// Written only when the file is absent. An existing file, even one left by an
				// earlier attempt, is never overwritten.
				FileOutputStream fos = new FileOutputStream(file);
				byte[] baf = new byte[1024];
				int actual = 0;

				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while (actual != -1) {
					actual = in.read(baf, 0, baf.length);
					if (actual != -1) {
						fos.write(baf, 0, actual);
					}

				}

				fos.close();
				
			}

		} catch (Exception e) {
			e.getMessage();

		}

	}

	/*
	 * Async task downloading the two thumbnails of a list row
	 */
	class DownloadPicture extends AsyncTask<String, String, Void> {

		//Progress dialog 
		ProgressDialog pd;
		
		//View of the list row
		View view;
		
		int listPos;
		
		//Bitmap set for two images
		Bitmap bitmap1, bitmap2;

		/*
		 * Constructor receiving the row view and its position
		 * as parameters
		 */
		public DownloadPicture(View view, int pos){
			this.view = view;
			this.listPos = pos;
		}
		
		
		@Override
		protected Void doInBackground(String... s) {

			try {
				// s[0] and s[1] are the left and right URLs; s[2] and s[3] are their indices as
				// decimal strings, used in file names. For example, row 3 passes "6" and "7".
				int left_image = Integer.parseInt(s[2]);
				int right_image = Integer.parseInt(s[3]);
				bitmap1 = DownloadImage(s[0], left_image);
				bitmap2 = DownloadImage(s[1], right_image);
				
			} catch (Exception e) {
				e.getMessage();

			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			// Counted here so onPostExecute can decide when to refresh the list.
			asyncThreadCount++;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			
			asyncThreadCount--;
			
			// Refreshes whenever the count of running tasks is even, including 0 when all are
			// done. For example, three running and one finishing leaves 2, which triggers a
			// refresh.
			if( asyncThreadCount % 2 == 0){
			
				lv.post(new Runnable() {
					public void run() {
						// getView finds the newly written files on this pass and shows them.
						newListAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	/*
	 * Async task for downloading flickr images call
	 */
	class DownloadImagesFromFlickr extends AsyncTask<Void, Void, Void> {

		//Progress Dialog pd for downloading images signals
		ProgressDialog pd;

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				fetch = new FetchFlickrWallpaper();

				// Cleared first, so a failed check or query leaves no earlier category's images.
				images = null;
				if (fetch.queryFlickrForUpness()) {
					String json_response = fetch.queryFlickr(ListCategory.selectedCategory);

					//Json response to images 
					images = fetch.parseJSONResponse(json_response);
				} else {
					//Toasts have to be shown on the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(),
									"Service is temporarily unavailable. Please try again later.",
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			} catch (Exception e) {
				e.getMessage();
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		protected void onPreExecute() {
			super.onPreExecute();

			//Showing progress view to indicate loading
			findViewById(R.id.listViewImages).setVisibility(View.GONE);
			// The list stays hidden behind the progress view until onPostExecute.
			findViewById(R.id.progress0).setVisibility(View.VISIBLE);

			//Insensitive to back button
			backMode = true;

		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);

			//Adding Images on the list
			newListAdapter = new CustomListAdapter(ListImages.this, images);
			lv.setAdapter(newListAdapter);
			lv.setDivider(new ColorDrawable(Color.WHITE));

			findViewById(R.id.progress0).setVisibility(View.GONE);
			findViewById(R.id.listViewImages).setVisibility(View.VISIBLE);

			//check successful image downloaded or not
			if (images == null || images.length == 0) {
				Toast.makeText(getApplicationContext(),
						"Something went wrong. Please try again.",
						Toast.LENGTH_SHORT).show();
			}

			else {
				// Only non-empty results are cached, so a failed query is retried on the next
				// visit.
				ListCategory.imageMap.put(ListCategory.selectedCategory, images); //saving image in map
			}

			backMode = false;

		}

	}

	/*
	 * Custom adapter for the image list view.
	 * Displays two wallpaper thumbnails per row
	 */
	private class CustomListAdapter extends BaseAdapter {

		private Context mContext;

		private FetchFlickrWallpaper.FlickrImages[] imageArray;

		/*
		 *  Constructor taking two parameters
		 *  1.Activity context
		 *  2.Image array for wallpapers
		 */
		CustomListAdapter(Context c, FetchFlickrWallpaper.FlickrImages[] fImage) {
			mContext = c;
			imageArray = fImage;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.BaseAdapter#getCount()
		 */
		@Override
		public int getCount() {
			int size = 0;

			if (imageArray == null) {
				Toast.makeText(getApplicationContext(),
						"No internet connection found, Please connect and retry !!!",
						Toast.LENGTH_SHORT).show();
			} else {

				// Two images per row, and an odd last image gets no row. For example, 7 images
				// give 3 rows.
				size = imageArray.length / 2;
			}

			return size;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.BaseAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return imageArray[position * 2];
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.BaseAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.BaseAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int i = position;
			holder=null;
		
			View mView = convertView;
			
			try {
				
				if (convertView == null) {
					LayoutInflater layoutInflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					mView = layoutInflater.inflate(R.layout.image_layout, null);
					holder = new ViewHolder();
					holder.image1 = (ImageView) mView.findViewById(R.id.image1);
					holder.image2 = (ImageView) mView.findViewById(R.id.image2);
					
					mView.setPadding(0, 0, 0, 0);
					mView.setTag(holder);
				} else {
					holder = (ViewHolder) mView.getTag();
				}
				
				// Placeholder first, so a recycled row doesn't show the previous row's thumbnails
				// while new ones load.
				holder.image1.setImageDrawable(getResources().getDrawable(R.color.blue_secondary));
				holder.image2.setImageDrawable(getResources().getDrawable(R.color.blue_secondary));

				// Row p shows images 2p and 2p+1. For example, row 2 uses "_4.jpg" and "_5.jpg".
				File file = new File("/sdcard/Game HD Wallpapers/thumbrdroid/"+ ListCategory.selectedCategory + "_" + (position * 2) + ".jpg");
				File file2 = new File("/sdcard/Game HD Wallpapers/thumbrdroid/" + ListCategory.selectedCategory + "_" + (position * 2 + 1)+ ".jpg");

				// Thumbnails are shown only when both files exist. Otherwise both are requested;
				// createThumbnailsAndSaveToSDCard skips any file already present.
				if (file.exists() && file2.exists()) {

					holder.image1.setImageDrawable(new BitmapDrawable(getResources(), "/sdcard/Game HD Wallpapers/thumbrdroid/"
							+ ListCategory.selectedCategory + "_" + (position * 2) + ".jpg"));
					
					holder.image2.setImageDrawable(new BitmapDrawable(getResources(), "/sdcard/Game HD Wallpapers/thumbrdroid/"
									+ ListCategory.selectedCategory + "_"
									+ (position * 2 + 1) + ".jpg"));
				} else {

					// The task never touches this view itself. It only triggers a list refresh,
					// and getView then reads the saved files.
					DownloadPicture downloader = new DownloadPicture(mView, position);
					
					downloader.execute(imageArray[position * 2].getImageUrl(),
												imageArray[position * 2 + 1].getImageUrl(),
												""+ position * 2, ""+ (position * 2 + 1));
				}

			} catch (Exception e) {
				e.getMessage();
			}

			// Listeners use i, the final copy of position, and map it to image i*2 or i*2+1.
			holder.image1.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					File file = new File("/sdcard/Game HD Wallpapers/thumbrdroid/"
									+ ListCategory.selectedCategory + "_" + (i * 2)
									+ ".jpg");

					// A tap does nothing until the thumbnail file exists, so
					// selectedImageBitmapPath is only ever set to a file that exists.
					if (file.exists()) {
						selectedImageURL = imageArray[i * 2].getImageUrl();
						selectedImageBitmapPath = "/sdcard/Game HD Wallpapers/thumbrdroid/" + ListCategory.selectedCategory
								+ "_" + (i * 2) + ".jpg";

						selectedImagePosition = (i * 2);

						Intent preview = new Intent(getApplicationContext(),
								PreviewWallpaper.class);

						myVib.vibrate(50);
						
						startActivity(preview);

						//Slide transition effect
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
					}

				}
			});

			holder.image2.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					File file2 = new File("/sdcard/Game HD Wallpapers/thumbrdroid/"
									+ ListCategory.selectedCategory + "_"
									+ (i * 2 + 1) + ".jpg");

					if (file2.exists()) {
						selectedImageURL = imageArray[i * 2 + 1].getImageUrl();
						selectedImageBitmapPath = "/sdcard/Game HD Wallpapers/thumbrdroid/" + ListCategory.selectedCategory
								+ "_" + (i * 2 + 1) + ".jpg";
						selectedImagePosition = i * 2 + 1;

						Intent preview = new Intent(getApplicationContext(),
								PreviewWallpaper.class);
						
						myVib.vibrate(50);

						startActivity(preview);

						// Slide transition effect
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);

					}

				}
			});

			return mView;
		}

	}

	/*
	 * Static class to hold the view holder items
	 */
	static class ViewHolder {
		ImageView image1;
		ImageView image2;
	}
}
