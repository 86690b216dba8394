/*
 * Drives HelloCpp's static picture jobs (gallery pick, camera capture, save and share) and checks
 * what each leaves behind: the intents started, the decoded picture in the temp folder, toasts,
 * dialogs and media rows. Loading runs off the main thread behind a progress dialog, so
 * waitForEngine() polls that dialog and idles the main looper until the job's callback closes it.
 * MediaProvider serves the media authority from one static file, so a test assigns picture before
 * a job reads a content uri; file uris do not go through it.
 */
package com.fenmeren.greenscreenlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The jobs that the engine starts, with Robolectric playing the other apps and the media provider
public class EngineJobsTest extends AppTest
{
    // The media provider of a device that lets this app write _data: one picture, with its orientation
    public static class MediaProvider extends ContentProvider
    {
        /**
         * Static because Robolectric builds the provider itself; each test assigns the file that
         * the next job will read.
         */
        static File picture;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Answers every query, whatever its uri or selection, with one row holding 90;
            // MatrixCursor.addRow throws unless the projection has exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { 90 });
            return cursor;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Every uri opens the same file read-only whatever the mode, so switching pictures
            // means reassigning picture.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining operations change nothing and answer null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Its authority is media, the one registered below, so resolving it reaches MediaProvider.
     */
    private static final Uri PICTURE = Uri.parse("content://media/external/images/media/7");

    /**
     * HelloCppTest.start shows that both folders exist after launch, so these tests write into
     * temp only after launch().
     */
    private final File temp = new File(Environment.getExternalStorageDirectory(), "GreenScreenProTmp");
    private final File media = new File(Environment.getExternalStorageDirectory(), "GreenScreenPro");

    @Before
    public void playTheMediaProvider()
    {
        // Registers under the authority of PICTURE and of MediaStore's image uris, so both reach
        // this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Test
    public void pickAPhotoFromTheGallery() throws Exception
    {
        HelloCpp activity = launch().get();
        // At 3240 by 2160, this picture is expected back halved on each side: 1620 by 1080.
        MediaProvider.picture = picture(new File(temp, "big.png"), 3240, 2160);

        HelloCpp.SelectImageFromGallery();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A cancelled pick with no data must start no job, so no progress dialog may appear.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());

        // The first picture loaded after launch is expected in GStmpimagesupport1.jpg.
        pick(activity, PICTURE);
        loaded(1620, 1080, "GStmpimagesupport1.jpg");
    }

    @Test
    public void pickedPicturesThatFailEndTheWait() throws Exception
    {
        HelloCpp activity = launch().get();
        // A file uri does not go through the provider; at 320 by 240 the picture is expected
        // unscaled.
        Uri file = Uri.fromFile(picture(new File(temp, "file.png"), 320, 240));
        pick(activity, file);
        loaded(320, 240, "GStmpimagesupport1.jpg");

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device does
        // An empty text file: with invalid data refused, decoding it gives no bitmap, and the job
        // must still close its dialog and show a toast.
        MediaProvider.picture = new File(temp, "notes.txt");
        new FileOutputStream(MediaProvider.picture).close();
        pick(activity, PICTURE);
        waitForEngine();
        assertEquals("File is not supported", ShadowToast.getTextOfLatestToast());

        // Blocks the third output name with a directory, so this pick, expected to aim at number 3
        // after the failed second pick, cannot write and must toast too: two toasts in all.
        new File(temp, "GStmpimagesupport3.jpg").mkdir();
        pick(activity, file);
        waitForEngine();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void takeAPhoto() throws Exception
    {
        HelloCpp activity = launch().get();
        HelloCpp.ImageFromCamera();
        // Taking the request consumes it, so the same intent is answered twice below.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // A bitmap in the data extra, with no uri, is loaded at its own 160 by 120 and also
        // written to the cache as one file starting with Photo-.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        loaded(160, 120, "GStmpimagesupport1.jpg");
        assertEquals(1, activity.getCacheDir().list((dir, name) -> name.startsWith("Photo-")).length);

        // The second answer carries a content uri instead; it is read through MediaProvider, 800
        // by 600 stays whole, and as the second load it goes to number 2.
        MediaProvider.picture = picture(new File(temp, "photo.png"), 800, 600);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(PICTURE));
        loaded(800, 600, "GStmpimagesupport2.jpg");
    }

