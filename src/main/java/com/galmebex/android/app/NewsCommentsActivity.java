package com.galmebex.android.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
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
 * This activity implements the comments list for a news.
 */
public class NewsCommentsActivity extends GalmebexActivity implements CommentsFragment.CommentsFragmentDelegate, CommentsFragment.OnUpdateListener {

   /**
    * The parameter for the news detail object.
    */
   public static JSONObject newsParameter = null;


   /**
    * The comments has been updated.
    */
   public static final int RESULT_COMMENTS_INSERTED = 1;

   /**
    * The request code to get subcomments.
    */
   private static final int REQUEST_SUBCOMMENTS = 1;


   /**
    * The news identifier.
    */
   private String newsId = null;

   /**
    * The news title.
    */
   private String title = null;

   /**
    * The publisher user name.
    */
   private String author = null;

   /**
    * The votes count.
    */
   private int votesCount = 0;

   /**
    * The comments count.
    */
   private int commentsCount = 0;

   /**
    * The publication date.
    */
   private String date = null;

   /**
    * The thumbnail URL.
    */
   private String thumbnail = null;


   /**
    * The image view.
    */
   private ImageView imageView;

   /**
    * The news title.
    */
   private TextView titleTextView;

   /**
    * The author label.
    */
   private TextView byTextView;

   /**
    * The news author.
    */
   private TextView authorTextView;

   /**
    * The votes count view.
    */
   private TextView votesTextView;

   /**
    * The comments count view.
    */
   private TextView commentsTextView;

   /**
    * The publication date view.
    */
   private TextView dateTextView;


/* inherited from CommentsFragmentDelegate */

   /**
    * Returns a new get comments method.
    * @param   listener       the response listener.
    * @param   token          the session token.
    * @param   siteId         the site identifier.
    * @param   itemId         the item identifier.
    * @param   page           the page number.
    * @return the get comments method.
    */
   @Override
   public GetComments createGetCommentsMethod(Method.OnMethodResponseListener listener, String token, String siteId, String itemId, int page) {
      // This screen handles only news, so the news API is always used and there is no mode to
      // choose from.
      return new com.galmebex.android.api.news.GetComments(listener, token, siteId, itemId, page);
   }

   /**
    * Returns a new insert comment method.
    * @param   listener       the response listener.
    * @param   token          the session token.
    * @param   itemIdent      the item identifier.
    * @param   body           the comment body.
    * @return the insert comment method.
    */
   @Override
   public InsertComment createInsertCommentMethod(Method.OnMethodResponseListener listener, String token, String itemIdent, String body) {
      // The news insert API is always used, whatever item identifier is passed.
      return new com.galmebex.android.api.news.InsertComment(listener, token, itemIdent, body);
   }

