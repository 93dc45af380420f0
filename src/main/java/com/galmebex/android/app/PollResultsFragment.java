/*
 * Shows poll results: the question, the total vote count as a plural string, and for each answer
 * its text, a rounded percentage and a bar that animates up to that percentage. setResults()
 * stores the data and refreshes any views that already exist. onCreateView() builds the views from
 * whatever was stored, so either order works. Each bar gets its own layered drawable tinted with
 * the session's header colour, falling back to dim_gray.
 */
package com.galmebex.android.app;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmebex.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PollResultsFragment extends GalmebexFragment {
	
    /**
     * Length in milliseconds of each bar's animation toward its percentage.
     */
    public static final int BAR_ANIMATION_DURATION=2000;
	
	private String question;
	private ArrayList<PollAnswer> answers=new ArrayList<PollAnswer>();
	private LinearLayout answersLinearLayout;
	private TextView questionTextView;
	private TextView votesTextView;	
	/**
	 * Total votes, used as the divisor for every answer's percentage; setResults() keeps it at 0
	 * or above.
	 */
	int votes=0;

	
	public void setResults(String question, ArrayList<PollAnswer> answers, int votes) {
		this.question=question;
		// A null list is swapped for an empty one through a second call, so the later loops never
		// see null.
		if(answers==null) {
			setResults(question, new ArrayList<PollAnswer>(), votes);
		}
		else {
			this.answers=answers;
			if(questionTextView!=null) {
				questionTextView.setText(question);
			}
			// Negative totals are clamped to 0, which in turn makes every percentage 0.
			if(votes<0) {
				votes=0;
			}
			this.votes=votes;
			Context context=getActivity();
			if(votesTextView!=null && context!=null) {
				// The count both selects the plural form and fills its format argument, so a total
				// of 1 and a total of 5 can use different wordings.
				int stringRes=R.plurals.int_votes;
				votesTextView.setText(context.getResources().getQuantityString(stringRes, votes, votes));				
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

		View view = inflater.inflate(R.layout.poll_results, null,false);     
		   
	    questionTextView=(TextView)view.findViewById(R.id.question);
	    questionTextView.setText(question);

	    answersLinearLayout=(LinearLayout)view.findViewById(R.id.answers);
	    votesTextView=(TextView)view.findViewById(R.id.votes);
	    int stringRes=R.plurals.int_votes;
	    // getActivity() is expected to be set here because the framework creates a fragment's view
	    // while the fragment is attached.
	    votesTextView.setText(getActivity().getResources().getQuantityString(stringRes, votes, votes));	    
	    populateAnswers();
	  
	    return view;
	}	
	
	private void populateAnswers() {
		if(answersLinearLayout!=null) {
			Context context=getActivity();
			if(context!=null) {
				Session session=Session.getInstance();
				Integer color=session.getHeadersColor();
				if(color==null) {
					color=context.getResources().getColor(R.color.dim_gray);
				}
				// Clearing first lets repeated calls rebuild the rows instead of adding more.
				answersLinearLayout.removeAllViews();
				LayoutInflater inflater=LayoutInflater.from(context);
				for(PollAnswer pollAnswer : answers) {
					View view=inflater.inflate(R.layout.poll_results_answer, null);
					// With a total of 0 every answer stays at 0% instead of dividing by zero.
					// Example: 3 of 8 votes gives 37.5, rounded to 38 and shown as "38%"; anything
					// above 100 is capped at 100.
					float percent=0.0f;
					if(votes>0) {
						percent=pollAnswer.getVotes()/((float)votes)*100;
						if(percent>100) {
							percent=100;
						}
					}
					TextView answerTextView=(TextView)view.findViewById(R.id.answer);
					answerTextView.setText(pollAnswer.getText());
					TextView percentTextView=(TextView)view.findViewById(R.id.percent);
					
					int percentRounded=Math.round(percent);
					percentTextView.setText(percentRounded+"%");
					
					ProgressBar progressBar=(ProgressBar)view.findViewById(R.id.bar);
					// A fresh drawable for each bar, so each bar's clip level is its own.
					progressBar.setProgressDrawable(createResultsProgressBarDrawable(context, color));
					progressBar.setProgress(20);
					// The animation targets the rounded percentage, so the bar ends where the
					// label says.
					ProgressBarAnimation progressBarAnimation=new ProgressBarAnimation(progressBar, percentRounded);
					progressBarAnimation.setDuration(BAR_ANIMATION_DURATION);
					LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					answersLinearLayout.addView(view,layoutParams);
					progressBar.startAnimation(progressBarAnimation);
				}
			}
		}
	}
	
	/**
	 * Builds the three-layer drawable a horizontal ProgressBar draws: a rounded background, then
	 * secondary and primary progress layers wrapped in ClipDrawables. Each ClipDrawable reveals,
	 * from the left, a share that matches the progress. Sizes scale with screen density; at
	 * density 2 the border is 8 px and the corner radius 6 px.
	 */
	private static LayerDrawable createResultsProgressBarDrawable(Context context, int color) {
		
        float density=context.getResources().getDisplayMetrics().density;
        int borderWidth=(int)(4*density);
        float cornerRadius=3*density;
        
		GradientDrawable backgroundGradientDrawable=new GradientDrawable();
		backgroundGradientDrawable.setShape(GradientDrawable.RECTANGLE);
		backgroundGradientDrawable.setCornerRadius(cornerRadius);
		backgroundGradientDrawable.setStroke(borderWidth,0xffbfbfbf);
		backgroundGradientDrawable.setColor(0xffd8d8d8);

		GradientDrawable secondaryProgressGradienDrawable=new GradientDrawable();
		secondaryProgressGradienDrawable.setShape(GradientDrawable.RECTANGLE);
		secondaryProgressGradienDrawable.setCornerRadius(cornerRadius);
		secondaryProgressGradienDrawable.setStroke(borderWidth,0xffbfbfbf);
		secondaryProgressGradienDrawable.setColor(color);
		ClipDrawable secondaryProgressClipDrawable=new ClipDrawable(secondaryProgressGradienDrawable,Gravity.LEFT,ClipDrawable.HORIZONTAL);

		GradientDrawable progressGradienDrawable=new GradientDrawable();
		progressGradienDrawable.setShape(GradientDrawable.RECTANGLE);
		progressGradienDrawable.setCornerRadius(cornerRadius);
		progressGradienDrawable.setStroke(borderWidth,0xffbfbfbf);
		progressGradienDrawable.setColor(color);		
		ClipDrawable progressClipDrawable=new ClipDrawable(progressGradienDrawable,Gravity.LEFT,ClipDrawable.HORIZONTAL);
		
		LayerDrawable layerDrawable=new LayerDrawable(new Drawable[]{backgroundGradientDrawable, secondaryProgressClipDrawable,progressClipDrawable});
		// These ids let ProgressBar find the layers to clip for progress and for secondary
		// progress.
		layerDrawable.setId(0, android.R.id.background);
		layerDrawable.setId(1, android.R.id.secondaryProgress);
		layerDrawable.setId(2, android.R.id.progress);
		
		return layerDrawable;
	}
	
	/**
	 * Sets the bar's progress to the target scaled by the interpolated time, truncated to an int;
	 * for target 38, an interpolated time of 0.5 gives 19. The bar is held weakly so a running
	 * animation does not keep the view alive; once the reference is cleared, frames do nothing.
	 */
	private static class ProgressBarAnimation extends Animation {

		WeakReference<ProgressBar> progressBarWeakReference;
		int progress=0; 

		ProgressBarAnimation(ProgressBar progressBar, int progress) { 
			super(); 
			progressBarWeakReference=new WeakReference<ProgressBar>(progressBar);
			this.progress=progress;
		} 

		@Override 
		protected void applyTransformation(float interpolatedTime, Transformation t) { 
			ProgressBar progressBar=progressBarWeakReference.get();
			if(progressBar!=null) {
				progressBar.setProgress((int) (progress * interpolatedTime));
			}
		}		
	}	
}
