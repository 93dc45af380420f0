/*
 * Lets the user browse photo or video albums as a stack of screens. The root lists all albums and
 * the latest uploads, and the horizontal gallery lets the user pick an album (level two) and then
 * a sub-album (level three). Each screen is a NavigationItem that owns its adapters and collection
 * info. API requests are started for the item on top of the stack, and their listeners fill that
 * item's data, refreshing labels only if it is still on top. A shared pending-request counter
 * drives the progress bar and blocks album taps while it is nonzero. Back pops a level, and
 * tapping a grid cell opens MultimediaDetailActivity.
 */
package com.galmebex.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.photos.GetAlbumsPhotos;
import com.galmebex.android.api.photos.GetLastPhotosUploaded;
import com.galmebex.android.api.photos.GetPhotosAlbum;
import com.galmebex.android.api.photos.GetSubAlbumsPhotos;
import com.galmebex.android.api.videos.GetAlbumsVideos;
import com.galmebex.android.api.videos.GetLastVideosUploaded;
import com.galmebex.android.api.videos.GetSubAlbumsVideos;
import com.galmebex.android.api.videos.GetVideosAlbum;
import com.galmebex.android.widget.MultimediaAlbumGalleryAdapter;
import com.galmebex.android.widget.MultimediaCollectionAdapter;
import com.galmebex.android.widget.OnAdapterBoundsListener;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultimediaAlbumFragment extends GalmebexFragment
		implements MultimediaActivity.OnBackPressedDelegate {
	
	/**
	 * Action codes handed to performAction to record page views: the HOME variants when the root
	 * album list is shown, the plain ones for album and sub-album screens.
	 */
	public static final int ACTION_TRACK_PAGE_VIEW_PHOTOS = 131;
	public static final int ACTION_TRACK_PAGE_VIEW_PHOTOS_HOME = 132;
	public static final int ACTION_TRACK_PAGE_VIEW_VIDEOS = 133;
	public static final int ACTION_TRACK_PAGE_VIEW_VIDEOS_HOME = 134;
	
	public enum Mode {
		PHOTOS,
		VIDEOS
	}
	
	/**
	 * Selects which API methods, adapter mode, empty-text strings and plural resources are used;
	 * changing it through setMode rebuilds the stack from a new root.
	 */
	private Mode mode = Mode.PHOTOS;
	
	private TextView nameTextView;
	
	private ProgressBar progressBar;
	
	private TextView subalbumsTextView;
	
	private TextView albumsTextView;
	
	private TextView recordsTextView;
	
	private TextView itemsTextView;
	
	private Gallery gallery;
	
	private GridView gridView;
	
	/**
	 * Requests started but not yet answered; incremented just before each execute and decremented
	 * by each listener without going below zero, so the progress bar hides only when every
	 * outstanding response has arrived.
	 */
	private int updateTasksCount = 0;
	
	/**
	 * Bottom entry is the ALBUM_LIST root, size 2 means an album is shown and size 3 a sub-album;
	 * peek() gives the screen every method works on.
	 */
	private Stack<NavigationItem> navigationStack = new Stack<NavigationItem>();
	
	public Mode getMode() {
		
		return mode;
		
	}
	
	/**
	 * Does nothing when the mode is unchanged; otherwise the empty text and, if the stack already
	 * exists, the whole navigation are rebuilt for the new mode.
	 */
	public void setMode(Mode mode) {
		
		if (this.mode != mode) {
			
			this.mode = mode;
			
			if (gridView != null) {
				
				// The cast holds because onCreateView installs the R.id.empty TextView as the
				// grid's empty view.
				TextView emptyTextView = (TextView)gridView.getEmptyView();
				
				switch (mode) {
				
				case PHOTOS:
					emptyTextView.setText(R.string.no_photos);
					break;
					
				case VIDEOS:
					emptyTextView.setText(R.string.no_videos);
					break;
					
				}
				
			}
			
			// An empty stack means onCreate has not run yet; it will build the root itself and the
			// NavigationItem constructor will read the new mode then.
			if (!navigationStack.empty()) {

				// Clear the stack
				while (!navigationStack.empty()) {

					navigationStack.pop();

				}
				
				// Request the albums and collections in the current navigation
				// item
				NavigationItem navigationItem = new NavigationItem(getActivity());
				// Pushed before the request calls because both of them peek at the top of the
				// stack.
				navigationStack.add(navigationItem);
				requestCurrentNavigationItemAlbums();
				requestCurrentNavigationItemCollection();
				// The views shown are bound to the new root.
				updateContent();
				
			}

		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Built here rather than in onCreateView so the requests start before any view exists;
		// listeners skip null views, and onCreateView binds whatever has arrived by then.
		NavigationItem navigationItem = new NavigationItem(getActivity());
		navigationStack.add(navigationItem);
		requestCurrentNavigationItemAlbums();
		requestCurrentNavigationItemCollection();

	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// A page view is recorded on every start, for whichever level is on top.
		trackGoogleAnalyticsPageView();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		// View fields stay null until this runs, which is why request and listener code checks
		// them before use.
		View view = inflater.inflate(R.layout.multimedia_album, null, false);
		
		nameTextView = (TextView)view.findViewById(R.id.name);
		
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		
		subalbumsTextView = (TextView)view.findViewById(R.id.subalbums);
		
		albumsTextView = (TextView)view.findViewById(R.id.albums);
		
		recordsTextView = (TextView)view.findViewById(R.id.records);
		
		itemsTextView = (TextView)view.findViewById(R.id.items);
		
		gallery = (Gallery)view.findViewById(R.id.gallery);
		gallery.setOnItemClickListener(new AlbumItemClicked());
		
		gridView = (GridView)view.findViewById(R.id.grid);
		gridView.setOnItemClickListener(new CollectionItemClicked());
		
		TextView emptyTextView = (TextView)view.findViewById(R.id.empty);
		gridView.setEmptyView(emptyTextView);
		
		// Binds the top item's adapters and labels, since responses may already have been stored
		// before the views existed.
		updateContent();
		
		// Requests from onCreate may still be pending; their progress-bar step was skipped while
		// the view was null, so it is shown here.
		if (updateTasksCount > 0) {
			
			progressBar.setVisibility(View.VISIBLE);
			
		}
		
		return view;

	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Runs on return from the detail activity, which was handed this item's collectionInfo
		// object itself through a static field, so its collection is passed to the adapter again
		// before the labels are refreshed.
		if (!navigationStack.empty()) {
			
			// Update current navigation item adapters.
			NavigationItem navigationItem = navigationStack.peek();
			navigationItem.albumGalleryAdapter.notifyDataSetChanged();
			navigationItem.collectionAdapter.setArray(
					navigationItem.collectionInfo.getCollection());
			// The labels follow the record count, which a delete in the detail lowers; the
			// grid keeps its place.
			int firstVisiblePosition = gridView.getFirstVisiblePosition();
			updateContent();
			gridView.setSelection(firstVisiblePosition);
			
		}
		
	}
	
	/**
	 * Returns false at the root so the activity handles back itself; otherwise tracks the level
	 * being returned to and pops.
	 */
	@Override
	public boolean onBackPressed() {
		
		boolean handled = true;
		int navigationStackSize = navigationStack.size();
		
		if (navigationStackSize <= 1) {
			
			handled = false;
			
		} else {
			
			// The size is taken before popping: popping from 2 shows the root (home page view),
			// popping from 3 shows an album (plain page view).
			if (navigationStackSize == 2) {

				switch (mode) {
				
				case PHOTOS:
					performAction(ACTION_TRACK_PAGE_VIEW_PHOTOS_HOME);
					break;
					
				case VIDEOS:
					performAction(ACTION_TRACK_PAGE_VIEW_VIDEOS_HOME);
					break;
					
				}

			}
			else {
				
				switch (mode) {
				
				case PHOTOS:
					performAction(ACTION_TRACK_PAGE_VIEW_PHOTOS);
					break;
					
				case VIDEOS:
					performAction(ACTION_TRACK_PAGE_VIEW_VIDEOS);
					break;
					
				}
				
			}
		
			// Responses still pending for the popped item land only on that item, because each
			// listener compares its item with the new top.
			navigationStack.pop();
			updateContent();
			
		}
		
		return handled;
		
	}
	
	/**
	 * Fills the gallery: the root asks for every album, an ALBUM item for the sub-albums of its
	 * id, and a SUBALBUM item requests nothing, so its gallery adapter stays empty.
	 */
	private void requestCurrentNavigationItemAlbums() {
		
		if (!navigationStack.empty()) {
			
			NavigationItem navigationItem = navigationStack.peek();
			
			if (navigationItem.type == NavigationItemType.ALBUM_LIST) {
				
				Session session = Session.getInstance();
				String token = session.getToken();
				String siteId = session.getSiteId();
				
				if (token != null || siteId != null) {
					
					// Update tasks counter
					++updateTasksCount;
					
					// Show the progress bar
					if (progressBar != null) {
						
						progressBar.setVisibility(View.VISIBLE);
						
					}
					
					Method method = null;
					AlbumListener albumListener = new AlbumListener();
					// The listener keeps the item that asked, so the response is stored there even
					// if the stack changes before it arrives.
					albumListener.navigationItem = navigationItem;
					
					switch (mode) {
					
					case PHOTOS:
						method = new GetAlbumsPhotos(albumListener,
								token,
								siteId);
						break;
						
					case VIDEOS:
						method = new GetAlbumsVideos(albumListener,
								token,
								siteId);
						break;
						
					}
					
					if (method != null) {
						
						// Hit the API
						method.execute();
						
					}
					
				}
				
			}
			else if (navigationItem.type == NavigationItemType.ALBUM) {
				
				// Request the sub-albums of the current album
				
				Session session = Session.getInstance();
				String token = session.getToken();
				String siteId = session.getSiteId();
				
				if (token != null || siteId != null) {
					
					// Set from the tapped album's album_id in AlbumItemClicked; without it no
					// request is made and the counter is left untouched.
					String albumId = navigationItem.collectionInfo.getCollectionId();
					
					if (albumId != null) {
						
						// Update tasks counter
						++updateTasksCount;
						
						// Show the progress bar
						if (progressBar != null) {
							
							progressBar.setVisibility(View.VISIBLE);
							
						}
						
						Method method = null;
						AlbumListener albumListener = new AlbumListener();
						albumListener.navigationItem = navigationItem;
						
						switch (mode) {
						
						case PHOTOS:
							method = new GetSubAlbumsPhotos(albumListener,
									token,
									siteId,
									albumId,
									false);
							break;
							
						case VIDEOS:
							method = new GetSubAlbumsVideos(albumListener,
									token,
									siteId,
									albumId);
							break;
							
						}
						
						if (method != null) {
							
							// Hit the API
							method.execute();
							
						}
						
					}
					
				}
								
			}
			
		}
		
	}
	
	/**
	 * Fills the grid: the root asks for the latest uploads, while ALBUM and SUBALBUM items ask for
	 * the first page of their album's items.
	 */
	private void requestCurrentNavigationItemCollection() {
		
		if (!navigationStack.empty()) {
			
			NavigationItem navigationItem = navigationStack.peek();
			Session session = Session.getInstance();
			String token = session.getToken();
			String siteId = session.getSiteId();
				
			if (token != null || siteId != null) {
				
				if (navigationItem.type == NavigationItemType.ALBUM_LIST) {
					
					// Update tasks counter
					++updateTasksCount;
					
					// Show the progress bar
					if (progressBar != null) {
						
						progressBar.setVisibility(View.VISIBLE);
						
					}
					
					// Hide the empty text
					if (gridView != null) {
						
						// Blanked while loading so the no-items text does not show before data
						// arrives; UpdateCollectionListener restores it once the counter reaches
						// zero.
						TextView emptyTextView = (TextView)gridView.getEmptyView();
						emptyTextView.setText(null);
						
					}
					
					Method method = null;
					UpdateCollectionListener updateCollectionListener
						= new UpdateCollectionListener();
					updateCollectionListener.navigationItem = navigationItem;
					
					switch (mode) {
					
					case PHOTOS:
						method = new GetLastPhotosUploaded(updateCollectionListener,
								token,
								siteId,
								100);
						break;
						
					case VIDEOS:
						method = new GetLastVideosUploaded(updateCollectionListener,
								token,
								siteId);
						break;
						
					}
					
					if (method != null) {
						
						// Hit the API
						method.execute();
					
					}
					
				}
				else {
					
					// Covers both ALBUM and SUBALBUM items; paging continues later from
					// onLastItemView using the same album id.
					String albumId = navigationItem.collectionInfo.getCollectionId();
					
					if (albumId != null) {
						
						// Update tasks counter
						++updateTasksCount;
						
						// Show the progress bar
						if (progressBar != null) {
							
							progressBar.setVisibility(View.VISIBLE);
							
						}
						
						// Hide the empty text
						if (gridView != null) {
							
							TextView emptyTextView = (TextView)gridView.getEmptyView();
							emptyTextView.setText(null);
							
						}
						
						Method method = null;
						UpdateCollectionListener updateCollectionListener
							= new UpdateCollectionListener();
						updateCollectionListener.navigationItem = navigationItem;
						
						switch (mode) {
						
						case PHOTOS:
							method = new GetPhotosAlbum(updateCollectionListener,
									token,
									siteId,
									albumId,
									1); // First page
							break;
							
						case VIDEOS:
							method = new GetVideosAlbum(updateCollectionListener,
									token,
									siteId,
									albumId,
									1); // First page
							break;
							
						}
						
						if (method != null) {
							
							// Hit the API
							method.execute();
							
						}
						
					}
					
				}
				
			}
			
		}
		  
	}
	
	/**
	 * The detail activity gets its mode, collection and starting index through static fields set
	 * just before startActivity, not through intent extras.
	 */
	private void startMultimediaDetailActivity(int startAtIndex) {
		
		if (!navigationStack.empty()) {
			
			Context context = getActivity();
			
			if (context != null) {
				
				Intent intent = new Intent(context, MultimediaDetailActivity.class);
				
				switch (mode) {
				
				case PHOTOS:
					MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;
					break;
					
				case VIDEOS:
					MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.VIDEO;
					break;
					
				}
				
				NavigationItem navigationItem = navigationStack.peek();
				MultimediaDetailActivity.collectionInfoParameter
					= navigationItem.collectionInfo;
				// startAtIndex is the tapped grid position, so it indexes the collection array
				// shared by the grid adapter and collectionInfo.
				MultimediaDetailActivity.startAtIndexParameter
					= startAtIndex;
				startActivity(intent);
				
			}
			
		}
		
	}
	
	/**
	 * Chooses the HOME action when the root album list is on top and the plain action for any
	 * album or sub-album level.
	 */
	private void trackGoogleAnalyticsPageView() {
		
		if (!navigationStack.empty()) {
			
			NavigationItem navigationItem = navigationStack.peek();
			
			if (navigationItem.type == NavigationItemType.ALBUM_LIST) {

				switch (mode) {
				
				case PHOTOS:
					performAction(ACTION_TRACK_PAGE_VIEW_PHOTOS_HOME);
					break;
					
				case VIDEOS:
					performAction(ACTION_TRACK_PAGE_VIEW_VIDEOS_HOME);
					break;
					
				}

			}
			else {
				
				switch (mode) {
				
				case PHOTOS:
					performAction(ACTION_TRACK_PAGE_VIEW_PHOTOS);
					break;
					
				case VIDEOS:
					performAction(ACTION_TRACK_PAGE_VIEW_VIDEOS);
					break;
					
				}
				
			}

		}
		
	}
	
	/**
	 * Rebinds every view to the top item; counts of zero clear their labels instead of showing 0,
	 * and each view is skipped while still null.
	 */
	private void updateContent() {
		
		if (!navigationStack.empty()) {
			
			Context context = getActivity();
			
			NavigationItem navigationItem = navigationStack.peek();
			
			if (nameTextView != null) {
				
				nameTextView.setText(navigationItem.albumName);
				
			}
			
			if (subalbumsTextView != null) {
				
				if (navigationItem.subalbumRecords > 0) {
					
					subalbumsTextView.setText(Integer.toString(navigationItem.subalbumRecords));
					
				}
				else {
					
					subalbumsTextView.setText(null);
					
				}
				
			}
			
			if (albumsTextView != null) {
				
				if (navigationItem.subalbumRecords > 0 && context != null) {
					
					// TODO: translate singular album
					albumsTextView.setText(context.getResources()
							.getQuantityString(R.plurals.albums,
									navigationItem.subalbumRecords));
					
				}
				else {
					
					albumsTextView.setText(null);
					
				}
				
			}
			
			// Holds 0 until UpdateCollectionListener stores the response's records value, so the
			// labels stay empty before the first load.
			int records = navigationItem.collectionInfo.getRecords();
			
			if (recordsTextView != null) {
				
				if (records > 0) {
					
					recordsTextView.setText(Integer.toString(records));
					
				}
				else {
					
					recordsTextView.setText(null);
					
				}
				
			}
			
			if (itemsTextView != null) {
				
				if (records > 0) {
					
					switch (mode) {
					
					case PHOTOS:
						// TODO: translate singular photo
						itemsTextView.setText(context.getResources()
								.getQuantityString(R.plurals.photos, records));
						break;
						
					case VIDEOS:
						// TODO: translate singular video
						itemsTextView.setText(context.getResources()
								.getQuantityString(R.plurals.videos, records));
						break;
					
					}
					
				}
				else {
					
					itemsTextView.setText(null);
					
				}
				
			}
			
			if (gallery != null) {
				
				// Shown again on each rebind (for example after back) except for sub-albums;
				// AlbumListener hides it later when an album list has fewer than two entries.
				if (navigationItem.type != NavigationItemType.SUBALBUM) {
					
					gallery.setVisibility(View.VISIBLE);
					
				}
				else {
					
					gallery.setVisibility(View.GONE);
					
				}
				
				// Rebinding the gallery restarts it from the top item's adapter, and the alpha
				// animation fades it in each time.
				gallery.setAdapter(navigationItem.albumGalleryAdapter);
				
				Animation galleryAnimation = AnimationUtils.loadAnimation(context,
						R.anim.alpha);
				gallery.startAnimation(galleryAnimation);
				
			}
			
			if (gridView != null) {
				
				// The collection adapter also serves as the grid's scroll listener, and this item
				// is registered as that adapter's bounds listener.
				gridView.setAdapter(navigationItem.collectionAdapter);
				gridView.setOnScrollListener(navigationItem.collectionAdapter);
			    
			}
			
		}
		
	}
	
	/**
	 * A navigation item is a screen of the navigation stack.
	 * It has a navigation type which can be {@link NavigationItemType#ALBUM_LIST},
	 * {@link NavigationItemType#ALBUM} or
	 * {@link NavigationItemType#SUBALBUM}.
	 * 
	 * @see MultimediaAlbumFragment.NavigationItemType
	 */
	private class NavigationItem implements OnAdapterBoundsListener {
		
		/**
		 * Stays ALBUM_LIST for roots; AlbumItemClicked overwrites it after construction for deeper
		 * levels.
		 */
		NavigationItemType type = NavigationItemType.ALBUM_LIST;
		
		/**
		 * Starts as the gallery title for the mode and is replaced by the tapped album's
		 * album_name unless that reads "null".
		 */
		String albumName = null;
		
		/**
		 * Set by AlbumListener from the response's records value; the sub-album labels stay empty
		 * while it is 0.
		 */
		int subalbumRecords = 0;
		
		/**
		 * Holds the album id, total record count, loaded collection array and last loaded page;
		 * the same object is handed to the detail activity.
		 */
		CollectionInfo collectionInfo = new CollectionInfo();
		
		MultimediaAlbumGalleryAdapter albumGalleryAdapter
			= new MultimediaAlbumGalleryAdapter();
		
		MultimediaCollectionAdapter collectionAdapter;
		
		/**
		 * Reads the fragment's current mode, so an item keeps the mode that was active when it was
		 * built.
		 */
		public NavigationItem(Context context) {
			
			if (mode == Mode.VIDEOS) {
				
				albumGalleryAdapter.setMode(MultimediaAlbumGalleryAdapter.Mode.VIDEOS);
				
			}
			
			collectionAdapter = new MultimediaCollectionAdapter(context);
			// Bounds events from this item's own adapter come back to this item, so paging uses
			// this item's collectionInfo even if it is no longer on top.
			collectionAdapter.setOnAdapterBoundsListener(this);
			
			switch (mode) {
			
			case PHOTOS:
				albumName = context.getString(R.string.photo_gallery);
				break;
				
			case VIDEOS:
				albumName = context.getString(R.string.video_gallery);
				break;
				
			}
			
		}

		/**
		 * Automatically called when the first item of the collection adapter
		 * is on screen.
		 */
		public void onFirstItemView(BaseAdapter adapter) {
			
			// Unused event
			
		}

		/**
		 * Automatically called when the last item of the collection adapter
		 * is on screen.
		 */
		public void onLastItemView(BaseAdapter adapter) {
			
			// Check if we need to load other items
			
			int itemCount = collectionAdapter.getCount();
			// The collection adapter array is connected to the current
			// collection and it is updated at the same time it changes;
			// see UpdateCollectionListener
			
			if (itemCount < collectionInfo.getRecords()) {
				
				// Reached only when fewer items are loaded than the reported total; for example,
				// with pages 1 and 2 loaded and records still higher than the item count, page 3
				// is requested.
				Session session = Session.getInstance();
				String token = session.getToken();
				String siteId = session.getSiteId();
				
				if (token != null || siteId != null) {
					
					String albumId = collectionInfo.getCollectionId();
					
					if (albumId != null) {
						
						// Update tasks counter
						++updateTasksCount;
						
						// Show the progress bar
						if (progressBar != null) {
							
							progressBar.setVisibility(View.VISIBLE);
							
						}
						
						Method method = null;
						LastPageCollectionListener lastPageCollectionListener
							= new LastPageCollectionListener();
						// Scrolling to the end again before the answer arrives can request the
						// same page twice; LastPageCollectionListener drops the repeated page by
						// its page check.
						lastPageCollectionListener.navigationItem = this;
						
						switch (mode) {
						
						case PHOTOS:
							method = new GetPhotosAlbum(lastPageCollectionListener,
									token,
									siteId,
									albumId,
									collectionInfo.getCurrentLastPage() + 1); // Next page
							break;
							
						case VIDEOS:
							method = new GetVideosAlbum(lastPageCollectionListener,
									token,
									siteId,
									albumId,
									collectionInfo.getCurrentLastPage() + 1); // Next page
							break;
							
						}
						
						if (method != null) {
							
							// Hit the API
							method.execute();
							
						}
						
					}
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Matches stack depth: ALBUM_LIST at size 1, ALBUM at size 2, SUBALBUM at size 3.
	 */
	private enum NavigationItemType {
		
		ALBUM_LIST,
		ALBUM,
		SUBALBUM
		
	}
	
	/**
	 * Handles the first load of an item's grid, storing the total, the collection and page 1 in
	 * the item that asked, whether or not it is still shown.
	 */
	private class UpdateCollectionListener implements Method.OnMethodResponseListener {
		
		NavigationItem navigationItem;
		
		public void onMethodResponse(Method method, JSONObject result) {

			if (updateTasksCount > 0) {
				
				--updateTasksCount;
				
			}
			
			// The no-items text comes back only when no other request is outstanding, so a load
			// still in flight keeps it blank.
			if (updateTasksCount == 0) {
				
				if (progressBar != null) {
					
					progressBar.setVisibility(View.GONE);
					
				}
			
				// Show the empty text
				if (gridView != null) {
					
					TextView emptyTextView = (TextView)gridView.getEmptyView();
					
					switch (mode) {
					
					case PHOTOS:
						emptyTextView.setText(R.string.no_photos);
						break;
						
					case VIDEOS:
						emptyTextView.setText(R.string.no_videos);
						break;
					
					}
					
				}
				
			}
			
			// If the fragment is detached, getActivity() returns null and the response is dropped,
			// though the counter has already been decremented.
			Context context = getActivity();
			
			if (context != null) {
				
				// Process the response
				JSONObject jsonObject = ResponseParser.getJSONObjectDataOrToastError(
						context,
						result);
				
				if (jsonObject != null) {
					
					// A missing records value counts as 0, which clears the count labels and stops
					// onLastItemView from paging.
					int records = jsonObject.optInt("records", 0);
					navigationItem.collectionInfo.setRecords(records);
					
					navigationItem.collectionAdapter.setArray(
							jsonObject.optJSONArray("collection"));
					
					// This is fundamental, because the adapter shares the same
					// array we use to store the current collection to show
					navigationItem.collectionInfo.setCollection(
							navigationItem.collectionAdapter.getArray());
					// Resets paging, so LastPageCollectionListener next accepts only page 2.
					navigationItem.collectionInfo.setCurrentLastPage(1); // Set the first page
					
					// Check if the response was for the current navigation
					// item; otherwise, it was requested but not needed
					// anymore
					if (!navigationStack.empty()) {

						NavigationItem _navigationItem = navigationStack.peek();

						// Compared by reference; every tap builds a new item, so a response for a
						// popped screen never matches the top.
						if (navigationItem == _navigationItem) {

							// The response was for the current navigation item

							if (recordsTextView != null) {
								
								if (records > 0) {
									
									recordsTextView.setText(Integer.toString(records));
									
								}
								else {
									
									recordsTextView.setText(null);
									
								}
								
							}
							
							if (itemsTextView != null) {
								
								if (records > 0) {
									
									if (mode == Mode.VIDEOS) {
										// TODO: translate singular video
										itemsTextView.setText(context.getResources()
												.getQuantityString(R.plurals.videos,
														records));
									}
									else {
										// TODO: translate singular photo
										itemsTextView.setText(context.getResources()
												.getQuantityString(R.plurals.photos,
														records));
									}
									
								}
								else {
									
									itemsTextView.setText(null);
									
								}
								
							}
							
						}

					}
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Handles album and sub-album lists, filling the gallery adapter and sub-album count of the
	 * item that asked.
	 */
	private class AlbumListener implements Method.OnMethodResponseListener {
		
		NavigationItem navigationItem;

		public void onMethodResponse(Method method, JSONObject result) {

			if (updateTasksCount > 0) {
				
				--updateTasksCount;
				
			}
			
			if (progressBar != null) {
				
				if (updateTasksCount == 0) {
					
					progressBar.setVisibility(View.GONE);
					
				}
				
			}
			
			Context context = getActivity();
			
			if (context != null) {
				
				// Process the response
				JSONObject jsonObject = ResponseParser.getJSONObjectDataOrToastError(
						context,
						result);
				
				if (jsonObject != null) {

					// The count shown in the labels comes from records, not from the length of the
					// collection array.
					navigationItem.subalbumRecords = jsonObject.optInt("records", 0);
					
					JSONArray collection = jsonObject.optJSONArray("collection");
					navigationItem.albumGalleryAdapter.setArray(collection);
					
					int collectionLength = 0;
					
					if (collection != null) {
						
						collectionLength = collection.length();
						
					}
					
					// Check if the response was for the current navigation item;
					// otherwise, it was requested but not needed anymore
					if (!navigationStack.empty()) {
						
						NavigationItem _navigationItem = navigationStack.peek();

						if (navigationItem == _navigationItem) {
							
							// The response was for the current navigation item
							
							Animation galleryAnimation = AnimationUtils.loadAnimation(context,
									R.anim.alpha);
							
							// With zero or one album the gallery is hidden, since updateContent
							// had made it visible; with two or more it fades in. For example, an
							// album with a single sub-album shows no gallery.
							if (gallery != null) {
								
								// ... but do not show it in case it contains 1 or 0 albums
								if (collectionLength > 1) {
									
									gallery.startAnimation(galleryAnimation);
									
								}
								else {
									
									// Hide the gallery
									gallery.setVisibility(View.GONE);
									
								}

							}
							
							if (subalbumsTextView != null) {
								
								if (navigationItem.subalbumRecords > 0) {
									
									subalbumsTextView.setText(Integer.toString(navigationItem.subalbumRecords));
									
								}
								else {
									
									subalbumsTextView.setText(null);
									
								}
								
							}
							
							if (albumsTextView != null) {
								
								if (navigationItem.subalbumRecords > 0 && context != null) {
									
									// TODO: translate singular album
									albumsTextView.setText(context.getResources()
											.getQuantityString(R.plurals.albums,
													navigationItem.subalbumRecords));
									
								}
								else {
									
									albumsTextView.setText(null);
									
								}
								
							}

						}

					}
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Appends a later page to the grid of the item that requested it, into the adapter's own
	 * array, which collectionInfo also holds, so the detail activity sees the added items.
	 */
	private class LastPageCollectionListener implements Method.OnMethodResponseListener {
		
		NavigationItem navigationItem;
		
		public void onMethodResponse(Method method, JSONObject result) {
			
			if (updateTasksCount > 0) {
				
				--updateTasksCount;
				
			}
			
			if (progressBar != null) {
				
				if (updateTasksCount == 0) {
					
					progressBar.setVisibility(View.GONE);
					
				}
				
			}
			
			Context context = getActivity();
			
			if (context != null) {
				
				// Process the response
				JSONObject jsonObject = ResponseParser.getJSONObjectDataOrToastError(
						context,
						result);
				
				if (jsonObject != null) {
					
					int page = 0;
					
					// The page number is read back from the request object itself, since only
					// GetPhotosAlbum and GetVideosAlbum carry one; any other method ends the
					// handler here.
					if (method instanceof GetPhotosAlbum) {
				
						GetPhotosAlbum getPhotosAlbum = (GetPhotosAlbum)method;
						page = getPhotosAlbum.getPage();

					}
					else if (method instanceof GetVideosAlbum) {
						
						GetVideosAlbum getVideosAlbum = (GetVideosAlbum)method;
						page = getVideosAlbum.getPage();
						
					}
					else {
						
						return;
						
					}
					
					// Accepts only the page right after the last one loaded: with last page 2, a
					// response for page 3 is appended and becomes the last page, while a repeated
					// or out-of-order page is ignored.
					if (page == navigationItem.collectionInfo.getCurrentLastPage() + 1) {
					
						// Everything seems regular
						navigationItem.collectionInfo.setCurrentLastPage(page);
						
						JSONArray receivedCollection
							= jsonObject.optJSONArray("collection");
						
						if (receivedCollection != null) {
							
							JSONArray collection = navigationItem.collectionAdapter.getArray();
							int receivedCollectionLength = receivedCollection.length();
							
							for (int i = 0; i < receivedCollectionLength; ++i) {
								
								// Each received object is added to the end in order, so grid
								// positions of items already loaded do not change.
								collection.put(receivedCollection.optJSONObject(i));
								
							}
							
							navigationItem.collectionAdapter.notifyDataSetChanged();
							
						}
					
					}
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Pushes an album level, then a sub-album level; taps are ignored while any request is pending
	 * and once three levels are shown.
	 */
	private class AlbumItemClicked implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			if (updateTasksCount <= 0) {
				
				Context context = getActivity();
				
				if (context != null) {
					
					int navigationStackSize = navigationStack.size();
					
					if (navigationStackSize != 0 && navigationStackSize < 3) {
						
						NavigationItem currentNavigationItem = navigationStack.peek();
						int count = currentNavigationItem.albumGalleryAdapter.getCount();
						
						// Ignore positions outside the gallery adapter bounds
						if (position < count) {
							
							// Create the new navigation item, which contains a
							// sub-album list
							JSONObject album = (JSONObject)currentNavigationItem.albumGalleryAdapter.getItem(position);
							
							String albumId = album.optString("album_id");
							
							// An album_id that is a JSON null reads back as the text "null", and
							// such entries open nothing.
							if (!albumId.equals("null")) {
								
								NavigationItem navigationItem = new NavigationItem(context);
								
								// The type follows the current stack size: a tap on the root opens
								// an ALBUM, and a tap on an album opens a SUBALBUM.
								switch (navigationStackSize) {
								
								case 1:
									// It is an album
									navigationItem.type = NavigationItemType.ALBUM;
									break;
								
								case 2:
									// It is a subalbum
									navigationItem.type = NavigationItemType.SUBALBUM;
									break;
								
								}
								
								navigationItem.collectionInfo.setCollectionId(albumId);
								
								String albumName = album.optString("album_name");
								
								if (!albumName.equals("null")) {
									
									navigationItem.albumName = albumName;
									
								}
								
								// Pushed first because tracking, rebinding and both requests all
								// act on the top of the stack.
								navigationStack.push(navigationItem);
								
								// Update the fragment with the new navigation
								// item
								trackGoogleAnalyticsPageView();
								updateContent();
								requestCurrentNavigationItemAlbums();
								requestCurrentNavigationItemCollection();
								
							}
																
						}
						
					}
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Opens the detail view at the tapped grid position, with no check for requests still pending.
	 */
	private class CollectionItemClicked implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			startMultimediaDetailActivity(position);
		
		}
		
	}

}
