/*
 * Hosts the native cocos2d-x scene in an Android activity and provides static entry points that do
 * their work on the UI thread through the stored `_instance`. `onCreate` does the setup: it
 * records the instance, creates the temp and media folders on external storage, gives the temp
 * path to native code, registers the screen and ringer receivers and starts billing. `onDestroy`
 * undoes that setup. A picked or captured photo comes back through `onActivityResult`, which shows
 * a progress dialog and then, on a worker thread, re-encodes the image with `SaveToTemp` and
 * passes it to `LoadGalleryImage`; `CompletedLoadingImage` dismisses the dialog. The share and
 * save methods all start from `AutoSave.png` in the temp folder.
 */
package com.fenmeren.greenscreenlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import im.delight.apprater.AppRater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public        class HelloCpp        extends Cocos2dxActivity       implements BillingProcessor.IBillingHandler
{

 
	/**
	 * Loads the `cocos2dcpp` library when the class is first loaded, before any native method
	 * declared here can be called.
	 */
	static
    {
        System.loadLibrary("cocos2dcpp");
    }

    private static final String IMAGE_CACHE_DIR = "images";
    /**
     * Target size for decoding picked images in `SaveToTemp`, which fits them to 1620x1080; it
     * also sizes the image memory cache.
     */
    private static int reqHeight = 1080;
    private static int reqWidth = 1620;

    protected void onCreate(Bundle savedInstanceState)
    {
    	
        // Every static entry point dereferences `_instance`, so it is set first, before any of
        // them can run.
        _instance = this;
                    
        // The counter restarts at 1 on each creation, so temp names such as
        // `GStmpimagesupport1.jpg` are reused and overwritten across runs.
        _tmpIndex=1;
        
        // Constructing the receiver already checks the ringer mode once, before it is registered
        // for changes.
        mRingerReceiver = new RingerModeReceiver(this);
        
        
        _dialog=null;
        _imageCursor=null;
     
        // This flag is only written by `onBillingInitialized`, so it reads false until billing has
        // confirmed the purchase at least once.
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        boolean pro_versionSplash = sharedPref.getBoolean(getString(R.string.pro_version_pref), false);
        
        SetProSplash(pro_versionSplash);     
        // `LruMemoryCache` takes its limit in bytes: 1620*2*1080 = 3,499,200 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
        .memoryCache(new LruMemoryCache(reqWidth*2 * reqHeight))
        .build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	
		  // Both receivers registered here are unregistered in `onDestroy`, so adding or removing
		  // one must be done in both places.
		  IntentFilter filterScreen = new IntentFilter( Intent.ACTION_SCREEN_ON);
		
		filterScreen.addAction( Intent.ACTION_SCREEN_OFF );
		mScreenReceiver = new ScreenReceiver();
		this.registerReceiver(mScreenReceiver, filterScreen);	
		 filter = new IntentFilter();
		 filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		 registerReceiver(mRingerReceiver , filter);
		 
		 
		// The temp folder holds the `GStmpimagesupport` files and `AutoSave.png`, which every
		// share and save method reads.
		File subdir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"GreenScreenProTmp");
		subdir.mkdirs();
		 
		_greenScreenImageFolder = subdir.getAbsolutePath();
		SetExternalStorage(_greenScreenImageFolder);
			
		// The media folder receives the timestamped copies made by `ShareDropbox` and
		// `SaveToGallery`.
		subdir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"GreenScreenPro");
		subdir.mkdirs();
		_mediaFolder= subdir.getAbsolutePath();
		
		
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        
        // `super.onCreate` runs after the native setters, so the storage path and splash flag are
        // already set when the Cocos2dx base activity starts.
        super.onCreate(savedInstanceState);        
        // This activity is the billing handler, so `onBillingInitialized` and `onProductPurchased`
        // are called back on it.
        _billing = new BillingProcessor(this, "YOUR_LICENSE_KEY", this);
        // The rating prompt appears only after both 3 days and 7 launches.
        AppRater appRater = new AppRater(this);
        appRater.setDaysBeforePrompt(3);
        appRater.setLaunchesBeforePrompt(7);
        appRater.setPhrases(R.string.rate_title, R.string.rate_explanation,
        		R.string.rate_now,R.string.rate_later,R.string.rate_no);
        appRater.show();  
    }
    private static String  _greenScreenImageFolder;
    private static String _mediaFolder;
    private static    int _tmpIndex;
    static final int REQ_CODE_PICK_IMAGE 	= 1;
    static final int REQ_CODE_CAMERA 		= 2;
	static final int REQ_CODE_SHARE 	= 3;


	
	@Override
	protected void onPause() {

		boolean wasOff = ScreenReceiver.wasScreenOn;
		
		super.onPause();

	}
	@Override
	protected void onResume() {

		boolean wasOff = ScreenReceiver.wasScreenOn;
		
		super.onResume();
	}
    private native void  SetExternalStorage(String greenscreentemp);
    private native void SetProVersion(boolean isPro, boolean purchased);
    private native void ReloadTextures();
	
	/**
	 * Closes the cursor that `getOrientation` keeps open between calls and releases what
	 * `onCreate` set up, before the base class tears down.
	 */
	protected void onDestroy()
	{
		if (_imageCursor!=null) {
			_imageCursor.close();
			_imageCursor=null;
		}
	    this.unregisterReceiver(mRingerReceiver);
	    this.unregisterReceiver(mScreenReceiver);

	    if (_billing!=null)
	    {
	    	_billing.release();
	    	
	    }
	    
	    super.onDestroy();
	
		
	}	  
	
	
	/**
	 * The same product id is used to start a purchase and to look up an existing one.
	 */
	private  static String pro_Id="id_pro_version_1";
    private native void SetProSplash(boolean prosplash);
    private static ProgressDialog _dialog;
	private static BroadcastReceiver mRingerReceiver;
	public static HelloCpp _instance;
    private static Cursor _imageCursor;
    private static BroadcastReceiver mScreenReceiver; 
    private static IntentFilter filter; 
	private static 	BillingProcessor _billing;
	
	@Override
	public void onBillingInitialized() {
		try {
		TransactionDetails td=_billing.getPurchaseTransactionDetails(pro_Id);
		if (td!=null)
		{
			if (td.productId.compareTo(pro_Id)==0 )
			{				
				SetProVersion(true, false);
				 SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
				    SharedPreferences.Editor editor = sharedPref.edit();
				    editor.putBoolean(getString(R.string.pro_version_pref), true);
				    // `commit` writes synchronously, so the flag is on disk before this callback
				    // returns.
				    editor.commit();
				
			}
		}
		}
		catch (Exception ex
				)
		{
			
		}
		
		
		
	}
	
	/**
	 * `purchased=true` marks a purchase made in this session, unlike the restored case in
	 * `onBillingInitialized`. The preference is not written here; it is stored the next time
	 * `onBillingInitialized` finds the record.
	 */
	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		if (details.productId.compareTo(pro_Id)==0 )
		{
			Toast.makeText(_instance, "Pinch on-screen to zoom, drag to pan" , Toast.LENGTH_LONG).show();
			SetProVersion(true, true);
		}
		
	}
	
	@Override
	public void onBillingError(int errorCode, Throwable error) {
		
	}
	
	@Override
	public void onPurchaseHistoryRestored() {
		
	}
	
	
    /**
     * The picker result comes back to `onActivityResult` under `REQ_CODE_PICK_IMAGE`.
     */
    static void SelectImageFromGallery() {
    			
        _instance.runOnUiThread(new Runnable() {
        	 public void run() {
        
		
        
		 Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	        photoPickerIntent.setType("image/*");
	       
	        _instance.startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE );
        	 }
        });
        
    }
    
    static void CompletedLoadingImage()
    {
    	// The null check runs on the calling thread, and the field is cleared only inside the
    	// posted runnable. `_dialog` is assigned in `onActivityResult` before the loader thread
    	// starts, so it is set when loading finishes.
    	if (_dialog!=null)
    	{
            _instance.runOnUiThread(new Runnable() {
           	 public void run() {

 		
	        	
	    		_dialog.dismiss();
	    		_dialog =null;
           	 }
            });    
    	}
    }

    /**
     * The purchase result returns through `onActivityResult`, where
     * `_billing.handleActivityResult` consumes it and then calls `onProductPurchased`.
     */
    static void BuyProVersion()    
    {
        _instance.runOnUiThread(new Runnable() {
       	 public void run() {

	        	
        		_billing.purchase(_instance, pro_Id);
        }
        });
    }
	/**
	 * Without an output Uri, the camera app returns either a data Uri or a small bitmap in the
	 * `data` extra; the `REQ_CODE_CAMERA` branch handles both.
	 */
	static void ImageFromCamera()
	{

		 _instance.runOnUiThread(new Runnable() {
        	 public void run() {
		 
       	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            _instance.startActivityForResult(takePictureIntent, REQ_CODE_CAMERA);
		 }
		 });
	}
	
	 /**
	  * Targets a fixed Twitter activity class. If starting it throws, it retries with a second
	  * class name, and if that also fails it only shows toasts.
	  */
	 static void ShareTwitter2(final String  writablePath) {

			 
			 
	    File file = new File(_greenScreenImageFolder, "AutoSave.png");
		final MimeTypeMap map = MimeTypeMap.getSingleton();
		// For `AutoSave.png`, `lastIndexOf(".")` is 8, so `substring(9)` gives `png`.
		String ext = file.getName()
		                    .substring(file.getName().lastIndexOf(".") + 1);
		map.getMimeTypeFromExtension(ext);
		final Uri screenshotUri = Uri.fromFile(file); 
            _instance.runOnUiThread(new Runnable() {
         	 public void run() {

		 	
			
			 Intent shareIntent = new Intent(Intent.ACTION_SEND);
			 shareIntent.setClassName("com.twitter.android","com.twitter.android.PostActivity" );
		     shareIntent.setType("*/*");
		     shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		     try
		     {
		     _instance.startActivity(shareIntent);
		     }
		     catch (Throwable ze)
		     {
		    	 Toast.makeText(_instance, ze.getMessage(), Toast.LENGTH_LONG).show();
		    	 shareIntent.setClassName("com.twitter.android","com.twitter.applib.PostActivity" );
		    	 try
		    	 {
		    		 _instance.startActivity(shareIntent);
		    		 
		    	 }
		    	 catch (Throwable ee)
		    	 {
		    	Toast.makeText(_instance, "Can't open the Twitter App, try the Share button" , Toast.LENGTH_LONG).show();
		    	Toast.makeText(_instance, ze.getMessage() , Toast.LENGTH_LONG).show();
		    	 }
		     }      	 
         	 }
         });
	}	
	 
	 /**
	  * Asks the package manager which activities accept this send intent and targets the first
	  * whose package starts with `com.twitter.android`, so list order decides between several
	  * matches.
	  */
	 static void ShareTwitter() {

			 
			 
	    File file = new File(_greenScreenImageFolder, "AutoSave.png");
		final MimeTypeMap map = MimeTypeMap.getSingleton();
		String ext = file.getName()
		                    .substring(file.getName().lastIndexOf(".") + 1);
		map.getMimeTypeFromExtension(ext);
		final Uri screenshotUri = Uri.fromFile(file); 
            _instance.runOnUiThread(new Runnable() {
         	 public void run() {
			 
			 Intent shareIntent = new Intent(Intent.ACTION_SEND);      
		     shareIntent.setType("*/*"); 
		     shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		     PackageManager pm = _instance.getPackageManager();
		     List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		     boolean resolved=false;
		     for(ResolveInfo resolveInfo: resolvedInfoList){
		         if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){ 
		        	 shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name );
		             resolved =true;
		             break;
		         }
		     }
		     if (resolved) {
		        _instance.startActivity(shareIntent);
		     } else{ 
		         Toast.makeText(_instance, "Can't open the Twitter App, try the Share button" , Toast.LENGTH_LONG).show();
		     } 
         	 }
         });
	}	
	 
	static void ShareFacebook()
	{
	     File file = new File(_greenScreenImageFolder, "AutoSave.png");
			final MimeTypeMap map = MimeTypeMap.getSingleton();
			String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
			map.getMimeTypeFromExtension(ext);
			final Uri screenshotUri = Uri.fromFile(file); 
			
            _instance.runOnUiThread(new Runnable() {
         	 public void run() {

			 Intent intent = new Intent(Intent.ACTION_SEND);
             intent.setType("image/*");
             intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
             PackageManager pm = _instance.getPackageManager();
             List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
             boolean resolved=false;
             for(ResolveInfo resolveInfo: resolvedInfoList){
                 if(resolveInfo.activityInfo.packageName.startsWith("com.facebook")){
                     intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name );
                     resolved =true;
                     break;
                 }
             }
             if (resolved) {
                _instance.startActivity(intent);
             } else{ 
                 Toast.makeText(_instance, "Can't open the Facebook App, try the Share button" , Toast.LENGTH_LONG).show();
             }  
         	 }
         });
	}	
	
	/**
	 * Shares a timestamped copy in the media folder rather than `AutoSave.png` itself. If the copy
	 * fails, it shows a toast and returns before any intent is built.
	 */
	static void ShareDropbox()

	{

		File file = new File(_greenScreenImageFolder, "AutoSave.png");

		
		// In `SimpleDateFormat`, a single `y` formats the full year, so names look like `GS Pro
		// <year>-MM-dd_HHmmss.png`.
		final String timeStamp=new SimpleDateFormat("y-MM-dd_HHmmss").format(new Date());

		// Names change once per second; two calls within the same second write to the same file,
		// and `Copy` overwrites it.
		String fileName="GS Pro "+timeStamp+".png";

		File fileDst = new File(_mediaFolder, fileName);
		
		try {
			Copy(file, fileDst);
		} catch (Exception ex) {
			_instance.runOnUiThread(new Runnable() {
				public void run() {
			Toast.makeText(_instance, "Failed to save to Dropbox", Toast.LENGTH_LONG).show();
				}
			});
			return ;
		}
		
		final MimeTypeMap map = MimeTypeMap.getSingleton();
		String ext = fileDst.getName().substring(file.getName().lastIndexOf(".") + 1);
		map.getMimeTypeFromExtension(ext);
		final Uri screenshotUri = Uri.fromFile(fileDst);
		
		
		
		_instance.runOnUiThread(new Runnable() {
			public void run() {

			
			
			
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
			PackageManager pm = _instance.getPackageManager();
			List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			boolean resolved=false;
			for(ResolveInfo resolveInfo: resolvedInfoList){
			if(resolveInfo.activityInfo.packageName.startsWith("com.dropbox")){
			intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name );
			resolved =true;
			break;
			}
			}
			if (resolved) {
			_instance.startActivity(intent);
			} else{
			Toast.makeText(_instance, "Can't open the Dropbox App, try the Share button" , Toast.LENGTH_LONG).show();
			}
			
			}
			});

	}
	

	/**
	 * Unlike the app-specific share methods, this neither queries nor sets a target class and
	 * leaves the choice of receiving app to the system.
	 */
	static void Share()
	{ 

	     File file = new File(_greenScreenImageFolder, "AutoSave.png");
			final MimeTypeMap map = MimeTypeMap.getSingleton();
			String ext = file.getName()
			                    .substring(file.getName().lastIndexOf(".") + 1);
			map.getMimeTypeFromExtension(ext);
			final Uri screenshotUri = Uri.fromFile(file); 
            _instance.runOnUiThread(new Runnable() {
         	 public void run() {

			 
			 
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("*/*");
			 
			shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

				// Launch sharing dialog for image
			_instance.startActivity(shareIntent);
         	 }
         });
	}
	
	/**
	 * Copies in 1024-byte chunks until `read` returns -1 at end of file, overwriting `dst`. The
	 * nested `finally` blocks close the output first, and still close the input when opening the
	 * output throws.
	 */
	static void Copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    try {
	    OutputStream out = new FileOutputStream(dst);
	    try {

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    } finally {
	    out.close();
	    }
	    } finally {
	    in.close();
	    }
	}
	
	/**
	 * Copies `AutoSave.png` into the media folder and inserts a MediaStore row pointing at the
	 * copy so it appears in the gallery. An `IOException` from the copy skips the insert and
	 * toasts the message.
	 */
	static void SaveToGallery()
	{
		_instance.runOnUiThread(new Runnable() {
			 public void run() {
		 Toast.makeText(_instance, "Saving...", Toast.LENGTH_SHORT).show();
		
			 }
		 });
		
	     File file = new File(_greenScreenImageFolder, "AutoSave.png");
		
		// Ten digits for month, day, hour, minute and second, with no year, so the same moment in
		// a later year gives the same name.
		final String timeStamp=new SimpleDateFormat("MMddHHmmss").format(new Date());
		
		String fileName="GS Pro "+timeStamp+".png";
		
		File fileDst = new File(_mediaFolder, fileName);
		
		
		try {
			 Copy(file, fileDst);
		     
			 final ContentValues v = new ContentValues(); 
			   v.put(Images.Media.TITLE, "Green Screen Pro");
			   v.put(Images.Media.DISPLAY_NAME, "Green Screen Pro");
			    v.put(Images.Media.DESCRIPTION, "Created with 'Green Screen Professional'");
			   v.put(Images.Media.MIME_TYPE, "image/png");
	
			   // `BUCKET_ID` is the hash of the lowercased parent path, and the bucket name is the
			   // lowercased folder name `greenscreenpro`, which groups these copies in the
			   // gallery.
			   final File parent = fileDst.getParentFile();
			   String path = parent.toString().toLowerCase();
			   String name = parent.getName().toLowerCase();
			   v.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
			   v.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
			   // The source length equals the copy's length once `Copy` has finished.
			   v.put("_size", file.length());
			   v.put("_data", fileDst.getAbsolutePath());
			   _instance.runOnUiThread(new Runnable() {
					 public void run() {
			   try
			   {		   
			   ContentResolver c = _instance.getContentResolver();
			   c.insert(Images.Media.EXTERNAL_CONTENT_URI, v);
			   }
			   finally
			   {
				   // Because this is in `finally`, the toast shows even if the insert throws.
				   Toast.makeText(_instance, "Saved to Gallery", Toast.LENGTH_LONG).show(); 
			   }
					 }
			   });	   
		} catch (final IOException ex) {
			_instance.runOnUiThread(new Runnable() {
				public void run() {
			Toast.makeText(_instance, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}

	}
    
    /**
     * Receives the path of the re-encoded temp JPEG and the rotation in degrees from
     * `getOrientation`, or 0.
     */
    private native void LoadGalleryImage(String filepath, float rot);


    /**
     * Runs on a worker thread from `onActivityResult`. It takes the current index and then
     * increments it, so each call writes a new numbered file: first `GStmpimagesupport1.jpg`, then
     * 2, and so on. It decodes with `ImageLoader` fitted to 1620x1080 and re-encodes as JPEG
     * quality 95. On an `IOException` it posts a toast but still returns the path, even if that
     * file was not written.
     */
    String SaveToTemp(Uri selectedImage)
	 {
    	 String imagename=_greenScreenImageFolder + File.separator + "GStmpimagesupport" +_tmpIndex+".jpg";
        _tmpIndex++;
		try
		{
			 ImageSize targetSize = new ImageSize(reqWidth, reqHeight); // result Bitmap will be fit to this size
			 // `loadImageSync` blocks, which works only because the caller is off the UI thread.
			 Bitmap  bitmap = ImageLoader.getInstance().loadImageSync(selectedImage.toString(),targetSize);
			 if (bitmap == null) {
				 throw new IOException("Image could not be decoded");
			 }
            FileOutputStream out  = new FileOutputStream(imagename, false);
     	    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
     	    
     	   out.flush();
     	   out.close();
				
			
		} catch (IOException e) {
			runOnUiThread(new Runnable() {
				public void run() {
	        Toast.makeText(_instance, "File is not supported", Toast.LENGTH_LONG).show();
				}
			});
		}
		
		return imagename;		
	 }
	
    
    // Reads the image's orientation in degrees; 0 if the provider returns no cursor or no single row
    public int getOrientation(Uri photoUri) {
        // Only one cursor is kept: the previous one is closed here, and the new one stays open
        // until the next call or `onDestroy`.
        if (_imageCursor != null) {
            _imageCursor.close();
        }
        _imageCursor = getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (_imageCursor == null || _imageCursor.getCount() != 1) {
            return 0;
        }

        // The single row has one column, `ORIENTATION`, so index 0 is the rotation in degrees.
        _imageCursor.moveToFirst();
        return _imageCursor.getInt(0);
    }

    
    
	 /**
     * Saves the bitmap found in the intent's "data" extra to a temporary
     * JPEG file in the cache directory.
     * @param activity
     * @param data
     * @param uri
     * @return location of the temporary image, or the given uri if it could not be written
     */
    protected static Uri createUriFromPhotoIntentForHtcDesireHD(Activity activity,
            Intent data,
            Uri uri) {
        // `ImageFromCamera` gives no output location, so this is the bitmap the camera returned in
        // the `data` extra.
        Bitmap bm = (Bitmap) data.getExtras().get("data");
        /* temporary image file */
        File tempFile;
        FileOutputStream fos = null;
        try {
            File tempDir = activity.getCacheDir();
            // `createTempFile` adds a unique part between `Photo-` and `.jpg`, so repeated
            // captures don't overwrite each other in the cache directory.
            tempFile = File.createTempFile("Photo-", ".jpg", tempDir);
            fos = new FileOutputStream(tempFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            /* file location as Uri */
            uri = Uri.fromFile(tempFile);
        } catch (IOException ioe) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                }
            }
        }
        return uri;
    }

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent imageReturnedIntent) 
	{
	    // Billing gets the first look at every result; the image cases run only when it does not
	    // consume the result.
	    if (!_billing.handleActivityResult(requestCode, resultCode, imageReturnedIntent)) {
	        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	    switch (requestCode) 
	    { 
	    case REQ_CODE_PICK_IMAGE:
	    	if(resultCode == RESULT_OK){  
	    		 	final Uri selectedImage = imageReturnedIntent.getData();
	    		      
	    		    // The int from `getOrientation` widens directly, for example 90 becomes 90.0f;
	    		    // it is 0 when the provider gives no single row.
	    		    final  float rotation=	getOrientation(selectedImage);
	    		    
	    		      
	    		     	// The dialog is assigned before the thread starts, so
	    		     	// `CompletedLoadingImage` finds it once loading is done.
	    		     	_dialog = ProgressDialog.show(_instance, "", "Loading. Please wait...", true); //spinning style bar
			    		      
			    		      new Thread() {
			    		            public void run() {
			    		            	// Both the file write and the native load run on this
			    		            	// worker thread, keeping decoding off the UI thread.
			    		            	LoadGalleryImage(HelloCpp.this.SaveToTemp(selectedImage),rotation);
			    		            }
			    		            
			    		      }.start();
			      
	    		     	   
	    	}
	        break;
	    case REQ_CODE_CAMERA:
	        if(resultCode == RESULT_OK){  
	        	// Set when the Uri comes from the bitmap extra; that image skips the orientation
	        	// query and keeps a rotation of 0.
	        	boolean fromBitmapExtra = false;
	            Uri photoUri = imageReturnedIntent.getData();    
	            // Falls back to the bitmap extra only when the camera returned no data Uri.
	            if (photoUri == null) {
	                if (imageReturnedIntent.getExtras() != null) {
	                    if (imageReturnedIntent.getExtras().get("data") instanceof Bitmap) {
	                        photoUri = createUriFromPhotoIntentForHtcDesireHD(_instance,imageReturnedIntent,photoUri);
	                        fromBitmapExtra = true;
	                    }
	                }
	        }
	    		 // When neither a Uri nor a bitmap is present, nothing happens and no dialog is
	    		 // shown.
	    		 if (photoUri!=null)
	    		    {
	    		    	
	    		    	
	    		    	final Uri selectedImage=photoUri;
	    		    	float rotation = 0.0f;
	    		    	if (!fromBitmapExtra)
	    		    	{
	    		    		rotation=getOrientation(selectedImage);
	    		    	}
	    		    	final float finalRotation=rotation;
	           		     	_dialog = ProgressDialog.show(_instance, "", "Loading. Please wait...", true); //spinning style bar
   		      
   		      new Thread() {
   		            public void run() {
   		            	LoadGalleryImage(HelloCpp.this.SaveToTemp(selectedImage),finalRotation);
   		            }
   		            
   		      }.start();
  		      	  
	    	
	    		 }
	    		 		
	    		 } 
	        
	        break;

	    }
	    }
	}
	
	
}