    @Test
    public void saveToTheGallery() throws Exception
    {
        launch();
        // Runs before any AutoSave.png exists, on its own thread and joined, so anything it posts
        // to the main thread runs at idle(); a toast naming the file is expected then, and no
        // media row.
        Thread engine = new Thread(HelloCpp::SaveToGallery);
        engine.start();
        engine.join();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("AutoSave.png"));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        // With the file present and called on the main thread, SaveToGallery is expected to toast
        // twice, copy the file into the media folder as GS Pro plus ten digits, and insert one
        // image row whose _data is the copy's path.
        File saved = picture(new File(temp, "AutoSave.png"), 64, 48);
        HelloCpp.SaveToGallery();
        assertTrue(ShadowToast.showedToast("Saving..."));
        assertEquals("Saved to Gallery", ShadowToast.getTextOfLatestToast());
        File[] copies = media.listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("GS Pro \\d{10}\\.png"));
        // Equal length is the check that the copy holds the saved picture.
        assertEquals(saved.length(), copies[0].length());
        List<InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        assertEquals(copies[0].getAbsolutePath(), rows.get(0).getContentValues().getAsString("_data"));
    }

    @Test
    public void share() throws Exception
    {
        launch();
        File saved = picture(new File(temp, "AutoSave.png"), 64, 48);
        HelloCpp.Share();
        // No app is installed here; by default Robolectric records a started activity whether or
        // not any activity takes it.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareToAnApp() throws Exception
    {
        launch();
        File saved = picture(new File(temp, "AutoSave.png"), 64, 48);
        // From here on, starting an intent that no installed activity takes throws
        // ActivityNotFoundException, so each share needs its matching app installed below.
        shadowOf(app).checkActivities(true);
        // The first app accepts any type, the other two only images.
        install("*/*", "com.twitter.android", "com.twitter.android.PostActivity");
        install("image/*", "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        install("image/*", "com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");

        HelloCpp.ShareTwitter();
        assertSent("com.twitter.android.PostActivity", Uri.fromFile(saved));
        // ShareTwitter2 takes the temp folder path and is expected to send the same AutoSave.png.
        HelloCpp.ShareTwitter2(temp.getAbsolutePath());
        assertSent("com.twitter.android.PostActivity", Uri.fromFile(saved));
        HelloCpp.ShareFacebook();
        assertSent("com.facebook.composer.shareintent.ImplicitShareIntentHandler", Uri.fromFile(saved));
        // ShareDropbox is expected to copy the picture into the media folder, named GS Pro with
        // digit groups split by dashes and an underscore, and to send the copy instead of
        // AutoSave.png.
        HelloCpp.ShareDropbox();
        File[] copies = media.listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("GS Pro \\d+-\\d\\d-\\d\\d_\\d{6}\\.png"));
        assertSent("com.dropbox.android.activity.DropboxSendTo", Uri.fromFile(copies[0]));
        // None of the shares may show a toast when its app is present.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shareToAMissingApp() throws Exception
    {
        launch();
        picture(new File(temp, "AutoSave.png"), 64, 48);
        // With nothing installed and activity checks on, each share's start fails; each share is
        // expected to show a toast and start nothing instead.
        shadowOf(app).checkActivities(true);
        HelloCpp.ShareTwitter();
        assertEquals("Can't open the Twitter App, try the Share button", ShadowToast.getTextOfLatestToast());
        HelloCpp.ShareFacebook();
        assertEquals("Can't open the Facebook App, try the Share button", ShadowToast.getTextOfLatestToast());
        HelloCpp.ShareDropbox();
        assertEquals("Can't open the Dropbox App, try the Share button", ShadowToast.getTextOfLatestToast());
        HelloCpp.ShareTwitter2(temp.getAbsolutePath());
        assertTrue(ShadowToast.showedToast("Can't open the Twitter App, try the Share button"));
        // The queue of started activities must stay empty after all four failed shares.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Picks the picture in the gallery that SelectImageFromGallery opens
    private static void pick(HelloCpp activity, Uri picture)
    {
        // Each pick reopens the gallery, because answering a request consumes it.
        HelloCpp.SelectImageFromGallery();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picture));
    }

    // Waits for the loading thread and the engine's callback, then checks the picture handed to the engine
    private void loaded(int width, int height, String name) throws Exception
    {
        waitForEngine();
        // inJustDecodeBounds fills only outWidth and outHeight and builds no bitmap.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(temp, name).getAbsolutePath(), bounds);
        assertEquals(width, bounds.outWidth);
        assertEquals(height, bounds.outHeight);
    }

    private static void waitForEngine() throws Exception
    {
        // The job's progress dialog must already be showing when this is called.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Up to 500 rounds of 10 ms, about five seconds; each round runs the main looper so that
        // the callback dismissing the dialog can run.
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(dialog.isShowing());
    }

    // Writes a picture; AutoSave.png in the temp folder is the engine's
    private static File picture(File file, int width, int height) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; the tests check only the pixel
            // size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // Installs an app whose activity takes ACTION_SEND of the type
    private void install(String type, String packageName, String activity) throws Exception
    {
        ComponentName component = new ComponentName(packageName, activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
        // Implicit activity starts match only filters with CATEGORY_DEFAULT, so without it the
        // share would find no app.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity must be known before its filter is added; the shadow package manager throws
        // NameNotFoundException otherwise.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void assertSent(String activity, Uri stream)
    {
        // Takes the oldest started activity not yet read, so the checks must follow the order of
        // the shares.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Reads the class from an explicit component; a share that set only an action or a package
        // would give a null component and a NullPointerException here.
        assertEquals(activity, send.getComponent().getClassName());
        assertEquals(stream, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
