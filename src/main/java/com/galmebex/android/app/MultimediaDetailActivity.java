/*
 * Shows a photo or video album as swipeable pages, one item per page, and lets the signed-in user
 * like, comment on and delete the item on screen. A caller fills the public static parameter
 * fields before the activity starts. onCreate consumes and resets them, builds the photo or video
 * pager adapter over the CollectionInfo JSON array and wires the toolbar buttons. Each page change
 * runs onPageSelected, which refreshes the labels, arrows and menu, and asks for the next album
 * page when the last item is reached. Server calls are Method objects whose listeners write
 * results back into the item JSON objects and labels, and drop replies once the activity is
 * finishing.
 */
package com.galmebex.android.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.photos.DeletePhoto;
import com.galmebex.android.api.photos.GetPhoto;
import com.galmebex.android.api.photos.GetPhotosAlbum;
import com.galmebex.android.api.photos.LikePhoto;
import com.galmebex.android.api.videos.DeleteVideo;
import com.galmebex.android.api.videos.GetVideo;
import com.galmebex.android.api.videos.GetVideosAlbum;
import com.galmebex.android.api.videos.LikeVideo;
import com.galmebex.android.widget.MultimediaCollectionPagerAdapter;
import com.galmebex.android.widget.MultimediaPhotoCollectionPagerAdapter;
import com.galmebex.android.widget.MultimediaVideoCollectionPagerAdapter;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the pager's page-change listener in onCreate; of the three callbacks only
 * onPageSelected does any work.
 */