   /**
    * Notifies a click in a comment.
    * @param comment: the comment.
    */
   @Override
   public void onCommentClick(JSONObject comment) {
      if ((newsId != null) && (comment != null)) {
         // launch the subcomments activity
         SubCommentsActivity.modeParameter = SubCommentsActivity.MODE_NEWS;
         // The subcomments screen reads these static fields, so they must be set before
         // startActivityForResult. News always uses MODE_NEWS.
         SubCommentsActivity.itemIdParameter = newsId;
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

/* inherited from OnUpdateListener */

   /**
    * Called from a fragment to notify that the fragment has been updated.
    * @param fragment: the fragment that raise the event.
    */
   @Override
   public void onUpdate(CommentsFragment fragment) {
      // Keeps the header count in step with the number of records the fragment reports. Updates
      // arriving after finishing are dropped.
      if (isFinishing() || (fragment == null)) {
         return;
      }
      // The count is stored in the field as well, so onSaveInstanceState keeps the latest value.
      commentsCount = fragment.getRecords();
      commentsTextView.setText(Integer.toString(commentsCount));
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
         // Inserted subcomments reload the list, and the inserted result is passed on to this
         // activity's own caller.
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
      // On a fresh start the caller must set newsParameter before launching. Without it, or
      // without a usable news id, the activity finishes.
      if (savedInstanceState == null) {
         // check if there is a news parameter defined
         if (newsParameter == null) {
            finish();
            return;
         }
         // extract the necessary data from the JSON object
         boolean result = processNewsDetail(newsParameter);
         // This is cleared as soon as it is read, even when parsing fails, so a later launch
         // cannot pick up a stale news object.
         newsParameter = null;
         if (!result) {
            finish();
            return;
         }
      } else {
         // Restores the values saved in onSaveInstanceState; newsParameter is not consulted on
         // this path.
         newsId = savedInstanceState.getString("newsId");
         title = savedInstanceState.getString("title");
         author = savedInstanceState.getString("author");
         votesCount = savedInstanceState.getInt("votesCount", 0);
         commentsCount = savedInstanceState.getInt("commentsCount", 0);
         date = savedInstanceState.getString("date");
         thumbnail = savedInstanceState.getString("thumbnail");
      }
      // set the view content
      setContentView(R.layout.news_comments);
      // load the views
      imageView = (ImageView)findViewById(R.id.image);
      titleTextView = (TextView)findViewById(R.id.title);
      byTextView = (TextView)findViewById(R.id.by);
      authorTextView = (TextView)findViewById(R.id.author);
      votesTextView = (TextView)findViewById(R.id.votes);
      commentsTextView = (TextView)findViewById(R.id.comments);
      dateTextView = (TextView)findViewById(R.id.date);
      // get the comments fragment
      FragmentManager fragmentManager = getSupportFragmentManager();
      // The layout must declare commentsFragment, because the result is dereferenced without a
      // null check.
      final CommentsFragment comments = (CommentsFragment)fragmentManager.findFragmentById(R.id.commentsFragment);
      // tell the fragment to retain its state
      comments.setRetainInstance(true);
      // load the news comments
      comments.update(newsId);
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
      outState.putString("newsId", newsId);
      outState.putString("title", title);
      outState.putString("author", author);
      outState.putInt("votesCount", votesCount);
      outState.putInt("commentsCount", commentsCount);
      outState.putString("date", date);
      outState.putString("thumbnail", thumbnail);
   }

   /**
    * Processes the JSON object with the news detail.
    * @param jsonNewsDetail: the news detail object.
    * @return true if the news detail was processed, or false if it was not.
    */
   private boolean processNewsDetail(JSONObject jsonNewsDetail) {
      if (jsonNewsDetail == null) {
         return false;
      }
      // parse the news identifier
      newsId = jsonNewsDetail.optString("news_id");
      // optString gives "" for a missing key and the text "null" for a JSON null, so both are
      // rejected as a missing identifier.
      if (newsId.equals("null") || (newsId.length() == 0)) {
         return false;
      }
      // parse the title
      title = jsonNewsDetail.optString("news_title");
      // A JSON null title becomes Java null, so the view stays empty instead of showing "null".
      // Author and date are handled the same way.
      if (title.equals("null")) {
         title = null;
      }
      // parse the author
      author = jsonNewsDetail.optString("news_user_name");
      if (author.equals("null")) {
         author = null;
      }
      // parse the votes count
      votesCount = jsonNewsDetail.optInt("news_votes");
      // parse the comments count
      commentsCount = jsonNewsDetail.optInt("news_num_comments");
      // parse the publication date
      date = jsonNewsDetail.optString("news_date");
      if (date.equals("null")) {
         date = null;
      }
      // parse the thumbnail
      thumbnail = jsonNewsDetail.optString("thumbnail");
      // Only the news id is required. The thumbnail is kept as returned, so "" or "null" later
      // fails URL parsing and no image is requested.
      return true;
   }

   /**
    * Updates the user interface.
    */
   private void updateUI() {
      // set the title
      titleTextView.setText(title);
      // set the news author
      authorTextView.setText(author);
      // The "by" label is hidden when there is no author, so it never precedes an empty name.
      if (author != null) {
         byTextView.setVisibility(View.VISIBLE);
      } else {
         byTextView.setVisibility(View.GONE);
      }
      // set the votes count
      votesTextView.setText(Integer.toString(votesCount));
      // set the comments count
      commentsTextView.setText(Integer.toString(commentsCount));
      // set the publication date
      dateTextView.setText(date);
      // request the image
      try {
         // An empty or "null" thumbnail is not a valid URL. The exception is ignored and no image
         // is requested.
         URL url = new URL(thumbnail);
         BitmapDownloadManager.getInstance().requestBitmap(url, true, new ImageBitmapConsumer());
      } catch (MalformedURLException exception) {
      }
   }

   /**
    * Receives the downloaded thumbnail for the image view.
    */
   private class ImageBitmapConsumer implements BitmapDownloadManager.BitmapConsumer {

      /**
       * The bitmap download is completed.
       * @param url: the URL requested.
       * @param bitmap: the bitmap downloaded.
       */
      @Override
      public void onBitmapAvailable(URL url, Bitmap bitmap) {
         // Views are left alone once the activity is finishing, since the download can complete
         // later.
         if (!isFinishing()) {
            imageView.setImageBitmap(bitmap);
         }
      }
   }
}
