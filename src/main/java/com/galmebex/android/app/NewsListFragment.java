/*
 * Shows the news collection as a paged list. Page 1 loads on resume when the list is empty, and
 * each later page loads when the adapter reports its last item was shown. Loaded items live in the
 * adapter's JSONArray, which is also set as collectionInfo's collection, so holders of
 * getCollectionInfo() read and extend the same array. The updating flag allows one GetList at a
 * time, and ListListener clears it before anything else. The hosting activity must implement
 * AdapterView.OnItemClickListener and receives every item click.
 */
package com.galmebex.android.app;

import android.content.Context;
import android.os.Bundle;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.news.GetList;
import com.galmebex.android.widget.NewsAdapter;
import com.galmebex.android.widget.OnAdapterBoundsListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListFragment extends GalmebexFragment {
	
	/**
	 * True while a GetList is outstanding. loadNewsPage sends nothing while it is set, and
	 * onCreateView uses it to show the spinner if a load is already running when the views are
	 * built.
	 */
	private boolean updating = false;
	private CollectionInfo collectionInfo = new CollectionInfo();
	private ListView listView;
	private View listFooterView;
	private ProgressBar progressBar;
	private NewsAdapter newsAdapter = new NewsAdapter();
	private AdapterView.OnItemClickListener onItemClickListener = null;
	/**
	 * Forwards list clicks to the activity captured in onAttach.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(parent, view, position, id);
			}
		}
	};
	// Loads the next page when the end of the list is reached
	private OnAdapterBoundsListener newsAdapterBoundsListener = new OnAdapterBoundsListener() {
		@Override
		public void onLastItemView(BaseAdapter adapter) {
			// Shows the footer spinner and asks for the next page while fewer items are loaded
			// than records reports (for example, 20 of 45). Otherwise it removes the footer.
			int local = newsAdapter.getCount();
			int remote = collectionInfo.getRecords();
			if (local >= remote) {
				if (listView != null) {
					listView.removeFooterView(listFooterView);
				}
			}
			else {
				if (local < remote) {
					if (listView != null) {
						if (listView.getFooterViewsCount() == 0) {
							listView.addFooterView(listFooterView);
						}
					}
				}
				// Repeated calls while a page is loading are ignored by the updating check in
				// loadNewsPage.
				loadNewsPage(collectionInfo.getCurrentLastPage() + 1);
			}
		}
		@Override
		public void onFirstItemView(BaseAdapter adapter) {}
	};
	
	private class ListListener implements Method.OnMethodResponseListener {
		
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Cleared before any other check, so a dropped or failed response still allows the
			// next request.
			updating = false;
			Context context = getActivity();
			if (context != null) {
				final int page = ((GetList) method).getPage();
				if (page == 1) {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if (listView != null) {
						listView.getEmptyView().setVisibility(View.VISIBLE);
					}
				}
				else if (page != collectionInfo.getCurrentLastPage() + 1) {
					return;
				}
				JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
				if (data != null) {
					collectionInfo.setCurrentLastPage(page);
					collectionInfo.setRecords(data.optInt("records", 0));
					if (page == 1) {
						// The shared collection is pointed at the adapter's own array. Pages
						// appended later, here or by another holder of collectionInfo, then land
						// in the array the list shows.
						newsAdapter.setArray(data.optJSONArray("collection"));
						collectionInfo.setCollection(newsAdapter.getArray());
					}
					else {
						JSONArray currentArray = newsAdapter.getArray();
						JSONArray dataArray = data.optJSONArray("collection");
						if (dataArray != null) {
							int dataArrayLength = dataArray.length();
							for (int i = 0; i < dataArrayLength; i++) {
								currentArray.put(dataArray.optJSONObject(i));
							}
							newsAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	};
	
	public CollectionInfo getCollectionInfo() {
		return collectionInfo;
	}
	
	public void notifyDataSetChanged() {
		newsAdapter.notifyDataSetChanged();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.news_list, container, false);
        listFooterView = inflater.inflate(R.layout.list_footer_progress, null);
        listView = (ListView) v.findViewById(R.id.list);
        // The footer is added before setAdapter and removed right after. On older platform
        // versions, ListView only supports footers if one exists when the adapter is set, and this
        // lets onLastItemView add the footer later.
        listView.addFooterView(listFooterView, null, false);
        listView.setEmptyView(v.findViewById(R.id.empty));
        listView.setAdapter(newsAdapter);
        listView.removeFooterView(listFooterView);
        listView.setFooterDividersEnabled(false);
        listView.setOnScrollListener(newsAdapter);
        listView.setOnItemClickListener(itemClickListener);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        if (updating) {
        	progressBar.setVisibility(View.VISIBLE);
        	listView.getEmptyView().setVisibility(View.GONE);
        }
        return v;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is loaded, so returning to the fragment keeps the pages already
		// fetched.
		if (newsAdapter.getCount() == 0) {
			loadNewsPage(1);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnItemClickListener. Otherwise attaching fails with
			// a ClassCastException that names the activity.
			onItemClickListener = (AdapterView.OnItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnItemClickListener");
		}
		newsAdapter.setOnAdapterBoundsListener(newsAdapterBoundsListener);
	}
	
	/**
	 * Sends a GetList for page p unless one is outstanding or the session has neither a token nor
	 * a site id, and returns whether it was sent. For page 1 it also shows the spinner and hides
	 * the empty view. A page view is tracked for each request sent.
	 */
	private boolean loadNewsPage(int p) {
		boolean sent = false;
		if (!updating) {
			Session session = Session.getInstance();
			String token = session.getToken();
			String siteId = session.getSiteId();
			if (token != null || siteId != null) {
				updating = true;
				if (p == 1) {
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					if (listView != null) {
						listView.getEmptyView().setVisibility(View.GONE);
					}
				}
				GetList getList = new GetList(new ListListener(), session.getToken(), session.getSiteId(), p);
				getList.execute();
				performAction(ACTION_TRACK_PAGE_VIEW);
				sent = true;
			}
		}
		return sent;
	}
}
