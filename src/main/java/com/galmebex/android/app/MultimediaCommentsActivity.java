package com.galmebex.android.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.api.GetComments;
import com.galmebex.android.api.InsertComment;
import com.galmebex.android.api.Method;

import es.projectfarm.android.graphics.BitmapDownloadManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * This activity implements the comments list for multimedia items.
 */
public class MultimediaCommentsActivity extends GalmebexActivity implements CommentsFragment.CommentsFragmentDelegate {

   /**
    * The parameter for the photo identifier.
    */
   public static final String EXTRA_STRING_PHOTO_ID = "photoId";

   /**
    * The parameter for the video identifier.
    */
   public static final String EXTRA_STRING_VIDEO_ID = "videoId";

   /**
    * The parameter for the image title.
    */
   public static final String EXTRA_STRING_TITLE = "title";

   /**
    * The parameter for the thumbnail URL.
    */
   public static final String EXTRA_STRING_THUMBNAIL_URL = "thumbnail";


   /**
    * The comments has been updated.
    */
   public static final int RESULT_COMMENTS_INSERTED = 1;

   /**
    * The mode to display photos.
    */
   private static final int PHOTO = 1;

   /**
    * The mode to display videos.
    */
   private static final int VIDEO = 2;

   /**
    * The request code to get subcomments.
    */
   private static final int REQUEST_SUBCOMMENTS = 1;


   /**
    * The image height (in dips).
    */
   private static final int IMAGE_HEIGHT_DPI = 54;


   /**
    * The current mode.
    */
   private int mode = 0;

   /**
    * The item identifier.
    */
   private String itemId = null;

   /**
    * The image title.
    */
   private String title = null;

   /**
    * The thumbnail URL.
    */
   private String thumbnail = null;


   /**
    * The title text view.
    */
   private TextView titleTextView;


/* inherited from CommentsFragmentDelegate */

   /**
    * Returns a new get comments method.
    * @param   listener       the response listener.
    * @param   token          the session token.
    * @param   siteId         the site identifier.
    * @param   itemId         the item identifier.
    * @param   page           the page number.
    * @return the get comments method, or null if the mode is unknown.
    */
   @Override
   public GetComments createGetCommentsMethod(Method.OnMethodResponseListener listener, String token, String siteId, String itemId, int page) {
      // Mode is PHOTO or VIDEO after a normal start. It stays 0 only when a restored state lacks
      // "mode", and then null is returned.
      GetComments method = null;
      switch (mode) {
         case PHOTO:
            method = new com.galmebex.android.api.photos.GetComments(listener, token, siteId, itemId, page);
            break;
         case VIDEO:
            method = new com.galmebex.android.api.videos.GetComments(listener, token, siteId, itemId, page);
            break;
      }
      return method;
   }

   /**
    * Returns a new insert comment method.
    * @param   listener       the response listener.
    * @param   token          the session token.
    * @param   itemIdent      the item identifier.
    * @param   body           the comment body.
    * @return the insert comment method, or null if the mode is unknown.
    */
   @Override
   public InsertComment createInsertCommentMethod(Method.OnMethodResponseListener listener, String token, String itemIdent, String body) {
      // Follows the same mode rule as the get comments factory: the item type picks the photos or
      // videos API, and mode 0 gives null.
      InsertComment method = null;
      switch (mode) {
         case PHOTO:
            method = new com.galmebex.android.api.photos.InsertComment(listener, token, itemIdent, body);
            break;
         case VIDEO:
            method = new com.galmebex.android.api.videos.InsertComment(listener, token, itemIdent, body);
            break;
      }
      return method;
   }

   /**
    * Notifies a click in a comment.
    * @param comment: the comment.
    */
   @Override
   public void onCommentClick(JSONObject comment) {
      if ((itemId != null) && (comment != null)) {
         // select the subcomments mode for the current item type
         switch (mode) {
            case PHOTO:
               // The subcomments screen takes its input through static fields, so all three must
               // be set before startActivityForResult. The mode value differs per item type.
               SubCommentsActivity.modeParameter = SubCommentsActivity.MODE_PHOTOS;
               break;
            case VIDEO:
               SubCommentsActivity.modeParameter = SubCommentsActivity.MODE_VIDEOS;
               break;
            // With an unknown mode nothing is started, rather than opening subcomments without a
            // mode.
            default:
               return;
         }
         SubCommentsActivity.itemIdParameter = itemId;
         SubCommentsActivity.commentParameter = comment;
         Intent intent = new Intent(this, SubCommentsActivity.class);
         startActivityForResult(intent, REQUEST_SUBCOMMENTS);
      }
   }

   /**
    * Notifies that the comment has been inserted.
    */
   @Override
   public void onInsertComment() {
      // This only records the result; the caller receives it when this activity finishes.
      setResult(RESULT_COMMENTS_INSERTED);
   }

/* inherited from GalmebexActivity */

