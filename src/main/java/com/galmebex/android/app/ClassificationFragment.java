package com.galmebex.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.match.GetClassification;
import com.galmebex.android.widget.ClassificationAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/** A fragment that shows the competition classification. */
public class ClassificationFragment extends GalmebexFragment
{
	/** Event listener for method responses. */
	private class ClassificationListener implements Method.OnMethodResponseListener
	{
		@Override
		public void onMethodResponse(Method method, JSONObject responseData)
		{
			// Cleared first so that a new update can start even after an error response. The views
			// are null while no view exists.
			updating = false;

			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			if (listView != null)
				listView.getEmptyView().setVisibility(View.VISIBLE);
			
			// On an error, the adapter keeps the rows it already showed.
			JSONArray classification = ResponseParser.getJSONArrayDataOrToastError(getActivity(), responseData);
			if (classification != null)
				classificationAdapter.setArray(classification);
		}
	}
	
	/** Whether or not the data set is being updated. */
	private boolean updating = false;
	
	private ClassificationAdapter classificationAdapter;
	private CharSequence competitionName;
	private TextView competitionTextView;
	private ProgressBar progressBar;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retain instance across configuration changes
		setRetainInstance(true);
		
		// With the instance retained, the adapter and the updating flag survive rotation, and a
		// pending request's listener still refers to this instance.
		classificationAdapter = new ClassificationAdapter();
		
		// Restores the name when the fragment is recreated from saved state; the key must match
		// the one written in onSaveInstanceState.
		if (savedInstanceState != null)
			competitionName = savedInstanceState.getCharSequence("competitionName");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Manually inflate the view
		View view = inflater.inflate(R.layout.classification, container, false);
		
		competitionTextView = (TextView)view.findViewById(R.id.competition);
		competitionTextView.setText(competitionName);

		listView = (ListView)view.findViewById(R.id.list);
		// Set basic empty view
		listView.setEmptyView(view.findViewById(R.id.empty));
		listView.setAdapter(classificationAdapter);
		
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		
		// A request still in flight when the view is rebuilt keeps the progress bar shown instead
		// of the empty view.
		if (updating)
		{
			progressBar.setVisibility(View.VISIBLE);
			listView.getEmptyView().setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    
	    outState.putCharSequence("competitionName", competitionName);
	}
	
	/**
	 * Gets the classification data for the given competition ID and updates 
	 * the team classification list view.
	 * 
	 * @param token the token to request the data with or null.
	 * @param siteId the ID of the site to show the data of or null.
	 * @param competitionId the ID of the competition to show the data of.
	 * @param competitionName the name of the competition to show the data of or null if not available.
	 * @return whether or not the update was started.
	 */
	public boolean update(String token, String siteId, String competitionId, String competitionName)
	{		
		// Test if it is already updating
		if (!updating && (token != null || siteId != null) && competitionId != null)
		{
			updating = true;
			
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			if (listView != null)
				listView.getEmptyView().setVisibility(View.GONE);
			
			// Show competition name
			this.competitionName = competitionName;

			if (competitionTextView != null)
				competitionTextView.setText(competitionName);

			// Start method
			GetClassification method = new GetClassification(new ClassificationListener(), token, siteId, competitionId);
			method.execute();

			return true;
		}

		return false;
	}
	
	/** 
	 * Gets whether or not the classification is actually updating.
	 * 
	 * @return whether or not the classification is actually updating.
	 */
	public boolean isUpdating()
	{
		return updating;
	}
}
