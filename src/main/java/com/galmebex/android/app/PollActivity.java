/*
 * Loads the current poll from the server, shows a voting form until the user has voted and a
 * results view after that, and submits votes. update() starts a GetCurrent request. Its listener
 * parses the reply into pollId, question, answers, votes and voted, then picks the form or the
 * results fragment. onVote() from the form sends a SendVote request, whose listener raises the
 * local counts and switches to results. Both fragments get this activity's answers list object, so
 * counts changed here are the ones they read. Across recreation the poll is carried in static
 * fields written in onSaveInstanceState() and read back once in onCreate().
 */
package com.galmebex.android.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.poll.GetCurrent;
import com.galmebex.android.api.poll.SendVote;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class PollActivity extends GalmebexActivity implements PollFormFragment.OnVoteListener {

	/**
	 * These hold the poll between onSaveInstanceState() and the next onCreate() that has a saved
	 * state; onCreate() copies them into the instance and resets them, so each saved copy is read
	 * once.
	 */
	private static String pollIdTransient=null;
	private static String questionTransient=null;
	private static ArrayList<PollAnswer> answersTransient=null;
	private static int votesTransient=0;
	private static boolean votedTransient=false;	
	
	private static final String FRAGMENT_FORM="form";
	private static final String FRAGMENT_RESULTS="results";
	
	private ProgressBar progressBar;

    /**
     * True while a GetCurrent request is pending; update() does nothing then, so repeated calls
     * start only one request.
     */
    private boolean updating=false;

    private String pollId=null;
	private String question=null;
	private ArrayList<PollAnswer> answers=new ArrayList<PollAnswer>();
	private int votes=0;
	private boolean voted=false;

	/**
	 * Returns true only when a request was started. It returns false when a request is already
	 * running or the activity is finishing. It also returns false when there is neither a token
	 * nor a site id, and in that case the activity finishes too.
	 */
	public boolean update() {
		boolean result=false;
		if(!updating && !isFinishing()) { 
			Session session=getSession();
			String token=session.getToken();
			String siteId=session.getSiteId();
			if(token==null && siteId==null) {
				finish();
			}
			else {
				updating=true;
				progressBar.setVisibility(View.VISIBLE);				
				GetCurrent getCurrent=new GetCurrent(new CurrentPollListener(),token, siteId);
				getCurrent.execute();
				result=true;
			}
		}
		return result;
	}
	
    private class CurrentPollListener implements Method.OnMethodResponseListener {    	
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Replies can arrive after the activity began finishing; they are then dropped without
			// touching any view.
			if(!isFinishing()) {			
				progressBar.setVisibility(View.GONE);				
				updating=false;							
				JSONObject data=ResponseParser.getJSONObjectDataOrToastError(PollActivity.this, response);
				if(data==null) {
					finish();
				}
				else {
					// optString() yields the text "null" for a JSON null value, so that text is
					// turned back into a real null here and for the question.
					pollId=data.optString("poll_id");
					if(pollId.equals("null")) {
						pollId=null;
					}
					question=data.optString("question");
					if(question.equals("null")) {
						question=null;
					}				
					JSONArray options=data.optJSONArray("options");
					// Any one of the three missing counts as no current poll: a toast says so and
					// the activity closes.
					if(pollId==null || question==null || options==null) {
						Toast.makeText(PollActivity.this, R.string.no_poll, Toast.LENGTH_LONG).show();
						finish();			
					}
					else    {
						// Options that are not objects, or whose answer_id or answer is JSON null,
						// are skipped, and negative counts become 0. For example, three options
						// where one has a null answer give two answers.
						answers.clear();
						int l=options.length();
						for(int i=0;i<l;i++) {
							JSONObject option=options.optJSONObject(i);
							if(option!=null) {
								String id=option.optString("answer_id");
								if(!id.equals("null")) {
									String text=option.optString("answer");
									if(!text.equals("null")) {
										int votes=option.optInt("num_votes");
										if(votes<0) {
											votes=0;
										}
										PollAnswer pollAnswer=new PollAnswer(id, text,votes);
										answers.add(pollAnswer);
									}
								}					
							}
						}
						// The total comes from the reply's own num_votes, not from summing the
						// answers.
						votes=data.optInt("num_votes");
						voted=data.optBoolean("already_voted");			
						
						if(!voted) {
							showForm();
						}
						else {
							showResults();
						}
					}
				}
			}
		}
	}

	@Override
	public void onVote(PollFormFragment pollFormFragment, PollAnswer pollAnswer) {
		// While the progress dialog is shown a vote is ignored, which keeps one SendVote in flight
		// at a time.
		if(!isFinishing() && !isActionProgresDialog()) {		
			if(pollAnswer!=null) {

				Session session=getSession();
				String token=session.getToken();
				// Without a token the login dialog is shown instead; onLogin() then reloads the
				// poll, and the user votes again from the new view.
				if(token==null) {
					showLoginDialog();
				}
				else {
					if(pollId!=null) {
						showActionProgresDialog(null);												
						String answerId=pollAnswer.getId();
						SendVote sendVote=new SendVote(new SendVoteListener(),token,pollId,answerId);
						sendVote.execute();
					}
				}
			}
		}
	}

	private class SendVoteListener implements Method.OnMethodResponseListener {	
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if(!isFinishing()) {							
				hideActionProgresDialog();
				int statusCode=ResponseParser.getStatusCode(response);
				if(statusCode==HttpStatus.SC_OK) {
					voted=true;
					// The cast holds because this listener is created only in onVote(), for a
					// SendVote.
					SendVote sendVote=(SendVote)method;
					String answerId=sendVote.getAnswerId();
					// The chosen answer's count and the total go up locally; the poll is not
					// fetched again.
					votes++;
					// Example: a total of 10 with the chosen answer at 4 becomes 11 and 5, so the
					// results show 5 of 11, about 45%.
					for(PollAnswer pollAnswer:answers) {
						if(answerId.equals(pollAnswer.getId())) {
							int votes=pollAnswer.getVotes();
							votes++;
							pollAnswer.setVotes(votes);
							break;
						}
					}					
					showResults();					
				}
				else {
					// On failure the form stays in place so the user can try again.
					Toast.makeText(PollActivity.this, ResponseParser.getStatusCodeString(PollActivity.this, statusCode), Toast.LENGTH_LONG).show();
				}				
			}
		}	
	}	
	@Override
	protected void onLogin(boolean completed) {
		super.onLogin(completed);
		// Reloads after the login dialog whether or not login completed; update() itself finishes
		// the activity if there is still no token or site id.
		update();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.poll);
		progressBar=(ProgressBar)findViewById(R.id.progress);
		
		// Only a recreated instance reads the static copies; a fresh launch keeps empty fields and
		// loads from the server in onStart().
		if(savedInstanceState!=null) {
			pollId=pollIdTransient;
			pollIdTransient=null;
			question=questionTransient;
			questionTransient=null;
			// A null saved list keeps the empty list from the field initializer, so answers is
			// never null.
			if(answersTransient!=null) {
				answers=answersTransient;
			}
			answersTransient=null;
			votes=votesTransient;
			votesTransient=0;
			voted=votedTransient;
			votedTransient=false;			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A restored poll is shown without a request; a poll with no answers is fetched again.
		if(pollId!=null && question!=null && answers.size()!=0) {	
			if(!voted) {
				showForm();
			}
			else {
				showResults();
			}
		}
		else {
			update();
		}
		
	    trackActivityAsGoogleAnalyticsPageView();		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		pollIdTransient=pollId;
		questionTransient=question;
		answersTransient=answers;
		votesTransient=votes;
		votedTransient=voted;
	}

	private void showForm() {
		PollFormFragment pollFormFragment=new PollFormFragment();
		pollFormFragment.setForm(question, answers);			
		FragmentManager supportFragmentManager=getSupportFragmentManager();
		FragmentTransaction fragmentTransaction=supportFragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container,pollFormFragment, FRAGMENT_FORM);
        // commitAllowingStateLoss() lets the swap happen even when a response arrives after the
        // state was saved, where commit() would throw.
        fragmentTransaction.commitAllowingStateLoss();
     }

	private void showResults() {

		PollResultsFragment pollResultsFragment=new PollResultsFragment();		
		pollResultsFragment.setResults(question, answers, votes);			
		FragmentManager supportFragmentManager=getSupportFragmentManager();
		FragmentTransaction fragmentTransaction=supportFragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container,pollResultsFragment, FRAGMENT_RESULTS);
        fragmentTransaction.commitAllowingStateLoss();		
	}

}