   /**
    * Called when the calling activity returns a result.
    * @param requestCode: the original request code.
    * @param resultCode: the result code.
    * @param intent: the returning intent.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      switch (requestCode) {
         case REQUEST_SUBCOMMENTS:
            // RESULT_SUBCOMMENTS_INSERTED means the subcomments changed. The list is reloaded and
            // the inserted result is passed on to this activity's own caller.
            if (resultCode == SubCommentsActivity.RESULT_SUBCOMMENTS_INSERTED) {
               FragmentManager fragmentManager = getSupportFragmentManager();
               CommentsFragment comments = (CommentsFragment)fragmentManager.findFragmentById(R.id.commentsFragment);
               if (comments != null) {
                  comments.update();
               }
               setResult(RESULT_COMMENTS_INSERTED);
            }
            break;
         default:
            super.onActivityResult(requestCode, resultCode, intent);
            break;
      }
   }

   /**
    * Called when the activity is starting.
    * @param savedInstanceState: the Bundle containing the activity's previous state.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {

      // initialize the superclass
      super.onCreate(savedInstanceState);
      // A fresh start reads the intent extras. A recreation reads the values written by
      // onSaveInstanceState instead.
      if (savedInstanceState == null) {
         // load the parameters from the intent
         Bundle bundle = getIntent().getExtras();
         if (bundle == null) {
            finish();
            return;
         }
         // The photo extra is checked first, so if both identifiers are present the item is
         // treated as a photo. Without either one the activity finishes.
         itemId = bundle.getString(EXTRA_STRING_PHOTO_ID);
         if (itemId != null) {
            mode = PHOTO;
         } else {
            itemId = bundle.getString(EXTRA_STRING_VIDEO_ID);
            if (itemId != null) {
               mode = VIDEO;
            } else {
               finish();
               return;
            }
         }
         title = bundle.getString(EXTRA_STRING_TITLE);
         thumbnail = bundle.getString(EXTRA_STRING_THUMBNAIL_URL);
      } else {
         itemId = savedInstanceState.getString("itemId");
         // This falls back to 0 when the key is missing, which makes both factory methods return
         // null.
         mode = savedInstanceState.getInt("mode", 0);
         title = savedInstanceState.getString("title");
         thumbnail = savedInstanceState.getString("thumbnail");
      }
      // set the view content
      setContentView(R.layout.multimedia_comments);
      // load the views
      titleTextView = (TextView)findViewById(R.id.title);
      // get the comments fragment
      FragmentManager fragmentManager = getSupportFragmentManager();
      // The layout must declare commentsFragment, because the result is dereferenced without a
      // null check.
      final CommentsFragment comments = (CommentsFragment)fragmentManager.findFragmentById(R.id.commentsFragment);
      // tell the fragment to retain its state
      comments.setRetainInstance(true);
      // load the image comments
      comments.update(itemId);
      // update the UI
      updateUI();
   }

   /**
    * Called when the activity is starting.
    */
   @Override
   protected void onStart() {
      super.onStart();
      // track the activity
      trackActivityAsGoogleAnalyticsPageView();
   }

   /**
    * Called to save the activity instance state.
    * @param outState: the state to be written.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // The keys written here must match those read back in onCreate.
      super.onSaveInstanceState(outState);
      outState.putString("itemId", itemId);
      outState.putInt("mode", mode);
      outState.putString("title", title);
      outState.putString("thumbnail", thumbnail);
   }

   /**
    * Updates the user interface.
    */
   private void updateUI() {
      // set the title
      titleTextView.setText(title);
      // download the bitmap
      if (thumbnail != null) {
         // A malformed thumbnail URL is ignored, and the title is then shown without an image.
         try {
            URL url = new URL(thumbnail);
            BitmapDownloadManager.getInstance().requestBitmap(url, true, new ImageBitmapConsumer());
         } catch (MalformedURLException exception) {
         }
      }
   }

   /**
    * Receives the downloaded thumbnail and places it to the left of the title text.
    */
   private class ImageBitmapConsumer implements BitmapDownloadManager.BitmapConsumer {

      /**
       * The bitmap download is completed.
       * @param url: the URL requested.
       * @param bitmap: the bitmap downloaded.
       */
      @Override
      public void onBitmapAvailable(URL url, Bitmap bitmap) {
         // check if the activity is still visible
         if (isFinishing()) {
            // The download can complete after the activity has begun finishing, and its views are
            // then left untouched.
            return;
         }
         // check if the image was downloaded
         if (bitmap != null) {
            // get the display metrics
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // calculate the view pixel size
            int height = (int)(IMAGE_HEIGHT_DPI * displayMetrics.density);
            // Scales the bitmap to a fixed height while keeping its aspect ratio. Multiplying
            // before dividing avoids truncating the ratio. At density 2.0 the height is 108 px, so
            // a 200x100 bitmap gets width 216.
            int width = height * bitmap.getWidth() / bitmap.getHeight();
            // create the bitmap drawable
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // setCompoundDrawables draws the drawable with its current bounds, so the bounds must
            // be set before that call.
            drawable.setBounds(0, 0, width, height);
            // set the drawable in the text view
            titleTextView.setCompoundDrawables(drawable, null, null, null);
         }
      }
   }

}
