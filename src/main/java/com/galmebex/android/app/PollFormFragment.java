/*
 * Shows a poll question with one radio button per answer and passes the chosen PollAnswer to the
 * host activity when the vote button is clicked. setForm() may be called before or after the view
 * exists. It stores the data and also fills the views if they are already there, and
 * onCreateView() fills them from the stored data. The host activity must implement OnVoteListener;
 * onAttach() stores it as the listener.
 */
package com.galmebex.android.app;

import android.content.Context;
import android.os.Bundle;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galmebex.android.R;

import java.util.ArrayList;

public class PollFormFragment extends GalmebexFragment {
	private String question;
	private ArrayList<PollAnswer> answers=new ArrayList<PollAnswer>();
	private RadioGroup answersRadioGroup;
	private TextView questionTextView;

	public interface OnVoteListener {
        public void onVote(PollFormFragment fragment, PollAnswer pollAnswer);
    }
	
	private OnVoteListener onVoteListener=null;
	
	public void vote() {
		if(answersRadioGroup!=null) {
			// The checked id is the answer index set in populateAnswers(); -1 means nothing is
			// checked, and an id beyond the list is ignored.
			int pos=answersRadioGroup.getCheckedRadioButtonId();
			if(pos!=-1 && pos<answers.size()) {
				PollAnswer pollAnswer=answers.get(pos);
				if(onVoteListener!=null) {
					onVoteListener.onVote(this, pollAnswer);
				}
			}
		}
	}
	
	public void setForm(String question, ArrayList<PollAnswer> answers) {
		this.question=question;
		// A null list is replaced by an empty one through a second call, so answers is never null.
		if(answers==null) {
			setForm(question, new ArrayList<PollAnswer>());
		}
		else {
			this.answers=answers;
			if(questionTextView!=null) {
				questionTextView.setText(question);
			}
			populateAnswers();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.poll_form, null,false);     
	   
	    questionTextView=(TextView)view.findViewById(R.id.question);
	    questionTextView.setText(question);

	    answersRadioGroup=(RadioGroup)view.findViewById(R.id.answers);
	    populateAnswers();
	  
        Button voteButton=(Button)view.findViewById(R.id.vote);
        voteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vote();
			}
		});
	    
	    return view;
	}	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Fails at once, with a message naming the activity, if the activity does not implement
	    // OnVoteListener.
	    try {
	    	onVoteListener = (OnVoteListener)activity;
	    } catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString()+ " must implement OnVoteListener");
	    }
	}

	private void populateAnswers() {
		// Does nothing until both the radio group exists and the fragment has an activity to build
		// buttons with. Clearing the group first means repeated calls rebuild the buttons rather
		// than append more.
		if(answersRadioGroup!=null) {
			Context context=getActivity();
			if(context!=null) {
				answersRadioGroup.removeAllViews();
				int i=0;
				RadioGroup.LayoutParams layoutParams=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				for(PollAnswer pollAnswer : answers) {
					RadioButton radioButton=new RadioButton(context);
					// the button id is the answer's index, read back in vote()
					radioButton.setId(i);
					radioButton.setText(pollAnswer.getText());
					answersRadioGroup.addView(radioButton,layoutParams);
					i++;
				}
			}
		}
	}
	
}
