/*
 * Shows one album's photos in a grid under a header with the album name and photo count, loading
 * them page by page. update(albumId) copies the session token and site id and sends a page-1
 * request, and UpdatePhotosListener either replaces the grid's items or merges the fresh first
 * page ahead of the items already shown. When the grid reaches its last item,
 * PhotosAdapterBoundsListener asks for the page after CollectionInfo's current last page while
 * fewer items are shown than the reported record count, and LastPagePhotosListener appends the
 * unseen items. Both listeners share collectionInfo, the adapter's array and the two in-flight
 * flags, and drop replies for an album other than the current one.
 */
package com.galmebex.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.photos.GetPhotosAlbum;
import com.galmebex.android.widget.MultimediaCollectionAdapter;
import com.galmebex.android.widget.OnAdapterBoundsListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchPhotosFragment extends GalmebexFragment {

	private static final String TAG = "PhotosFragment";

	private static final boolean DEBUG = false;

	public static final int HORIZONTAL_SPACING_DPI = 3;

	private TextView nameTextView;

	private TextView recordsTextView;

	private TextView photosTextView;

	private ProgressBar progressBar;

	private GridView gridView;

	private MultimediaCollectionAdapter collectionAdapter;

	/**
	 * True while a page-1 request from update is in flight; update refuses a new request until a
	 * reply clears it.
	 */
	private boolean updating = false;

	/**
	 * True while a next-page request is in flight; each kind of reply hides the progress bar only
	 * when the other kind of request is not pending.
	 */
	private boolean updatingLastPage = false;

	/**
	 * Zero until the first reply that carries data; afterwards the time of the latest such reply,
	 * read through getLastUpdatedTimeMillis.
	 */
	private long lastUpdatedTimeMillis = 0;

	/**
	 * Copied from the session by update and reused for every next-page request of the same album.
	 */
	private String token = null;

	private String siteId = null;
	
	private String name = null;

	/**
	 * Holds the current album id, its reported record count, the shown collection and the last
	 * page loaded; the same object is handed to the detail screen on a click.
	 */
	private CollectionInfo collectionInfo = new CollectionInfo();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is made here rather than in onCreateView, so it and its loaded items outlive
		// the grid view when the view is rebuilt.
		this.collectionAdapter = new MultimediaCollectionAdapter(getActivity());
		// Reaching the grid's last item through this listener is what triggers loading the next
		// page.
		this.collectionAdapter.setOnAdapterBoundsListener(new PhotosAdapterBoundsListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.match_photos, null, false);
		Context context = getActivity();
		
		// The header is filled from stored state because replies can arrive while no view exists;
		// the listeners null-check these views for the same reason.
		this.nameTextView = (TextView) view.findViewById(R.id.name);
		this.nameTextView.setText(this.name);
		
		this.recordsTextView = (TextView) view.findViewById(R.id.records);
		int records = this.collectionInfo.getRecords();
		this.recordsTextView.setText(Integer.toString(records));
		
		this.photosTextView = (TextView) view.findViewById(R.id.photos);
		// Chooses the plural form of the photos label that matches the record count.
		this.photosTextView.setText(context.getResources().getQuantityString(R.plurals.photos, records));

		this.gridView = (GridView) view.findViewById(R.id.grid);
		this.gridView.setAdapter(collectionAdapter);
		// The adapter also receives the grid's scroll events.
		this.gridView.setOnScrollListener(this.collectionAdapter);
		this.gridView.setOnItemClickListener(new CollectionItemClicked());
		this.gridView.setEmptyView(view.findViewById(R.id.empty));
		
		this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
		// A request still in flight when the view is rebuilt keeps the spinner showing until its
		// reply hides it.
		if (this.updating || this.updatingLastPage) {
			this.progressBar.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	/**
	 *
	 * @param albumId the album to load
	 * @return <code>true</code> if the update request is sent.
	 */
	public boolean update(String albumId) {
		// Returns false without sending anything when a page-1 request is already pending, when
		// albumId is null, or when the session has neither a token nor a site id.
		boolean ok = true;

		if (this.updating) {
			ok = false;
		}
		else if (albumId == null) {
			ok = false;
		}
		else {
			Session session = Session.getInstance();

			String token = session.getToken();
			String siteId = session.getSiteId();

			if (token != null || siteId != null) {
				this.updating = true;
				this.token = token;
				this.siteId = siteId;
				// Another album's photos are cleared, so its first page replaces them instead of
				// merging.
				if (this.collectionAdapter != null && !albumId.equals(this.collectionInfo.getCollectionId())) {
					this.collectionAdapter.setArray(new JSONArray());
				}
				// The album id is stored before sending, so each reply can be matched against it
				// and late replies for an earlier album are dropped.
				this.collectionInfo.setCollectionId(albumId);

				if (this.progressBar != null) {
					this.progressBar.setVisibility(View.VISIBLE);
				}

				UpdatePhotosListener updatePhotosListener = new UpdatePhotosListener();
				// The listener remembers which album it asked for, to compare with the current
				// album when the reply comes.
				updatePhotosListener.requestAlbumId = albumId;

				GetPhotosAlbum getPhotosAlbum = new GetPhotosAlbum(updatePhotosListener,
						token, siteId, albumId, 1);
				getPhotosAlbum.execute();
			}
			else {
				ok = false;
			}
		}

		return ok;

	}

	/**
	 * Loads the next page when the grid shows its last item.
	 */
	private class PhotosAdapterBoundsListener implements OnAdapterBoundsListener {

		@Override
		public void onFirstItemView(BaseAdapter adapter) {

		}

		@Override
		public void onLastItemView(BaseAdapter adapter) {

			// More is fetched only while fewer items are shown than the last reply's record count;
			// with records still 0 before any reply, nothing is requested.
			int itemCount = collectionAdapter.getCount();
			int records = collectionInfo.getRecords();

			if (itemCount < records && (token != null || siteId != null)) {

				String collectionId = collectionInfo.getCollectionId();

				if (collectionId != null) {

					// Repeated last-item events can send the same page twice;
					// LastPagePhotosListener keeps only the reply whose page is one past the
					// current last page.
					updatingLastPage = true;

					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}

					LastPagePhotosListener listener = new LastPagePhotosListener();
					listener.requestAlbumId = collectionId;
					
					GetPhotosAlbum request = new GetPhotosAlbum(listener, token, siteId,
							collectionId, collectionInfo.getCurrentLastPage() + 1);
					request.execute();

				}
			}
		}

	}

	/**
	 * Handles the page-1 reply: refreshes the header, then replaces or merges the grid's items.
	 */
	private class UpdatePhotosListener implements Method.OnMethodResponseListener {

		String requestAlbumId;

		@Override
		public void onMethodResponse(Method m, JSONObject response) {

			// Cleared before the album check, so even a reply for an abandoned album lets update
			// send again.
			updating = false;

			String albumId = collectionInfo.getCollectionId();

			if (requestAlbumId.equals(albumId)) {

				Context context = getActivity();

				if (context != null) {
					// The spinner stays while a next-page request is still pending.
					if (progressBar != null && !updatingLastPage) {
						progressBar.setVisibility(View.GONE);
					}

					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);

					if (data != null) {
						
						lastUpdatedTimeMillis = System.currentTimeMillis();

						// optString turns a JSON null into the text "null", which is mapped back
						// to null so the header shows no name.
						name = data.optString("album_name");
						
						if (name.equals("null")) {
							name = null;
						}
						
						if (nameTextView != null) {
							nameTextView.setText(name);
						}

						// A missing count becomes 0, which stops further paging until a later
						// reply sets it.
						int records = data.optInt("records", 0);
						collectionInfo.setRecords(records);
						
						if (recordsTextView != null) {
							recordsTextView.setText(Integer.toString(records));
						}

						if (photosTextView != null && context != null) {
							photosTextView.setText(context.getResources().getQuantityString(R.plurals.photos, records));
						}

						JSONArray collection = data.optJSONArray("collection");

						if (collection != null) {
							JSONArray currentCollection = collectionAdapter.getArray();
							int currentCollectionLength = currentCollection.length();

							// The array is replaced outright unless items are already shown in an
							// existing grid; then the reply is merged, or ignored when it is empty
							// or its last item lacks a photo_id.
							boolean replaceAll = true;

							if (currentCollectionLength != 0 && gridView != null && requestAlbumId.equals(albumId)) {

								int collectionLength = collection.length();

								if (collectionLength == 0) {
									replaceAll = false;
									
									lastUpdatedTimeMillis = System.currentTimeMillis();
								}
								else {
									JSONObject responseLastElem = collection.optJSONObject(collectionLength - 1);
									// The reply's last photo is looked for among the shown items
									// to find where the fresh first page overlaps what is already
									// shown.
									int responseLastId = responseLastElem.optInt("photo_id", -1);

									if (responseLastId != -1) {
										replaceAll = false;
										// Only the first min(reply length, shown count) positions
										// are searched, e.g. at most 3 of 5 shown items for a
										// 3-item reply.
										int lastPosition = collectionLength <= currentCollectionLength ? collectionLength
												: currentCollectionLength;
										int newPosition = -1;

										for (int i = 0; i < lastPosition; i++) {

											JSONObject element = currentCollection.optJSONObject(i);

											if (element != null) {
												int id = element.optInt("photo_id", -1);

												if (responseLastId == id) {
													newPosition = i;
													break;
												}
											}
										}

										// The old items that follow the matched one are appended.
										// Example: 5 shown and 3 received, the last of them old
										// item 1, gives the 3 received followed by old items 2 to 4.
										// Without a match none of the page was shown, so the page
										// alone is shown and paging starts over.
										if (newPosition == -1) {
											// Paging restarts after page 1, so the next last-item
											// event asks for page 2.
											collectionInfo.setCurrentLastPage(1);
										}
										else {
											for (int i = newPosition + 1; i < currentCollectionLength; i++) {
												collection.put(currentCollection.optJSONObject(i));
											}
										}
										
										collectionAdapter.setArray(collection);
										// collectionInfo is pointed at the adapter's array so both
										// describe the same items.
										collectionInfo.setCollection(collectionAdapter.getArray());
										
										lastUpdatedTimeMillis = System.currentTimeMillis();
										collectionAdapter.notifyDataSetChanged();
									}
									else {
										replaceAll = false;

										lastUpdatedTimeMillis = System.currentTimeMillis();
									}
								}
							}
							
							if (replaceAll) {
								collectionAdapter.setArray(collection);
								collectionInfo.setCollection(collectionAdapter.getArray());
								// A full replace means only page 1 is shown, so paging restarts
								// from it.
								collectionInfo.setCurrentLastPage(1);
								
								lastUpdatedTimeMillis = System.currentTimeMillis();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Handles a next-page reply: refreshes the count and appends that page's unseen photos.
	 */
	private class LastPagePhotosListener implements Method.OnMethodResponseListener {
		
		String requestAlbumId;

		@Override
		public void onMethodResponse(Method m, JSONObject response) {

			updatingLastPage = false;

			String albumId = collectionInfo.getCollectionId();

			if (requestAlbumId.equals(albumId)) {

				Context context = getActivity();

				if (context != null) {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);

					if (data != null) {
						
						lastUpdatedTimeMillis = System.currentTimeMillis();

						// The spinner stays while a page-1 request is still pending.
						if (progressBar != null && !updating) {
							progressBar.setVisibility(View.GONE);
						}

						int records = data.optInt("records", 0);
						collectionInfo.setRecords(records);
						
						if (recordsTextView != null) {
							recordsTextView.setText(Integer.toString(records));
						}

						if (photosTextView != null && context != null) {
							photosTextView.setText(context.getResources().getQuantityString(R.plurals.photos, records));
						}

						// The request object tells which page this reply is for, since replies are
						// matched by page number rather than by arrival order.
						GetPhotosAlbum getPhotosAlbum = (GetPhotosAlbum) m;
						int nextPage = getPhotosAlbum.getPage();

						// Only the page right after the last merged one is kept: with page 2
						// merged a page-3 reply is appended, while a second page-3 reply, or one
						// arriving after update reset paging to 1, is dropped.
						if (nextPage == collectionInfo.getCurrentLastPage() + 1) {

							// The page counts as merged even when the reply carries no collection
							// array.
							collectionInfo.setCurrentLastPage(nextPage);

							JSONArray newCollection = data.optJSONArray("collection");

							if (newCollection != null) {

								JSONArray currentCollection = collectionAdapter.getArray();
								int newCollectionLength = newCollection.length();

								// Items already shown are skipped: photos added since page 1
								// was merged push this page's first items into the shown ones.
								for (int i = 0; i < newCollectionLength; i++) {
									JSONObject elem = newCollection.optJSONObject(i);
									if (!isShown(currentCollection, "photo_id", elem.optInt("photo_id", -1))) {
										currentCollection.put(elem);
									}
								}

								// Redraws the grid after items were appended to the adapter's
								// array.
								collectionAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Opens the detail screen at the tapped photo.
	 */
	private class CollectionItemClicked implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Context context = getActivity();

			if (context != null && gridView != null) {

				Intent i = new Intent(context, MultimediaDetailActivity.class);
				// The detail activity takes its inputs from static fields, so they are set just
				// before startActivity; it gets this fragment's own CollectionInfo object and the
				// grid position as its start index.
				MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;
				MultimediaDetailActivity.collectionInfoParameter = collectionInfo;
				MultimediaDetailActivity.startAtIndexParameter = position;

				startActivity(i);
			}

		}

	}

	/**
	 * Tells callers whether a page-1 request is in flight.
	 */
	public boolean isUpdating() {
		return this.updating;
	}

	public long getLastUpdatedTimeMillis() {
		return this.lastUpdatedTimeMillis;
	}

}
