/*
 * Shows the wallpaper chosen in ListImages at full screen width and offers three actions on it:
 * save to external storage, share, and set as. A background task first loads the author's name,
 * profile link and icon; while it runs, buddyInfoFlag makes DownloadImage decode a bitmap instead
 * of saving, and the three buttons stay unclickable. Once the buttons unlock, a press builds a
 * file name from the title and list position. If that file is absent and nothing has been saved by
 * this screen yet, it picks a download URL and starts an AsyncTask. Every such task calls
 * DownloadImage to write the file, then checks that the file exists before it reports, shares or
 * sets.
 */
package com.pelrerix.GameHDWalls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class PreviewWallpaper extends CustomMenu {

	ImageView preWall;
	LinearLayout downloadToPhone, shareVia, setAs;
	private Vibrator myVib;
	DisplayMetrics metrics;

	/**
	 * Title of the selected image; every file name below is built from it, so it must be set
	 * before any click or task completion reads it.
	 */
	String imageTitle = null;

	/**
	 * fetchSize supplies the size list that the three click handlers match against when a button
	 * is pressed.
	 */
	FetchFlickrWallpaper fetchSize, getPhotoInfo;
	FetchFlickrWallpaper.AuthorInfo author;
	
	TextView photoTitle, ownername;
	
	Bitmap buddyicon;
	
	/**
	 * True from the author task's onPreExecute until its onPostExecute; DownloadImage reads it on
	 * a background thread to choose between decoding and saving.
	 */
	boolean buddyInfoFlag = false;
	/**
	 * Set by a task only after it confirms the file exists; once set, the save button just toasts,
	 * and share or set reuse the saved file without downloading.
	 */
	boolean alreadyDownloaded = false;

	Bitmap myBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.preview);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitle);

			// addListeners runs first and leaves the buttons unclickable; the author task started
			// next is what enables them when it ends.
			addListeners();
			new DownloadAuthorInfo().execute();
			// Reading the title after execute() still works: onPreExecute runs at once, but
			// onPostExecute and every click reach imageTitle on the UI thread only after onCreate
			// returns.
			imageTitle = ListImages.images[ListImages.selectedImagePosition].Title;
			
			
			TextView myTitle = (TextView) findViewById(R.id.myTitle);
			myTitle.setText("Preview");
					

			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
			
			photoTitle = (TextView) this.findViewById(R.id.phototitle);
			ownername = (TextView) this.findViewById(R.id.photouploader);

			fetchSize = new FetchFlickrWallpaper();
			getPhotoInfo = new FetchFlickrWallpaper();
			
			photoTitle.setText(ListImages.images[ListImages.selectedImagePosition].Title);
			
		} catch (Exception e) {
			e.getMessage();
		}

	}

	private void addListeners() {
		// The image is decoded from a file path that ListImages holds; if decodeFile returns null,
		// getWidth below throws and the onCreate catch skips every later step, the author task
		// included.
		myBitmap = BitmapFactory.decodeFile(ListImages.selectedImageBitmapPath);
		preWall = (ImageView) findViewById(R.id.preview);

		downloadToPhone = (LinearLayout) findViewById(R.id.saveAs);
		shareVia = (LinearLayout) findViewById(R.id.shareAs);
		setAs = (LinearLayout) findViewById(R.id.setAs);
		
		View titleView1 = findViewById(R.id.phototitle);
		titleView1.setVisibility(View.GONE);
		
		View authorInfo = findViewById(R.id.author_info);
		authorInfo.setVisibility(View.GONE);
		
		float scaled_width   = myBitmap.getWidth();
		float scaled_height  = myBitmap.getHeight();
			
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The height follows the bitmap's aspect ratio at full screen width. Example: a 500×750
		// bitmap gives ratio 1.5, so on a 480-pixel-wide screen the preview is 720 pixels tall.
		float ratio = scaled_height / scaled_width;
		preWall.getLayoutParams().height = (int) (metrics.widthPixels * ratio);
		
		Drawable d = new BitmapDrawable(getResources(), myBitmap);
		preWall.setBackgroundDrawable(d);
		
		downloadToPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myVib.vibrate(50);
				String path;
				try {
					path = Environment.getExternalStorageDirectory().toString();
					// The name keeps only letters, digits and underscores, and spaces become
					// underscores before the filter, so they survive as separators: title "Halo 4:
					// Spartan" at position 3 becomes "Halo_4_Spartan_3.jpg". The same expression
					// recurs in every handler and task and must stay identical, or the existence
					// checks look at a different file.
					File file = new File(path + "/Game HD Wallpapers/",imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition+".jpg");
					// Both must say "not yet saved" for a download to start; with
					// alreadyDownloaded set, the toast shows even if the file has since gone.
					if (!file.exists()&&!alreadyDownloaded){
					
					
					// When an original-size secret is known, the URL is rebuilt for the original
					// image; otherwise the size list decides.
					if(ListImages.images[ListImages.selectedImagePosition].oSecret==null )
					{
						// pick the largest available size by swapping the Flickr size suffix
						String queryFlickr = fetchSize.queryFlickrForSize(ListImages.images[ListImages.selectedImagePosition].id);
						String downloadURL = ListImages.selectedImageURL;
						
						// Checks run from largest down and ignore case: "|large|" maps to _b,
						// "|medium 800|" to _c, "|medium 640|" to _z. Example: …/123_abc_m.jpg
						// with a large size becomes …/123_abc_b.jpg. If nothing matches, or the
						// URL has no "_m.", the list URL is fetched unchanged.
						if (queryFlickr.toLowerCase().contains("|large|")) {
							downloadURL = downloadURL.replace("_m.", "_b.");
							new DownloadBitmap().execute(downloadURL);
						} else if (queryFlickr.toLowerCase().contains("|medium 800|")) {
							downloadURL = downloadURL.replace("_m.", "_c.");
							new DownloadBitmap().execute(downloadURL);
						} else if (queryFlickr.toLowerCase().contains("|medium 640|")) {
							downloadURL = downloadURL.replace("_m.", "_z.");
							new DownloadBitmap().execute(downloadURL);
						} 
						else {
							new DownloadBitmap().execute(downloadURL);
						}
					}
					else
					{
						String downloadURL = ListImages.selectedImageURL;
						// Keeps everything before the first underscore in the whole string, then
						// appends the secret. Example: …/123_abc_m.jpg with secret xyz becomes
						// …/123_xyz_o.jpg. A URL with no underscore makes substring throw, and the
						// catch shows the toast.
						downloadURL = downloadURL.substring(0,downloadURL.indexOf("_"));
						downloadURL = downloadURL + "_" + ListImages.images[ListImages.selectedImagePosition].oSecret + "_o.jpg";
						new DownloadBitmap().execute(downloadURL);
					}
					}else{
						Toast.makeText(PreviewWallpaper.this, "Image already downloaded to phone", Toast.LENGTH_SHORT).show();
					}
					} catch (Exception e) {
					e.getMessage();
					// Only errors raised while building the URL or querying sizes land here; a
					// failed download happens later, inside the task.
					Toast.makeText(getApplicationContext(), 
							"Cannot download Wallpaper. Please check you internet connection !!!", 
							Toast.LENGTH_SHORT).show();
				}

			}
			
			
		});

		shareVia.setOnClickListener(new OnClickListener() {


			
			@Override
			public void onClick(View v) {
				try {
					myVib.vibrate(50);
					
					String path = Environment.getExternalStorageDirectory().toString();
					File file = new File(path + "/Game HD Wallpapers/",imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition +".jpg");
					// The URL is chosen as in the save handler, but an existing file or a set flag
					// goes straight to the share chooser.
					if (!file.exists()&&!alreadyDownloaded){
					
					if(ListImages.images[ListImages.selectedImagePosition].oSecret==null)
					{
						
						String queryFlickr = fetchSize.queryFlickrForSize(ListImages.images[ListImages.selectedImagePosition].id);
						String downloadURL = ListImages.selectedImageURL;
						
						if (queryFlickr.toLowerCase().contains("|large|")) {
							downloadURL = downloadURL.replace("_m.", "_b.");
							new ShareVia().execute(downloadURL);
						} else if (queryFlickr.toLowerCase().contains("|medium 800|")) {
							downloadURL = downloadURL.replace("_m.", "_c.");
							new ShareVia().execute(downloadURL);
						} else if (queryFlickr.toLowerCase().contains("|medium 640|")) {
							downloadURL = downloadURL.replace("_m.", "_z.");
							new ShareVia().execute(downloadURL);
						} else {
							new ShareVia().execute(downloadURL);
						}
					}else
					{
						String downloadURL = ListImages.selectedImageURL;
						downloadURL = downloadURL.substring(0,downloadURL.indexOf("_"));
						downloadURL = downloadURL + "_" + ListImages.images[ListImages.selectedImagePosition].oSecret + "_o.jpg";
						new ShareVia().execute(downloadURL);
					}
					}
					else{

						shareWith(imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition +".jpg");
					}
					} catch (Exception e) {
					e.getMessage();
					Toast.makeText(getApplicationContext(), 
							"Could not share file. Please check you internet connection !!!", 
							Toast.LENGTH_SHORT).show();
				}

					

			}
		});

		setAs.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				try {
					myVib.vibrate(50);
					
					String path = Environment.getExternalStorageDirectory().toString();
					File file = new File(path + "/Game HD Wallpapers/",imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition+".jpg");
					
					// The URL is chosen as in the save handler; an already saved file is handed
					// straight to the set-as chooser.
					if (!file.exists()&&!alreadyDownloaded){
					
					if(ListImages.images[ListImages.selectedImagePosition].oSecret==null)
					{
						
						String queryFlickr = fetchSize.queryFlickrForSize(ListImages.images[ListImages.selectedImagePosition].id);
						String downloadURL = ListImages.selectedImageURL;
						
						if (queryFlickr.toLowerCase().contains("|large|")) {
							downloadURL = downloadURL.replace("_m.", "_b.");
							new SetAs().execute(downloadURL);
						} else if (queryFlickr.toLowerCase().contains("|medium 800|")) {
							downloadURL = downloadURL.replace("_m.", "_c.");
							new SetAs().execute(downloadURL);
						} else if (queryFlickr.toLowerCase().contains("|medium 640|")) {
							downloadURL = downloadURL.replace("_m.", "_z.");
							new SetAs().execute(downloadURL);
						} else {
							new SetAs().execute(downloadURL);
						}
					}else
					{
						String downloadURL = ListImages.selectedImageURL;
						downloadURL = downloadURL.substring(0,downloadURL.indexOf("_"));
						downloadURL = downloadURL + "_" + ListImages.images[ListImages.selectedImagePosition].oSecret + "_o.jpg";
						new SetAs().execute(downloadURL);
					}
					}
					else{

						setAsFunction(imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition +".jpg");
					}
					} catch (Exception e) {
					e.getMessage();
					Toast.makeText(getApplicationContext(), 
							"Cannot Set Wallpaper. Please check you internet connection !!!", 
							Toast.LENGTH_SHORT).show();
				}

					
				}
				
		});

		// Clicks stay off while buddyInfoFlag is true. During that time DownloadImage decodes
		// instead of saving, so a save, share or set started then would write no file. Set after
		// the listeners, as setOnClickListener makes a view clickable again.
		downloadToPhone.setClickable(false);
		shareVia.setClickable(false);
		setAs.setClickable(false);
	}

	public void shareWith(String fileName) {
		Intent shareFile = new Intent(Intent.ACTION_SEND);
		Uri uri = Uri.parse("file:///mnt/sdcard/Game HD Wallpapers/"+fileName);
		shareFile.setType("image/jpg");
		shareFile.putExtra("mimeType", "image/*");
		shareFile.putExtra(Intent.EXTRA_STREAM, uri);
		// The file goes out as EXTRA_STREAM through a chooser; request code 200 is the same one
		// the set-as chooser uses.
		PreviewWallpaper.this.startActivityForResult(Intent.createChooser(shareFile, "Share via"), 200);
		
	}
	
	private void setAsFunction(String fileName){
		// ACTION_ATTACH_DATA, with the image as both data and type, lets apps that take an image
		// for some use, such as a wallpaper, offer themselves in the chooser.
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		Uri uri = Uri.parse("file:///mnt/sdcard/Game HD Wallpapers/"+fileName);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setDataAndType(uri, "image/jpg");
		intent.putExtra("mimeType", "image/jpg");
		startActivityForResult(Intent.createChooser(intent , "Set"),200);


	}
	
	/**
	 * Returns the response body only for HTTP 200; any other status yields null, which callers
	 * pass on. A non-HTTP URL throws before connecting, and any failure while connecting is
	 * rethrown as the same IOException, so the first cause is not kept.
	 */
	private InputStream OpenHttpConnection(String urlString) throws IOException 
    {
        InputStream in = null;
        int response = -1;
               
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
                 
        if (!(conn instanceof HttpURLConnection))                     
            throw new IOException("Not an HTTP connection");
        
        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect(); 
            response = httpConn.getResponseCode();                 
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();                                 
            }                     
        }
        catch (Exception e)
        {
            throw new IOException("Error connecting");            
        }
        return in;     
    }
	
	/**
	 * Runs on background threads, hence the runOnUiThread toasts. While the author task runs, it
	 * decodes the stream at half width and height, a quarter of the pixels, and returns the
	 * bitmap; otherwise it streams the data into the wallpaper file.
	 */
	private Bitmap DownloadImage(String imageUrl) {

		Bitmap b = null;
		try {			
			
			InputStream in = OpenHttpConnection(imageUrl);
			
			if (buddyInfoFlag) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				b = BitmapFactory.decodeStream(in, null, options);
				in.close();
				return b;
			} else {
				// b stays null on this path; callers check the file instead of the return value.
				createbyteArrayAndSaveToSDCard(in);
			}

		} catch (IOException e1) {
			e1.printStackTrace();
			//Toasts have to be shown on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), 
							"Please Check you internet connection !!!", Toast.LENGTH_SHORT)
							.show();
				}
			});

		} catch (Exception e) {
			e.getMessage();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), 
							"Please Check you internet connection !!!", Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
		
		return b;
	}

	private void previewDownloadedImage(String path) {

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(path), "image/*");
		startActivity(intent);
	}

	/**
	 * An existing file is never overwritten. The first wallpaper saved under a given name stays, so
	 * a failed save removes what it wrote.
	 */
	private void createbyteArrayAndSaveToSDCard(InputStream in) {
		File file = null;
		try {
			
			String path = Environment.getExternalStorageDirectory().toString();
			file = new File(path + "/Game HD Wallpapers/",imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition+".jpg");
			// An existing file is left untouched, and the stream is not read.
			if (!file.exists()) {
				// The folder must already exist: createNewFile throws IOException when the parent
				// is missing, and the catch below then runs.
				file.createNewFile();

				BufferedInputStream bis = new BufferedInputStream(in, 10230);

				FileOutputStream fos = new FileOutputStream(file);
				byte[] baf = new byte[10230];
	
				int actual = 0;
				// Writing before reading means the first pass writes zero bytes and the -1 that
				// marks end of stream is never passed to write. Each read takes at most 10230
				// bytes.
				while (actual != -1) {
					fos.write(baf, 0, actual);
					actual = bis.read(baf, 0, baf.length);

				}

				fos.close();
				bis.close();
		
			}
		} catch (Exception e) {
			e.getMessage();
			// A null stream or a failed read ends here, with the file empty or partial
			file.delete();
		}

	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Called right after finish() so the slide animation replaces the default exit transition.
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
	}
	
	/**
	 * Downloads to the wallpaper file behind a dialog the user cannot cancel, then opens the share
	 * chooser. It runs in save mode because the buttons that start it are clickable only after
	 * buddyInfoFlag is cleared.
	 */
	class ShareVia extends AsyncTask<String, Void, Void> {

		ProgressDialog pd;

		@Override
		protected Void doInBackground(String... URL) {			
			// The return value is null in save mode and is ignored.
			DownloadImage(URL[0]);
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(PreviewWallpaper.this);
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			pd.setMessage("Please Wait...");
			pd.show();
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				super.onPostExecute(result);
				pd.dismiss();

				// A failed download leaves no file, and then nothing is marked or shared.
				if (!new File(Environment.getExternalStorageDirectory() + "/Game HD Wallpapers/", imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition +".jpg").exists()) {
					throw new IOException("Not saved");
				}
				// Marked only after the existence check, so later presses share or set the file
				// without downloading it again.
				alreadyDownloaded = true;
				shareWith(imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition +".jpg");
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}
	
	/**
	 * Works like ShareVia but ends in the set-as chooser; the inner try keeps a chooser failure
	 * apart from a missing file.
	 */
	class SetAs extends AsyncTask<String, Void, Void> {

		ProgressDialog pd;

		@Override
		protected Void doInBackground(String... URL) {			
			DownloadImage(URL[0]);
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(PreviewWallpaper.this);
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			pd.setMessage("Please Wait...");
			pd.show();
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				super.onPostExecute(result);
				pd.dismiss();
				// A failed download leaves no file, and then nothing is marked or set.
				if (!new File(Environment.getExternalStorageDirectory() + "/Game HD Wallpapers/", imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition +".jpg").exists()) {
					throw new IOException("Not saved");
				}
				alreadyDownloaded = true;
				try {
					setAsFunction(imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition +".jpg");
				} catch (Exception e) {
					e.getMessage();
				}
				
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}
	
	/**
	 * Task for the save button: downloads, confirms the file, shows its name and, on newer
	 * systems, opens the saved image.
	 */
	class DownloadBitmap extends AsyncTask<String, Void, Void> {

		ProgressDialog pd;

		@Override
		protected Void doInBackground(String... URL) {
			
			DownloadImage(URL[0]);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(PreviewWallpaper.this);
			pd.setIndeterminate(false);
			pd.setCancelable(false);
			pd.setMessage("Please wait...");

			String path = Environment.getExternalStorageDirectory().toString();
			File file = new File(path + "/Game HD Wallpapers/",imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_"+ListImages.selectedImagePosition+".jpg");
			// The click handler starts this task only when the file is missing, so in practice the
			// dialog shows; the check repeats the same file name.
			if (!file.exists()){
			pd.show();
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				super.onPostExecute(result);
				pd.dismiss();
				// A failed download leaves no file, and the catch below tells so.
				if (!new File(Environment.getExternalStorageDirectory() + "/Game HD Wallpapers/", imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition +".jpg").exists()) {
					throw new IOException("Not saved");
				}
				alreadyDownloaded = true;				
				Toast.makeText(PreviewWallpaper.this, 
						"File \""+ imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition+".jpg\" saved succesfully.", Toast.LENGTH_SHORT)
						.show();
				
				// SDK_INT above 10 means API level 11 or newer; on level 10 and below only the
				// toast appears.
				if (Build.VERSION.SDK_INT > 10) {
					previewDownloadedImage("file:///mnt/sdcard/Game HD Wallpapers/"
							+ imageTitle.replaceAll(" ","_").replaceAll("[^a-zA-Z0-9_]+", "") + "_" +ListImages.selectedImagePosition+".jpg");
				}

			} catch (Exception e) {
				e.getMessage();
				Toast.makeText(PreviewWallpaper.this, 
						"A problem occured while downloading. Please try again !!!", Toast.LENGTH_SHORT)
						.show();
				// The dialog is dismissed again here in case the exception came before the first
				// dismiss.
				pd.dismiss();
			}
		}
	}

	/**
	 * Fetches the author record and buddy icon off the UI thread, then fills in the author block
	 * and unlocks the three buttons. It is the one place that sets buddyInfoFlag to true, so it is
	 * the only caller that gets a decoded bitmap back from DownloadImage.
	 */
	class DownloadAuthorInfo extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		String buddy_icon_url;

		@Override
		protected Void doInBackground(Void... v) {
			
			FetchFlickrWallpaper fetchAuthorInfo = new FetchFlickrWallpaper();
			author = fetchAuthorInfo
			.queryFlickrForInfo(ListImages.images[ListImages.selectedImagePosition].id);
			
			// No author when Flickr fails; onPostExecute still enables the buttons.
			if (author != null) {
				// Decoded at half size because buddyInfoFlag is true during this call; a failed
				// fetch leaves buddyicon null.
				buddyicon = DownloadImage(author.getBuddyURL());
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(PreviewWallpaper.this);
			// Set on the UI thread before doInBackground starts, so the icon download sees it.
			buddyInfoFlag = true;
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				super.onPostExecute(result);
				// Cleared before the buttons unlock, so any action started afterwards writes a
				// file.
				buddyInfoFlag = false;
				
				// Enabling comes before any use of author: with a null author, getRealname throws
				// into the catch and every later line is skipped, but the buttons already work.
				downloadToPhone.setClickable(true);
				shareVia.setClickable(true);
				setAs.setClickable(true);
				
				View pb = findViewById(R.id.progress1);
				pb.setVisibility(View.GONE);
				
				TextView titleView = (TextView) findViewById(R.id.phototitle);
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(imageTitle);
				
				View pb2 = findViewById(R.id.progress2);
				pb2.setVisibility(View.GONE);
				
				View authorInfoLL = findViewById(R.id.author_info);
				authorInfoLL.setVisibility(View.VISIBLE);

				TextView author_name = (TextView) findViewById(R.id.photouploader);
				author_name.setText(author.getRealname());

				TextView author_url = (TextView) findViewById(R.id.author_url);
				author_url.setMovementMethod(LinkMovementMethod.getInstance());
				String authorurl = "http://www.flickr.com/photos/"+author.getOwnerId()+"/";
								
				SpannableString content = new SpannableString(authorurl);
				// The underline spans the whole text so it reads as a link; the click listener
				// below does the opening.
				content.setSpan(new UnderlineSpan(), 0, authorurl.length(), 0);
				author_url.setText(content);
				
				ImageView buddy_icon = (ImageView) findViewById(R.id.buddy_icon);

				// With a null buddyicon the BitmapDrawable has no bitmap and draws nothing.
				Drawable d = new BitmapDrawable(getResources(), buddyicon);
				buddy_icon.setBackgroundDrawable(d);
				
				author_url.setClickable(true);
				
				author_url.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
			    		// Rebuilds the same profile URL and opens it with ACTION_VIEW in an app
			    		// that handles http links.
			    		Uri uri = Uri.parse("http://www.flickr.com/photos/"+author.getOwnerId()+"/"); 
			    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
						
					}
				});
				
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}
}
