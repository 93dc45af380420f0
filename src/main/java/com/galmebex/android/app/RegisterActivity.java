/*
 * Collects the fields of a new-account form, checks them in order and sends a Signup request with
 * the site id taken from the session. register() stops at the first failing field, showing a
 * toast, moving focus there and shaking it. Only when every check passes does it show a progress
 * dialog and start the request. SignupListener closes that dialog and either toasts the error or
 * shows a confirmation whose close button finishes the activity. Without a site id the activity
 * finishes in onCreate() before any view is set up.
 */
package com.galmebex.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.app.ActionBar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.auth.Signup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	
	public static final int PASSWORD_LENGTH_MIN=6;  //< Minimun password length
	public static final int PASSWORD_LENGTH_MAX=14; //< Maximum password length
	/**
	 * isEmail() matches this pattern against the whole address.
	 */
	private static final Pattern RFC2822 = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");
	private EditText nameEditText;
	private EditText surnameEditText;
	private EditText nickEditText;
	private EditText emailEditText;
	private EditText password1EditText;
	private EditText password2EditText;
	private RadioGroup genderRadioGroup;
	private DatePicker birthdayDatePicker;
	private CheckBox acceptCheckBox;
	private String siteId;
	
	/**
	 * Returns false for null; otherwise it returns true only when the entire string matches, since
	 * matches() needs a full match rather than a substring.
	 */
	public boolean isEmail(String email) {
		boolean result=false;
		if(email!=null) {
		    Matcher m=RFC2822.matcher(email);		    
		    result=m.matches();
		}
		return result;
	}	
	
	public void register() {
		// While the progress dialog is up a second tap does nothing, so one Signup runs at a time.
		if(!isActionProgresDialog()) {
			String name=nameEditText.getText().toString();
			// Only a zero-length name is rejected here; the surname and nickname get the same
			// check.
			if(name.length()==0) {
				Toast.makeText(this, R.string.name_is_empty, Toast.LENGTH_LONG).show();
				nameEditText.requestFocus();
				nameEditText.startAnimation(AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake));
			}
			else {
				String surname=surnameEditText.getText().toString();
				if(surname.length()==0) {
					Toast.makeText(this, R.string.surname_is_empty, Toast.LENGTH_LONG).show();
					surnameEditText.requestFocus();
					surnameEditText.startAnimation(AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake));
				}			
				else {
					String nick=nickEditText.getText().toString();
					if(nick.length()==0) {
						Toast.makeText(this, R.string.nickname_is_empty, Toast.LENGTH_LONG).show();
						nickEditText.requestFocus();
						nickEditText.startAnimation(AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake));
					}
					else {
						String email=emailEditText.getText().toString();
						if(!isEmail(email)) {
							Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_LONG).show();
							emailEditText.requestFocus();
							emailEditText.startAnimation(AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake));
						}
						else {					
							String password1=password1EditText.getText().toString();
							int password1Length=password1.length();
							// Both limits are inclusive: with 6 and 14, lengths 6 to 14 pass,
							// while lengths 5 and 15 are rejected.
							if(password1Length<PASSWORD_LENGTH_MIN || password1Length>PASSWORD_LENGTH_MAX) {
								Toast.makeText(this, R.string.password_length_should_be_between_int_and_int_characters, Toast.LENGTH_LONG).show();
								password1EditText.requestFocus();
								password1EditText.startAnimation(AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake));
							}
							else {								
								String password2=password2EditText.getText().toString();
								// Only the first password's length is checked; the second must
								// equal it exactly, letter case included.
								if(!password2.equals(password1)) {
									Toast.makeText(this, R.string.passwords_are_different, Toast.LENGTH_LONG).show();
									password2EditText.requestFocus();
									password2EditText.startAnimation(AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake));
								}
								else {								
									Signup.Gender gender;					
									// With neither gender option checked the method returns, with
									// no message and no request.
									switch(genderRadioGroup.getCheckedRadioButtonId()) {
						            	case R.id.male:
						            		gender=Signup.Gender.MALE;
						            		break;
						            	case R.id.female:
						            		gender=Signup.Gender.FEMALE;
						            		break;
						            	default:
						            		return;
									}
									int birthDateDay=birthdayDatePicker.getDayOfMonth();
									// DatePicker months count from 0; the month is sent as people
									// count it, January as 1.
									int birthDateMonth=birthdayDatePicker.getMonth()+1;
									int birthDateYear=birthdayDatePicker.getYear();
									// The terms box is checked last, after every other field has
									// been read.
									if(!acceptCheckBox.isChecked()) {
										Toast.makeText(this, R.string.to_register_an_account_you_should_agree_to_the_terms_of_service_, Toast.LENGTH_LONG).show();
										acceptCheckBox.requestFocus();	
										acceptCheckBox.startAnimation(AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.shake));
									}
									else {
								        showActionProgresDialog(getString(R.string.registering_please_wait_ellipsis));
								        // Both passwords are sent, and the month has already been
								        // shifted to start at 1.
								        Signup signup=new Signup(new SignupListener(),name, surname, nick, email, password1, password2, gender, birthDateDay, birthDateMonth, birthDateYear, siteId);
								        signup.execute();
									}
								}
							}
						}
					}
				}
			}
		}
	}
	private class SignupListener implements Method.OnMethodResponseListener {    	
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// A reply that arrives while the activity is finishing is dropped.
			if(!isFinishing()) {
				hideActionProgresDialog();
				int statusCode=ResponseParser.getStatusCode(response);
				// Any status other than 200 is shown as its text, and the form stays filled for
				// another try.
				if(statusCode!=HttpStatus.SC_OK) {
					Toast.makeText(RegisterActivity.this, ResponseParser.getStatusCodeString(RegisterActivity.this, statusCode), Toast.LENGTH_LONG).show();
				}
				else {
	                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
	                // Closing the confirmation dialog finishes the activity.
	                alertDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener(){
	                	public void onClick(DialogInterface dialog, int which) {
	                		finish();
	                	}
	                });				                
	                alertDialogBuilder.setTitle(R.string.registration_done);
		            alertDialogBuilder.setMessage(R.string.check_your_email_to_confirm_the_new_account);
		            alertDialogBuilder.create().show();				
				}
			}
		}
	}
	/**
	 * Takes a View so it fits a click-handler signature; it only forwards to register().
	 */
	public void onRegisterButtonClick(View view) {
 		register();		
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session session=Session.getInstance();
		siteId=session.getSiteId();
		// Finishing before setContentView() leaves the view fields null, and the rest of
		// onCreate() does not run.
		if(siteId==null) {
			finish();
		}
		else {
			setContentView(R.layout.register);
			ActionBar actionBar=getSupportActionBar();
	        // The action bar uses the session's header colour, or dim_gray when none is set.
	        Integer color=session.getHeadersColor();
	        if(color!=null) {
	        	actionBar.setBackgroundDrawable(createActionBarDrawable(color));
	        }
	        else {
	        	actionBar.setBackgroundDrawable(createActionBarDrawable(getResources().getColor(R.color.dim_gray)));
	        }
			nameEditText=(EditText)findViewById(R.id.name);
			surnameEditText=(EditText)findViewById(R.id.surname);
			nickEditText=(EditText)findViewById(R.id.nick);
			emailEditText=(EditText)findViewById(R.id.email);
			password1EditText=(EditText)findViewById(R.id.password1);
			password2EditText=(EditText)findViewById(R.id.password2);					
			genderRadioGroup=(RadioGroup)findViewById(R.id.gender);
			birthdayDatePicker=(DatePicker)findViewById(R.id.birthday);
			acceptCheckBox=(CheckBox)findViewById(R.id.accept);
		}
	}
}