public class MultimediaDetailActivity extends GalmebexActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Request code passed to startActivityForResult when the comments screen opens, and matched
     * again in onActivityResult.
     */
    public static final int REQUEST_COMMENTS = 1;

    /**
     * Key written into an item's own JSON object once a like succeeds; like() reads it to skip
     * items already liked in this collection.
     */
    private static final String JSON_CUSTOM_IS_VOTED_KEY = "is_voted";

    /**
     * Boolean key in a preferences file named after this class; true means the toolbar was last
     * left hidden, and onCreate restores it that way.
     */
    private static final String SHARED_PREFERENCES_TOOLBAR_HIDDEN = "toolbarHidden";

    public enum Mode
    {
    	PHOTO,
    	VIDEO
    }

    /**
     * Inputs for the next launch, set before starting the activity: onCreate reads them once and
     * resets them to PHOTO, 0 and null. A null collectionInfoParameter makes the new activity
     * finish at once.
     */
    public static Mode modeParameter = Mode.PHOTO;
    public static int startAtIndexParameter = 0;
    
    public static CollectionInfo collectionInfoParameter;

    private ViewPager viewPager;

    private MultimediaCollectionPagerAdapter collectionPagerAdapter;

    private Mode mode = Mode.PHOTO;

    private CollectionInfo collectionInfo;

    private TextView titleTextView;

    private ViewGroup toolbarViewGroup;

    private ImageButton switcherImageButton;

    private ImageButton previousImageButton;

    private ImageButton nextImageButton;

    private TextView likeTextView;
    private TextView votesTextView;
    private TextView commentTextView;
    private TextView commentsTextView;


    /**
     * Carry mode, collection and page across a destroy and recreate. onSaveInstanceState fills
     * them, and onCreate reads and clears them when it gets a saved state; the Bundle itself holds
     * none of this data.
     */
    static private CollectionInfo collectionInfoTransient;
    static private Mode modeTransient;
    static private int currentIndexTransient = 0;

    /**
     * Handles a single-item fetch for the item at position and copies its vote and comment counts
     * into that collection entry. The creator must set position and mode before the request runs.
     */
    private class GetItemListener implements Method.OnMethodResponseListener
    {
    	int position;
    	Mode mode;

        @Override
        public void onMethodResponse(final Method method, final JSONObject response)
        {
            // A reply that lands after the activity started finishing is dropped, so the views of
            // a closing screen are not touched.
            if (MultimediaDetailActivity.this.isFinishing())
            {
                return;
            }

            final JSONObject dataObject = ResponseParser.getJSONObjectDataOrToastError(
                MultimediaDetailActivity.this,
                response);

            if (dataObject == null)
            {
                return;
            }
            
            // Lookups go through collectionInfo's array, which the delete handler replaces with a
            // new one on success.
            final JSONArray collection = MultimediaDetailActivity.this.collectionInfo.getCollection();
            
            if (collection == null)
            {
            	return;
            }
            
            // position is the index captured when the request was sent; if the collection has
            // since shrunk below it, optJSONObject gives null and the reply is dropped.
            final JSONObject itemObject = collection.optJSONObject(this.position);
            
            if (itemObject == null)
            {
            	return;
            }

            String loadedItemId;
            int voteCount;
            int commentsCount;

			switch (this.mode)
			{
			case PHOTO:
				loadedItemId = dataObject.optString("photo_id");
				
				if (loadedItemId.equals(itemObject.opt("photo_id")) == false)
				{
					// There may have been a change in the collection; ignore response.
					return;
				}

	            // For photos, the stored and shown comment count is comments plus subcomments; for
	            // example, 3 comments and 2 subcomments give 5.
	            voteCount = dataObject.optInt("photo_num_votes");
	            commentsCount = dataObject.optInt("photo_num_comments");
	            commentsCount += dataObject.optInt("photo_num_subcomments");
   	        	try
   	        	{
					itemObject.put("photo_num_votes", voteCount);
					itemObject.put("photo_num_comments", commentsCount);
		            
		            // Labels are rewritten only while the fetched item is still the page on
		            // screen; otherwise only the stored JSON values change.
		            if (this.position == MultimediaDetailActivity.this.viewPager.getCurrentItem())
		            {
		            	votesTextView.setText(Integer.toString(voteCount));
		            	commentsTextView.setText(Integer.toString(commentsCount));
		            }
				} catch (JSONException e)
				{
					break;
				}
				break;
			case VIDEO:
				loadedItemId = dataObject.optString("video_id");
				
				if (loadedItemId.equals(itemObject.opt("video_id")) == false)
				{
					// There may have been a change in the collection; ignore response.
					return;
				}

	            // Video counts are stored as received, with no subcomment count added.
	            voteCount = dataObject.optInt("video_num_votes");
	            commentsCount = dataObject.optInt("video_num_comments");
   	        	try
   	        	{
					itemObject.put("video_num_votes", voteCount);
					itemObject.put("video_num_comments", commentsCount);
		            
		            if (this.position == MultimediaDetailActivity.this.viewPager.getCurrentItem())
		            {
		            	votesTextView.setText(Integer.toString(voteCount));
		            	commentsTextView.setText(Integer.toString(commentsCount));
		            }
				} catch (JSONException e)
				{
					break;
				}
				break;
			}
        }
    }

    /**
     * Handles the reply to a photo or video delete. On success it rebuilds the collection without
     * the deleted id, lowers the record total, moves the pager and refreshes the adapter and
     * labels.
     */
    private class DeleteItemListener implements Method.OnMethodResponseListener
    {
        @Override
        public void onMethodResponse(final Method method, final JSONObject response)
        {
            if (MultimediaDetailActivity.this.isFinishing())
            {
                return;
            }

            // The progress dialog shown when the delete was sent is hidden before the status
            // check, so it also closes on errors.
            hideActionProgresDialog();
            
            final int statusCode = ResponseParser.getStatusCode(response);

            if (statusCode != HttpStatus.SC_OK)
            {
            	Context context = MultimediaDetailActivity.this;
                Toast.makeText(
                    context,
                    ResponseParser.getStatusCodeString(context, statusCode),
                    Toast.LENGTH_LONG).show();
                
                return;
            }
            
            if (MultimediaDetailActivity.this.collectionInfo == null)
            {
                return;
            }
            
            final JSONArray collection = MultimediaDetailActivity.this.collectionInfo.getCollection();
            
            if (collection == null)
            {
            	return;
            }
            
            final int collectionLength = collection.length();
            JSONObject itemObject;
            int position;
            
            // A new array is built rather than removing entries in place; null entries are skipped
            // and so drop out as well.
            final JSONArray updatedCollection = new JSONArray();
            
            if (method  instanceof DeletePhoto)
            {
                final DeletePhoto deletePhotoMethod = (DeletePhoto)method;
                
                final String involvedPhotoId = deletePhotoMethod.getPhotoId();

                for (int i = 0; i < collectionLength; i++)
                {
                    itemObject = collection.optJSONObject(i);
                    
                    if (itemObject == null)
                    {
                        continue;
                    }
                    
                    // Every entry whose photo_id matches is left out, so duplicates of the deleted
                    // id all vanish.
                    if (involvedPhotoId.equals(itemObject.optString("photo_id")) == false)
                    {
                        updatedCollection.put(itemObject);
                    }
                }
                
                MultimediaDetailActivity.this.collectionInfo.setCollection(updatedCollection);
                
                final int updatedCollectionLength = updatedCollection.length();
                // The record total falls by the number of entries removed; for example, 20 records
                // with 10 loaded and one removed gives 19 records and 9 loaded.
                MultimediaDetailActivity.this.collectionInfo.setRecords(MultimediaDetailActivity.this.collectionInfo.getRecords() - (collectionLength - updatedCollectionLength));
                // Removing the last loaded item closes the screen instead of showing an empty
                // pager.
                if (updatedCollectionLength == 0)
                {
                    MultimediaDetailActivity.this.finish();
                    return;
                }
                
                // The pager still holds the old page count here, because the adapter only gets the
                // new array further down.
                position = MultimediaDetailActivity.this.viewPager.getCurrentItem();
                // With two or more items left, the page steps back one where it can. Of 5 items,
                // deleting index 4 leaves 4 items and moves to index 3; deleting index 2 moves to
                // index 1; deleting index 0 stays at 0.
                if (updatedCollectionLength > 1)
                {
                    if (position >= updatedCollectionLength)
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(updatedCollectionLength - 1);
                    }
                    else if (position > 0)
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(position - 1);
                    }
                    else
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(0);
                    }
                }
                else
                {
                    // With a single item left, the pager is sent to index 1 when it was at 0 and
                    // to index 0 otherwise, before the adapter learns the new size.
                    if (position == 0)
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(1);
                    }
                    else
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(0);
                    }
                }
                
                // The new collection is handed to the adapter after the page has been moved. The
                // pager is then told, so it rebuilds its pages, and the labels follow the page shown.
                MultimediaDetailActivity.this.collectionPagerAdapter.setCollection(updatedCollection);
                MultimediaDetailActivity.this.collectionPagerAdapter.notifyDataSetChanged();
                MultimediaDetailActivity.this.onPageSelected(MultimediaDetailActivity.this.viewPager.getCurrentItem());
            }
            else if (method  instanceof DeleteVideo)
            {
                // Same steps as the photo branch, keyed on video_id and the DeleteVideo request's
                // id.
                final DeleteVideo deleteVideoMethod = (DeleteVideo)method;
                
                final String involvedVideoId = deleteVideoMethod.getVideoId();

                for (int i = 0; i < collectionLength; i++)
                {
                    itemObject = collection.optJSONObject(i);
                    
                    if (itemObject == null)
                    {
                        continue;
                    }
                    
                    if (involvedVideoId.equals(itemObject.optString("video_id")) == false)
                    {
                        updatedCollection.put(itemObject);
                    }
                }
                
                MultimediaDetailActivity.this.collectionInfo.setCollection(updatedCollection);
                
                final int updatedCollectionLength = updatedCollection.length();
                MultimediaDetailActivity.this.collectionInfo.setRecords(MultimediaDetailActivity.this.collectionInfo.getRecords() - (collectionLength - updatedCollectionLength));
                if (updatedCollectionLength == 0)
                {
                    MultimediaDetailActivity.this.finish();
                    return;
                }
                
                position = MultimediaDetailActivity.this.viewPager.getCurrentItem();
                if (updatedCollectionLength > 1)
                {
                    if (position >= updatedCollectionLength)
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(updatedCollectionLength - 1);
                    }
                    else if (position > 0)
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(position - 1);
                    }
                    else
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(0);
                    }
                }
                else
                {
                    if (position == 0)
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(1);
                    }
                    else
                    {
                    	MultimediaDetailActivity.this.viewPager.setCurrentItem(0);
                    }
                }
                
                MultimediaDetailActivity.this.collectionPagerAdapter.setCollection(updatedCollection);
                MultimediaDetailActivity.this.collectionPagerAdapter.notifyDataSetChanged();
                MultimediaDetailActivity.this.onPageSelected(MultimediaDetailActivity.this.viewPager.getCurrentItem());
            }
        }
    }
    
    /**
     * Handles the reply to a like. On an OK status whose data is true, it marks the item as voted
     * and fetches the item again, so the vote count comes from the server. The creator sets
     * position to the page that was liked.
     */
    private class LikeListener implements Method.OnMethodResponseListener
    {

		int position = 0;
    	
        @Override
        public void onMethodResponse(final Method method, final JSONObject response)
        {
        	if (MultimediaDetailActivity.this.isFinishing())
            {
                return;
            }
            
            // A non-OK status is shown in a long toast and the item stays unmarked, so another tap
            // on like sends the request again.
            final int responseCode = ResponseParser.getStatusCode(response);
            
            if (responseCode != HttpStatus.SC_OK)
            {
            	Context context = MultimediaDetailActivity.this;
                Toast.makeText(
                    context,
                    ResponseParser.getStatusCodeString(context, responseCode),
                    Toast.LENGTH_LONG).show();
				
            	return;
            }

            // A missing or non-boolean data field reads as false and is treated like a refused
            // like.
            final boolean result = response.optBoolean("data");
            
            if (result != true)
            {
            	return;
            }
            
            // Stops here if the collection shrank, for example after a delete, between sending the
            // like and getting the reply.
            if (position >= MultimediaDetailActivity.this.collectionPagerAdapter.getCount())
            {
                return;
            }

            final JSONObject itemObject = MultimediaDetailActivity.this.collectionPagerAdapter.getCollection().optJSONObject(position);
            
            if (itemObject == null)
            {
            	return;
            }
            
            try
            {
            	// A JSONException here is swallowed; the follow-up fetch still runs.
            	itemObject.put(JSON_CUSTOM_IS_VOTED_KEY, true);
            }
            catch (final JSONException e)
            { }
            
            final GetItemListener getItemListener = new GetItemListener();
            getItemListener.position = position;
            if (method instanceof LikePhoto)
            {
            	final LikePhoto likePhotoMethod = (LikePhoto)method;
            	
            	getItemListener.mode = Mode.PHOTO;
            	
            	// The follow-up fetch reuses the token, site id and item id carried by the like
            	// request, so it targets the liked item even if the user has swiped away.
            	final GetPhoto getPhotoMethod = new GetPhoto(
            		getItemListener,
            		likePhotoMethod.getToken(),
            		likePhotoMethod.getSiteId(),
            		likePhotoMethod.getPhotoId());

            	getPhotoMethod.execute();
            }
            else if (method instanceof LikeVideo)
            {
            	final LikeVideo likeVideoMethod = (LikeVideo)method;
            	
            	getItemListener.mode = Mode.VIDEO;
            	
            	final GetVideo getVideoMethod = new GetVideo(
            		getItemListener,
            		likeVideoMethod.getToken(),
            		likeVideoMethod.getSiteId(),
            		likeVideoMethod.getVideoId());

            	getVideoMethod.execute();
            }
        }
    }

    /**
     * Appends the next album page to the pager's collection when a paged photo or video album
     * request returns; replies of any other method type are ignored.
     */
    private class LastPageCollectionListener implements Method.OnMethodResponseListener
    {
        @Override
        public void onMethodResponse(final Method method, final JSONObject response)
        {
            if (MultimediaDetailActivity.this.isFinishing())
            {
                return;
            }

            final JSONObject dataObject = ResponseParser.getJSONObjectDataOrToastError(
                MultimediaDetailActivity.this,
                response);
            
            if (dataObject == null)
            {
                return;
            }

            int page;
            
            if (method instanceof GetPhotosAlbum)
            {
            	final GetPhotosAlbum getCollectionMethod = (GetPhotosAlbum)method;
                page = getCollectionMethod.getPage();
            }
            else if (method instanceof GetVideosAlbum)
            {
            	final GetVideosAlbum getCollectionMethod = (GetVideosAlbum)method;
                page = getCollectionMethod.getPage();
            }
            else
            {
            	return;
            }
            
            // Only the page right after the last loaded one is accepted, which drops repeated or
            // out-of-order replies. With last page 2, a reply for page 3 is kept and the last page
            // becomes 3; a second reply for page 3 is then ignored.
            if (page == MultimediaDetailActivity.this.collectionInfo.getCurrentLastPage() + 1)
            {
                MultimediaDetailActivity.this.collectionInfo.setCurrentLastPage(page);
            }
            else
            {
                return;
            }

            // The last page has already been advanced at this point, so a reply without a
            // collection array still counts as loaded.
            final JSONArray receivedCollection = dataObject.optJSONArray("collection");

            if (receivedCollection == null)
            {
                return;
            }

            final JSONArray currentCollection = MultimediaDetailActivity.this.collectionPagerAdapter.getCollection();
            final int count = receivedCollection.length();
            
            for (int i = 0; i < count; i++)
            {
                // Entries go into the adapter's array in place. The arrows and adapter are
                // refreshed afterwards, so the next arrow returns once the former last item is no
                // longer last.
                currentCollection.put(receivedCollection.optJSONObject(i));
            }

            MultimediaDetailActivity.this.updateArrowsForPosition(MultimediaDetailActivity.this.viewPager.getCurrentItem());
            MultimediaDetailActivity.this.collectionPagerAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Opens the comments screen for the item on the current page; the votes, comments and comment
     * labels share one instance.
     */
    private class CommentsClicked implements android.view.View.OnClickListener
    {
		@Override
		public void onClick(View v)
		{
			final Intent intent = new Intent(
			    MultimediaDetailActivity.this,
			    MultimediaCommentsActivity.class);

			final JSONObject itemObject = MultimediaDetailActivity.this.collectionPagerAdapter.getCollection().optJSONObject(MultimediaDetailActivity.this.viewPager.getCurrentItem());
			if (itemObject == null)
			{
				return;
			}
			String itemIdentifier;
			String itemTitle;
			switch (mode)
			{
			case PHOTO:
				itemIdentifier = itemObject.optString("photo_id");
				// An id that is empty or the text "null" leaves nothing to comment on, so no
				// screen opens.
				if (itemIdentifier.equals("null") || itemIdentifier.length() == 0)
				{
					return;
				}
				intent.putExtra(MultimediaCommentsActivity.EXTRA_STRING_PHOTO_ID, itemIdentifier);
				itemTitle = itemObject.optString("photo_title");
				break;
			case VIDEO:
				itemIdentifier = itemObject.optString("video_id");
				if (itemIdentifier.equals("null") || itemIdentifier.length() == 0)
				{
					return;
				}
				intent.putExtra(MultimediaCommentsActivity.EXTRA_STRING_VIDEO_ID, itemIdentifier);
				itemTitle = itemObject.optString("video_title");
				break;
			default:
				return;
			}
			
			// Title and thumbnail are optional extras, added only when present and not the text
			// "null".
			if (itemTitle.equals("null") == false && itemTitle.length() > 0)
			{
				intent.putExtra(MultimediaCommentsActivity.EXTRA_STRING_TITLE, itemTitle);
			}

			String thumbnailUrl = itemObject.optString("thumbnail");
			if (thumbnailUrl.equals("null") == false && thumbnailUrl.length() > 0)
			{
			    intent.putExtra(MultimediaCommentsActivity.EXTRA_STRING_THUMBNAIL_URL, thumbnailUrl);
			}

			// The result comes back in onActivityResult under REQUEST_COMMENTS.
			MultimediaDetailActivity.this.startActivityForResult(
		        intent,
		        REQUEST_COMMENTS);
		}
    }

    /**
     * Opens a tapped page's video_url through startActionViewActivity; onCreate attaches this
     * listener only to the video adapter.
     */
    private class CollectionItemClicked implements MultimediaCollectionPagerAdapter.OnItemClickListener
    {
		@Override
		public void onItemClick(int pageNumber)
		{
			if (mode == Mode.VIDEO)
			{
				final JSONObject itemObject = MultimediaDetailActivity.this.collectionPagerAdapter.getCollection().optJSONObject(pageNumber);
				if (itemObject == null)
				{
					return;
				}

                final String itemVideoUrl = itemObject.optString("video_url");
                final Uri data = Uri.parse(itemVideoUrl);
                MultimediaDetailActivity.this.startActionViewActivity(data);
			}
		}
    }

    /**
     * Sends a like for the current page, or shows the login dialog when the session has no token.
     * Once the item carries the voted flag, further calls send nothing.
     */
    public void like()
    {
    	final String token = Session.getInstance().getToken();

        if (token == null)
        {
            this.showLoginDialog();
        }
        else
        {
        	// The page index is captured now and carried by the listener, because the user may
        	// swipe before the reply arrives.
        	final int position = this.viewPager.getCurrentItem();
        	
            final JSONObject itemObject = this.collectionPagerAdapter.getCollection().optJSONObject(position);
            if (itemObject == null)
            {
            	return;
            }
            if (itemObject.optBoolean(JSON_CUSTOM_IS_VOTED_KEY) == true)
            {
            	return; // Item already liked by user.
            }
            
            final LikeListener likeListener = new LikeListener();
        	likeListener.position = position;
            Method likeMethod;
            String id;

            switch (this.mode)
            {
            case PHOTO:
            	id = itemObject.optString("photo_id");
            	// An id that is the text "null" sends no request.
            	if (id.equals("null"))
            	{
            		break;
            	}
				likeMethod = new LikePhoto(
					likeListener,
					token,
					id);
            	likeMethod.execute();
            	break;
            case VIDEO:
            	id = itemObject.optString("video_id");
            	if (id.equals("null"))
            	{
            		break;
            	}
				likeMethod = new LikeVideo(
					likeListener,
					token,
					id);
				likeMethod.execute();
            	break;
            }
        }
        
    }
    
    /**
     * Moves one page back with animation; at index 0 it does nothing.
     */
    public void previous()
    {
    	int currentItem = this.viewPager.getCurrentItem();
    	if (currentItem > 0)
    	{
    		this.viewPager.setCurrentItem(currentItem - 1, true);
    	}
    }
    
    /**
     * Moves one page forward with animation; on the last loaded item it does nothing.
     */
    public void next()
    {
    	int currentItem = this.viewPager.getCurrentItem();
    	if (currentItem < this.collectionPagerAdapter.getCount() - 1)
    	{
    		this.viewPager.setCurrentItem(currentItem + 1, true);
    	}
    }
    
    /**
     * Asks for confirmation before deleting the current item. It returns with no dialog when the
     * item has no author name, shows the login dialog when there is no token, and shows the
     * confirm dialog only when the author name equals the session username.
     */
    public void showDeleteDialog()
    {
        int position = this.viewPager.getCurrentItem();
        
        JSONObject itemObject = this.collectionPagerAdapter.getCollection().optJSONObject(position);
        
        if (itemObject == null)
        {
            return;
        }

        String itemOwner = null;

        switch (this.mode)
        {
        case PHOTO:
            itemOwner = itemObject.optString("photo_author_name");
            break;
        case VIDEO:
            itemOwner = itemObject.optString("video_author_name");
            break;
        }

        if (itemOwner == null || itemOwner.equals("null") || itemOwner.length() == 0)
        {
        	return;
        }

        Session session = this.getSession();
        String token = session.getToken();

        if (token == null)
        {
            this.showLoginDialog();
        }
        else if (itemOwner.equals(session.getUsername()) == true)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MultimediaDetailActivity.this);
            builder.setTitle(R.string.delete);

            switch (this.mode)
            {
            case PHOTO:
                builder.setMessage(R.string.delete_this_photo_question);
                break;
            case VIDEO:
                builder.setMessage(R.string.delete_this_video_question);
                break;
            }

            builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Do nothing.
                    }
                });

            builder.setPositiveButton(
                R.string.delete,
                new DialogInterface.OnClickListener()
                {
                    // The token and current item are read again when Delete is pressed, and a
                    // request is sent only when an id other than the text "null" is found.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	String token = MultimediaDetailActivity.this.getSession().getToken();

                        if (token != null)
                        {
                            DeleteItemListener deleteListener = new DeleteItemListener();
                            
                            final int position = MultimediaDetailActivity.this.viewPager.getCurrentItem();
                            final JSONObject itemObject = MultimediaDetailActivity.this.collectionPagerAdapter.getCollection().optJSONObject(position);
                            
                            if (itemObject == null)
                            {
                                return;
                            }

                            Method method = null;
                            
                            String id;

                            switch (MultimediaDetailActivity.this.mode)
                            {
                            case PHOTO:
                            	id = itemObject.optString("photo_id");
                            	if (id.equals("null"))
                            	{
                            		break;
                            	}
                                method = new DeletePhoto(deleteListener, token, id);
                                break;
                            case VIDEO:
                            	id = itemObject.optString("video_id");
                            	if (id.equals("null"))
                            	{
                            		break;
                            	}
                                method = new DeleteVideo(deleteListener, token, id);
                                break;
                            }

                            if (method != null)
                            {
                            	// The progress dialog stays up until DeleteItemListener hides it
                            	// on the reply.
                            	MultimediaDetailActivity.this.showActionProgresDialog(MultimediaDetailActivity.this.getString(R.string.please_wait_ellipsis));
                                method.execute();
                            }
                        }
                    }
                });
            
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Flips the toolbar between shown and gone, swaps the switcher icon to match, and saves the
     * new state so the next launch restores it; commit writes the preference synchronously.
     */
    public void switchToolbarVisibility()
    {
    	final SharedPreferences settings = this.getSharedPreferences(this.getClass().getSimpleName(), MODE_PRIVATE);
    	final SharedPreferences.Editor editor = settings.edit();

    	if (this.toolbarViewGroup.getVisibility() != View.VISIBLE)
		{
			this.toolbarViewGroup.setVisibility(View.VISIBLE);
			this.switcherImageButton.setImageResource(R.drawable.ic_content_up_dark);
	    	editor.putBoolean(SHARED_PREFERENCES_TOOLBAR_HIDDEN, false);
		}
		else
		{
			this.toolbarViewGroup.setVisibility(View.GONE);
			this.switcherImageButton.setImageResource(R.drawable.ic_content_down_dark);
	    	editor.putBoolean(SHARED_PREFERENCES_TOOLBAR_HIDDEN, true);
		}
    	editor.commit();
		// Arrows are recomputed because a hidden toolbar hides both of them.
		this.updateArrowsForPosition(this.viewPager.getCurrentItem());
    }
    
    /**
     * Same toggle, in the View-argument form a click handler takes; the view is ignored.
     */
    public void switchToolbarVisibility(final View view)
    {
    	this.switchToolbarVisibility();
    }
    
    /**
     * Rebuilt on each page change through invalidateOptionsMenu in onPageSelected, so Delete is
     * enabled only while the page shown was authored by the signed-in user.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.multimedia_detail_options, menu);

        MenuItem deleteMenuItem = menu.findItem(R.id.delete);

        String activeUsername = this.getSession().getUsername();

        deleteMenuItem.setEnabled(false);

        // With no username or no pager yet, as when onCreate finished early, Delete stays
        // disabled.
        if (activeUsername != null && this.viewPager != null)
        {
            int position = this.viewPager.getCurrentItem();
            
            final JSONObject itemObject = this.collectionInfo.getCollection().optJSONObject(position);
            
            if (itemObject != null)
            {
                switch (this.mode)
                {
                case PHOTO:
                    if (activeUsername.equals(itemObject.optString("photo_author_name")))
                    {
                        deleteMenuItem.setEnabled(true);
                    }
                    break;
                case VIDEO:
                    if (activeUsername.equals(itemObject.optString("video_author_name")))
                    {
                        deleteMenuItem.setEnabled(true);
                    }
                    break;
                }
            }
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;

        switch (item.getItemId())
        {
            case R.id.delete:
                this.showDeleteDialog();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        
        return processed;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Intentionally left as a no-op.
    }

    /**
     * Refreshes everything tied to the page shown. The pager calls it on swipes, and onCreate,
     * onActivityResult and the delete handler call it directly.
     */
    @Override
    public void onPageSelected(int position)
    {
    	this.titleTextView.setText(this.collectionPagerAdapter.getTitle(position));
    	
    	this.votesTextView.setText(Integer.toString(this.collectionPagerAdapter.getVotesCount(position)));
    	this.commentsTextView.setText(Integer.toString(this.collectionPagerAdapter.getCommentsCount(position)));

        // Request next page if we have reached the last item.
        if (position == this.collectionPagerAdapter.getCount() - 1)
        {
            // Each time the last loaded item is selected, the following album page is requested
            // again; LastPageCollectionListener drops repeated replies for the same page.
            this.requestLastPage();
        }

        this.trackActivityAsGoogleAnalyticsPageView();
        
        this.updateArrowsForPosition(position);
        
        // Re-runs onCreateOptionsMenu so the Delete item follows the author of the new page.
        this.invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Intentionally left as a no-op.
    }

    /**
     * Opens data with ACTION_VIEW in whichever app handles it; a null Uri does nothing.
     */
    protected void startActionViewActivity(final Uri data)
    {
    	if (data != null)
    	{
	        final Intent intent = new Intent(Intent.ACTION_VIEW, data);
			
	        try
	        {
	        	this.startActivity(intent);
	        }
	        catch (ActivityNotFoundException e)
	        {
	        	// No installed app opens the address, e.g. an item without a video_url.
	        	Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
	        }
    	}
    }

    /**
     * On return from the comments screen, the labels are refreshed for the current page whatever
     * the result code; other request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_COMMENTS:
        	int itemIndex = this.viewPager.getCurrentItem();

        	// RESULT_COMMENTS_INSERTED means the comments of the item have changed.
        	if (resultCode == MultimediaCommentsActivity.RESULT_COMMENTS_INSERTED)
        	{
        		// The item is then also re-fetched, so the server's new comment count is shown
        		// when it arrives.
        		this.requestItemAtIndex(itemIndex);
        	}
        	
        	this.onPageSelected(itemIndex);
        	break;
        default:
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Takes its inputs from the static parameters on a fresh start, or from the transient statics
     * after a restore. It finishes at once when there is no collection or the collection is empty,
     * then builds the views and selects the starting page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        int startAtIndex = 0;
        
        if (savedInstanceState == null)
        {
            mode = modeParameter;
            // Each parameter is reset right after it is read, so a later launch that sets none of
            // them does not reuse old values.
            modeParameter = Mode.PHOTO;

            startAtIndex = startAtIndexParameter;
            startAtIndexParameter = 0;

            if (collectionInfoParameter == null)
            {
                this.finish();

                return;
            }

            this.collectionInfo = collectionInfoParameter;
            collectionInfoParameter = null;
        }
        else
        {
        	// Applied when the activity is restored after having been destroyed.

            mode = modeTransient;
            
            // The transient statics exist only in memory, so if a restore finds them unfilled or
            // already consumed, the activity closes.
            if (collectionInfoTransient == null)
            {
                this.finish();
                return;
            }

            this.collectionInfo = collectionInfoTransient;
            collectionInfoTransient = null;
            
            startAtIndex = currentIndexTransient;
            currentIndexTransient = 0;
        }

        // Create collection pager adapter.
        
        switch (mode)
        {
        // The adapter type fixes how pages are drawn for the whole life of the activity, since
        // mode is not changed after this point.
        case PHOTO:
            this.collectionPagerAdapter = new MultimediaPhotoCollectionPagerAdapter();
            break;
        case VIDEO:
            this.collectionPagerAdapter = new MultimediaVideoCollectionPagerAdapter();

            this.collectionPagerAdapter.setOnItemClickListener(new CollectionItemClicked());
            break;
        }

        final JSONArray collection = this.collectionInfo.getCollection();
        this.collectionPagerAdapter.setCollection(collection);

        final int count = this.collectionPagerAdapter.getCount();

        // An empty collection closes the activity before any layout is set.
        if (count == 0)
        {
            this.finish();

            return;
        }

        this.setContentView(R.layout.multimedia_detail);
        
        this.getSupportActionBar().hide();
        
        this.titleTextView = (TextView)this.findViewById(R.id.title);
        
        this.switcherImageButton = (ImageButton)this.findViewById(R.id.switcher);
        
        this.previousImageButton = (ImageButton)this.findViewById(R.id.previous);
        this.previousImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MultimediaDetailActivity.this.previous();
			}
		});

        this.nextImageButton = (ImageButton)this.findViewById(R.id.next);
        this.nextImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MultimediaDetailActivity.this.next();
			}
		});

        this.toolbarViewGroup = (ViewGroup)this.findViewById(R.id.toolbar);

        final CommentsClicked commentsClickedListener = new CommentsClicked();

        // The votes, comments and comment labels all open the comments screen through the same
        // listener.
        this.votesTextView = (TextView)this.findViewById(R.id.votes);
        this.votesTextView.setOnClickListener(commentsClickedListener);

        this.commentsTextView = (TextView)this.findViewById(R.id.comments);
        this.commentsTextView.setOnClickListener(commentsClickedListener);
        this.commentTextView = (TextView)this.findViewById(R.id.comment);
        this.commentTextView.setOnClickListener(commentsClickedListener);

        this.likeTextView = (TextView)this.findViewById(R.id.like);
        this.likeTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MultimediaDetailActivity.this.like();
			}
		});
        
        // Prepare collection pager.

        this.viewPager = (ViewPager)this.findViewById(R.id.pager);
        this.viewPager.setOnPageChangeListener(this);
        this.viewPager.setAdapter(this.collectionPagerAdapter);
        // An out-of-range start falls back to the first item; for example, index 7 with 5 items
        // opens index 0.
        if (startAtIndex >= this.collectionPagerAdapter.getCount() || startAtIndex < 0)
        {
        	startAtIndex = 0;
        }
        
        final String sharedPreferencesKey = this.getClass().getSimpleName();
        final SharedPreferences settings = this.getSharedPreferences(sharedPreferencesKey, MODE_PRIVATE);
        final boolean toolbarHidden = settings.getBoolean(SHARED_PREFERENCES_TOOLBAR_HIDDEN, false);

        // A saved hidden state is applied through the toggle, which also writes the preference
        // again and updates the arrows; otherwise the arrows are set for the start index directly.
        if (toolbarHidden == true)
        {
        	this.switchToolbarVisibility();
        }
        else
        {
        	this.updateArrowsForPosition(startAtIndex);
        }

        // Jumps to the start page without animation.
        this.viewPager.setCurrentItem(startAtIndex, false);
        
        if (startAtIndex == 0)
        {
            // Change of page events are only triggered if the new page is not 0 already. We want
            // to avoid checking the current page for emptiness just for this.
        	this.onPageSelected(0);
        }
    }

    /**
     * Stores state in the statics instead of outState; onCreate reads them back when
     * savedInstanceState is non-null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	modeTransient = mode;
        collectionInfoTransient = this.collectionInfo;
        currentIndexTransient = this.viewPager.getCurrentItem();
    }

    /**
     * Reports one page view each time a page is selected; without a site id nothing is reported.
     */
    @Override
    protected void trackActivityAsGoogleAnalyticsPageView()
    {
    	final String siteId = this.getSession().getSiteId();
    	
        if (siteId == null)
        {
            return;
        }

        // Builds the page-view path package/siteId/ClassName/photo or /video. For example, site 42
        // in photo mode gives "com.galmebex.android/42/MultimediaDetailActivity/photo".
        String trackingString = new StringBuilder()
            .append(R.class.getPackage().getName())
            .append("/")
            .append(siteId)
            .append("/")
            .append(this.getClass().getSimpleName())
            .toString();
        
        // The mode adds a "/photo" or "/video" suffix, so the two kinds of album are counted
        // apart.
        switch (this.mode)
        {
        case PHOTO:
            trackingString = new StringBuilder()
	            .append(trackingString)
	            .append("/photo")
	            .toString();
        	break;
        case VIDEO:
            trackingString = new StringBuilder()
	            .append(trackingString)
	            .append("/video")
	            .toString();
        	break;
        }
        
        this.trackGoogleAnalyticsPageView(trackingString);
    }

    /**
     * Requests the album page after the last one loaded and reports whether a request was sent. It
     * gives up when the last page is 0 or less, there is no album id, or the session has neither a
     * token nor a site id. A request is still sent when only one of the two is null.
     */
    private boolean requestLastPage()
    {
        int currentLastPage = this.collectionInfo.getCurrentLastPage();

        if (currentLastPage <= 0)
        {
            return false;
        }
        
        // The collection id is sent as the album id of the paged request.
        final String albumId = this.collectionInfo.getCollectionId();
        
        if (albumId == null)
        {
        	return false;
        }

        final Session session = this.getSession();

        final String token =  session.getToken();
        final String siteId =  session.getSiteId();

        if (token == null && siteId == null)
        {
        	return false;
        }

        final Method collectionMethod;

        switch (this.mode)
        {
        case PHOTO:
        	collectionMethod = new GetPhotosAlbum(
        		new LastPageCollectionListener(),
                token,
                siteId,
                albumId,
                currentLastPage + 1);
            break;
        case VIDEO:
        	collectionMethod = new GetVideosAlbum(
        		new LastPageCollectionListener(),
                token,
                siteId,
                albumId,
                currentLastPage + 1);
            break;
        default:
        	return false;
        }

        collectionMethod.execute();
        
        return true;
    }

    /**
     * Fetches the item at position again so GetItemListener can refresh its vote and comment
     * counts. It returns false without sending when the item, a usable id, or both token and site
     * id are missing.
     */
    private boolean requestItemAtIndex(final int position)
    {
    	final JSONArray collection = this.collectionInfo.getCollection();
    	
    	if (collection == null)
    	{
    		return false;
    	}
    	
        final JSONObject itemObject = collection.optJSONObject(position);
        
        if (itemObject == null)
        {
        	return false;
        }

        final Session session = this.getSession();

        final String token =  session.getToken();
        final String siteId =  session.getSiteId();

        if (token == null && siteId == null)
        {
        	return false;
        }

        final Method getItemMethod;
        
        final GetItemListener getItemListener = new GetItemListener();
        getItemListener.position = position;

        switch (this.mode)
        {
        case PHOTO:
        	getItemListener.mode = Mode.PHOTO;
        	
            String photoId = itemObject.optString("photo_id");
            
            if (photoId.equals("null") || photoId.length() == 0)
            {
                return false;
            }

            getItemMethod = new GetPhoto(
                getItemListener,
                token,
                siteId,
                photoId);
            break;
        case VIDEO:
        	getItemListener.mode = Mode.VIDEO;
        	
            String videoId = itemObject.optString("video_id");
            
            if (videoId.equals("null") || videoId.length() == 0)
            {
                return false;
            }

            getItemMethod = new GetVideo(
                getItemListener,
                token,
                siteId,
                videoId);
            break;
        default:
        	return false;
        }

        getItemMethod.execute();
        
        return true;
    }

    /**
     * Sets the arrow visibility for position: previous is hidden on the first item, next on the
     * last loaded item, and both while the toolbar is hidden. With 5 items, index 0 shows only
     * next and index 4 only previous; with 1 item neither shows.
     */
    private void updateArrowsForPosition(final int position)
    {
		if (this.toolbarViewGroup.getVisibility() == View.VISIBLE)
		{
			if (position == 0)
			{
				this.previousImageButton.setVisibility(View.GONE);
			}
			else
			{
				this.previousImageButton.setVisibility(View.VISIBLE);
			}
	
			if (position == this.collectionPagerAdapter.getCount() - 1)
			{
				this.nextImageButton.setVisibility(View.GONE);
			}
			else
			{
				this.nextImageButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			this.previousImageButton.setVisibility(View.GONE);
			this.nextImageButton.setVisibility(View.GONE);
		}
    }
}
