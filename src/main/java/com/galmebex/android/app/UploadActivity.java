/*
 * Lets a user capture or pick a photo or video, choose a sub album, and upload the file under a
 * typed title. The mode extra picks the source. While fileUri is null, onResume launches the
 * camera or picker, and onActivityResult stores the returned file in fileUri. Meanwhile the album
 * requests fill the list through AlbumListener. Tapping an album loads its sub albums into the
 * same ListView in single choice mode. upload() reads the checked sub album and sends photos
 * straight through UploadPhoto. Videos first go to YouTube in VideoUploadAsyncTask and are then
 * registered with UploadVideo. UploadListener reports the result of either path.
 */
package com.galmebex.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.galmebex.android.R;
import com.galmebex.android.api.Method;
import com.galmebex.android.api.ResponseParser;
import com.galmebex.android.api.photos.GetAlbumsPhotos;
import com.galmebex.android.api.photos.GetSubAlbumsPhotos;
import com.galmebex.android.api.photos.UploadPhoto;
import com.galmebex.android.api.videos.GetAlbumsVideos;
import com.galmebex.android.api.videos.GetSubAlbumsVideos;
import com.galmebex.android.api.videos.UploadVideo;
import com.galmebex.android.google.YoutubeService;
import com.galmebex.android.widget.MultimediaAlbumUploadAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadActivity extends GalmebexActivity implements AdapterView.OnItemClickListener {

	// INTENT EXTRAS
	public static final String EXTRA_MODE_INT = "mode";

	/**
	 * These values are the mode extra, the request codes passed to startActivityForResult, and the
	 * switch keys in onActivityResult, onResume, upload, requestAlbums and requestSubAlbums.
	 */
	public static final int MODE_IMAGE_CAPTURE = 1;
	public static final int MODE_IMAGE_STORED = 2;
	public static final int MODE_VIDEO_CAPTURE = 3;
	public static final int MODE_VIDEO_STORED = 4;

	// RESULT CODES

	public static final int RESULT_FILE_UPLOADED = 1;
	
	// UPLOAD

	private static final String YOUTUBE_APPNAME = "galmebex/1.0";
	/**
	 * Passed together with the app name to YoutubeService for each video upload in
	 * VideoUploadAsyncTask.
	 */
	private static final String YOUTUBE_DEVKEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
	private static final String YOUTUBE_USERNAME = "YOUR_YOUTUBE_USERNAME";
	private static final String YOUTUBE_PASSWORD = "YOUR_YOUTUBE_PASSWORD";

	// VARIABLES

	private int mode;
	/**
	 * Null means no media has been chosen yet, and onResume then launches the camera or picker. It
	 * is saved in the instance state so that a recreated activity does not launch them again.
	 */
	private Uri fileUri = null;
	private EditText titleEditText;
	private ListView listView;
	/**
	 * Id of the album whose sub albums are listed. It is restored from the saved state, where a
	 * non-null value makes onCreate request the sub albums directly.
	 */
	private String albumId = null;

	// ADAPTERS

	private MultimediaAlbumUploadAdapter albumUploadAdapter = new MultimediaAlbumUploadAdapter(MultimediaAlbumUploadAdapter.ChoiceMode.CHOICE_MODE_NONE);
	/**
	 * The album adapter only navigates through row taps, with no choice mode. The sub album
	 * adapter uses single choice, and upload() reads the selected row through
	 * getCheckedItemPosition.
	 */
	private MultimediaAlbumUploadAdapter subalbumUploadAdapter = new MultimediaAlbumUploadAdapter(MultimediaAlbumUploadAdapter.ChoiceMode.CHOICE_MODE_SINGLE);

	/**
	 * fileUri is set before the camera starts, so on return onActivityResult only has to check the
	 * result code.
	 */
	public void startImageCaptureActivityForResult() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// START # MEDIA_MOUNTED
        
        File root = Environment.getExternalStorageDirectory();

        try {

            // The capture target lives in a folder named after the package on external storage,
            // and each capture reuses the same file name.
            File folder = new File(root, getPackageName());
            folder.mkdirs();

            File file = new File(folder, "last_upload.jpg");
            
            // DELETE FILE
            
            if (file.isFile() && !file.delete()) {
    			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
    			finish();
            } 
        
            // START
            
            else {
    			// Setting fileUri here also stops onResume from launching the camera again when
    			// the activity resumes after the capture.
    			fileUri = Uri.fromFile(file);
    	        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
    	        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    	        startActivityForResult(intent, MODE_IMAGE_CAPTURE);
            }
            
        } catch (Exception e) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			finish();
        }
	
		// END MEDIA_MOUNTED
      
	}
	
	public void startPickImageStoredActivityForResult() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(intent, MODE_IMAGE_STORED);
		} catch (Exception e) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public void startVideoCaptureActivityForResult() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// For EXTRA_VIDEO_QUALITY, 1 requests high quality and 0 requests low quality.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		try {
			startActivityForResult(intent, MODE_VIDEO_CAPTURE);
		} catch (Exception e) {
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	public void startPickVideoStoredActivityForResult() {
		// The picker returns a content URI, which MODE_VIDEO_STORED keeps as it is and
		// VideoUploadAsyncTask opens through the content resolver.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		try {
			startActivityForResult(intent, MODE_VIDEO_STORED);
		} catch (Exception e) {
			// Unlike the other launchers, a failure here only shows the toast and leaves the
			// activity open.
			Toast.makeText(this, R.string.unable_to_start_the_task, Toast.LENGTH_LONG).show();
		}
	}

	// HANDLERS

	public void upload(View view) {
		// Signature with a View parameter, as used by view click callbacks; it delegates to the
		// private upload().
		upload();
	}

	// INTERFACES

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

		// GET ALBUM ID

		JSONObject jsonObject = (JSONObject) albumUploadAdapter.getItem(position);
		if (jsonObject != null) {
			albumId = jsonObject.optString("album_id");
			// optString returns the text "null" for a JSON null, so {"album_id":null} and an empty
			// id both leave albumId null and request nothing.
			if (albumId.equals("null") || albumId.length() == 0) {
				albumId = null;
			}
			else {
				// REQUEST SUB ALBUMS
				subalbumUploadAdapter.setArray(null);
				requestSubAlbums();
			}
		}

	}

	// UI

	@Override
	public void onBackPressed() {
		// Back from the sub album list returns to the album list and restores its tap listener and
		// its no-choice mode. It refetches the albums when that adapter is empty, for example
		// after a recreation that went straight to the sub albums.
		if (listView.getAdapter() == subalbumUploadAdapter) {
			albumId = null;
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			listView.setAdapter(albumUploadAdapter);
			listView.setOnItemClickListener(this);
			if (albumUploadAdapter.getCount() == 0) {
				requestAlbums();
			}
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}

	// ACTIVITY

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);

		// SET WIDGETS

		titleEditText = (EditText) findViewById(R.id.title);
		titleEditText.clearFocus();
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(albumUploadAdapter);

		// START # RESTORE DATA
		
		if (savedInstanceState == null) {
			
			// START # NO DATA
			
			Bundle extras = getIntent().getExtras();
			// Without extras there is no mode, so the activity ends.
			if (extras == null) {
				finish();
				return;
			}
			mode = extras.getInt(EXTRA_MODE_INT);
			
			// END NO DATA
			
		} else {
			
			// START # DATA
			
			// GET DATA
			
			mode = savedInstanceState.getInt("mode");
			fileUri = savedInstanceState.getParcelable("fileUri");
			albumId = savedInstanceState.getString("albumId");
			
			// END DATA
			
		}
		
		// END RESTORE DATA

		// START # ALBUM /SUB ALBUM
		
		if (albumId == null) {
			// A restored albumId goes straight to its sub albums. AlbumListener then fetches the
			// top-level albums if the album adapter is still empty.
			requestAlbums();
		} else {
			requestSubAlbums();
		}
		
		// END ALBUM SUB ALBUM
		
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		trackActivityAsGoogleAnalyticsPageView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// EXTRA_MODE_INT is "mode", the same key that onCreate reads back from the saved state.
		outState.putInt(EXTRA_MODE_INT, mode);
		outState.putParcelable("fileUri", fileUri);
		outState.putString("albumId", albumId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case MODE_IMAGE_CAPTURE : {
				// On success fileUri is already set by the launcher, so nothing else is needed
				// here; a cancel ends the activity.
				if (resultCode != RESULT_OK) {
					finish();
				}
				return;
			}
	
			case MODE_IMAGE_STORED :
			// Captured videos are handled like picked images: the returned URI is resolved to a
			// file path through the DATA column.
			case MODE_VIDEO_CAPTURE : {
				if (resultCode != RESULT_OK) {
					finish();
					return;
				}
	
				if (data == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
	
				// GET URI
	
				Uri uri = data.getData();
				if (uri == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				
				// TRY TO GET REAL PATH FROM MEDIA STORE
				
				String path = null;
				String[] projection;
				if (requestCode == MODE_IMAGE_STORED) {
					projection = new String[] { MediaStore.Images.ImageColumns.DATA };
				} else {
					projection = new String[] { MediaStore.MediaColumns.DATA };
				}
				
                // A missing cursor or an empty first row leaves path null, and the code below
                // reports that as a failed pick.
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                
                // No cursor or no row leaves path null, which is reported below as a failed pick.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(projection[0]);              
                            path = cursor.getString(columnIndex);
                        }
                    } finally {
                        cursor.close();
                    }
                }
				
				// IS VALID PATH
				
				if (path == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
		
				fileUri = Uri.parse("file://" + path);
				
				return;
			}
	
			case MODE_VIDEO_STORED : {
				if (resultCode != RESULT_OK) {
					finish();
					return;
				}
	
				if (data == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
	
				// Picked videos keep the content URI returned by the picker without resolving a
				// path.
				fileUri = data.getData();
				if (fileUri == null) {
					Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
	
				return;
			}
	
			default : {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume when an activity returns a result. A fileUri set
		// there therefore prevents a second launch, and a cancelled one has already called
		// finish().
		if (fileUri == null) {

			// GET IMAGE OR VIDEO FROM A FILE

			// STORED / CAPTURE

			switch (mode) {

				case MODE_IMAGE_CAPTURE : {
					startImageCaptureActivityForResult();
					return;
				}

				case MODE_IMAGE_STORED : {
					startPickImageStoredActivityForResult();
					return;
				}

				case MODE_VIDEO_CAPTURE : {
					startVideoCaptureActivityForResult();
					return;
				}

				case MODE_VIDEO_STORED : {
					startPickVideoStoredActivityForResult();
					return;
				}
				
				default :
					finish();
					return;
			}

		} 
    
	}

	private void upload() {

		// LOG IN

		if (!isLoggedIn() || isActionProgresDialog()) {
			showLoginDialog();
			return;
		}

		// IS TITLE

		String title = titleEditText.getText().toString();
		if (title.length() == 0) {
			Toast.makeText(this, R.string.provide_a_title, Toast.LENGTH_LONG).show();
			return;
		}

		// IS ALBUM

		if (listView.getAdapter() != subalbumUploadAdapter) {
			Toast.makeText(this, R.string.select_an_album, Toast.LENGTH_LONG).show();
			return;
		}

		if (listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
			Toast.makeText(this, R.string.select_an_album, Toast.LENGTH_LONG).show();
			return;
		}

		int position = listView.getCheckedItemPosition();
		if (position == AdapterView.INVALID_POSITION) {
			Toast.makeText(this, R.string.select_an_album, Toast.LENGTH_LONG).show();
			return;
		}

		JSONObject jsonObject = (JSONObject) subalbumUploadAdapter.getItem(position);
		if (jsonObject == null) {
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		String id = jsonObject.optString("album_id");
		// Same check as in onItemClick: both the text "null" and an empty id count as missing.
		if (id.equals("null") || id.length() == 0) {
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		String name = jsonObject.optString("album_name");
		// A missing name only changes the text of the confirmation dialog, so it falls back
		// instead of failing.
		if (name.equals("null") || name.length() == 0) {
			name = getString(R.string.no_name);
		}

		// IS FILE

		if (fileUri == null) {
			Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// UPLOAD

		showActionProgresDialog(getString(R.string.please_wait_ellipsis));

		switch (mode) {

			case MODE_IMAGE_CAPTURE :
			case MODE_IMAGE_STORED :

				// Both image modes hold a file URI at this point, so its path is the file on disk.
				File image = new File(fileUri.getPath());
				UploadListener imageListener = new UploadListener();
				imageListener.albumName = name;
				UploadPhoto uploadPhoto = new UploadPhoto(imageListener, getSession().getToken(), image, title, id);
				uploadPhoto.execute();
				return;

			case MODE_VIDEO_CAPTURE :
			case MODE_VIDEO_STORED :

				// Videos go through two steps: first the YouTube upload, then registration of the
				// returned id with the chosen album.
				VideoUploadAsyncTask videoUpload = new VideoUploadAsyncTask(getSession().getToken(), fileUri, title, id, name);
				videoUpload.execute();
				return;

			default :
				Toast.makeText(this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
				finish();
				return;
		}

	}

	/**
	 * Picks the photo or video album request by mode. An unknown mode finishes the activity and
	 * returns false. The callers shown here ignore the return value.
	 */
	private boolean requestAlbums() {
		setProgressBarIndeterminateVisibility(Boolean.TRUE);
		Session session = getSession();

		switch (mode) {

			case MODE_IMAGE_CAPTURE :
			case MODE_IMAGE_STORED :
				GetAlbumsPhotos getAlbumsPhotos = new GetAlbumsPhotos(new AlbumListener(), session.getToken(), session.getSiteId());
				getAlbumsPhotos.execute();
				return true;

			case MODE_VIDEO_CAPTURE :
			case MODE_VIDEO_STORED :
				GetAlbumsVideos getAlbumsVideos = new GetAlbumsVideos(new AlbumListener(), session.getToken(), session.getSiteId());
				getAlbumsVideos.execute();
				return true;

		}

		finish();
		return false;
	}

	private boolean requestSubAlbums() {
		// With no albumId nothing is requested and false is returned; an unknown mode finishes the
		// activity.
		if (albumId != null) {
			setProgressBarIndeterminateVisibility(Boolean.TRUE);
			Session session = getSession();
			AlbumListener listener = new AlbumListener();

			switch (mode) {

				case MODE_IMAGE_CAPTURE :
				case MODE_IMAGE_STORED :
					GetSubAlbumsPhotos getSubAlbumsPhotos = new GetSubAlbumsPhotos(listener, session.getToken(), session.getSiteId(), albumId);
					getSubAlbumsPhotos.execute();
					return true;

				case MODE_VIDEO_CAPTURE :
				case MODE_VIDEO_STORED :
					GetSubAlbumsVideos getSubAlbumsVideos = new GetSubAlbumsVideos(listener, session.getToken(), session.getSiteId(), albumId);
					getSubAlbumsVideos.execute();
					return true;

			}

			finish();
		}
		return false;
	}

	private void showUploadCompleteAlertDialog(boolean video, String name) {
		// Skips the dialog when the activity is already closing, for example after a late
		// response.
		if (isFinishing())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.upload);
		if (!video) {
			builder.setMessage(String.format(getString(R.string.photo_uploaded_string), name));
		}
		else {
			builder.setMessage(String.format(getString(R.string.video_uploaded_string), name));
		}
		// Closing the dialog ends the activity, and the caller receives the RESULT_FILE_UPLOADED
		// already set by UploadListener.
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Serves both album and sub album requests and tells them apart by the request's type. It also
	 * swaps the ListView's adapter, choice mode and tap listener.
	 */
	private class AlbumListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject jsonObject) {
			if (isFinishing()) {
				return;
			}

			// HIDE  PROGRESS

			setProgressBarIndeterminateVisibility(Boolean.FALSE);

			// GET DATA

			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(UploadActivity.this, jsonObject);
			// A null result ends handling here, and the list keeps its current content.
			if (data == null) {
				return;
			}

			// SET ADAPTER

			if (method instanceof GetSubAlbumsPhotos || method instanceof GetSubAlbumsVideos) {
				JSONArray array = data.optJSONArray("collection");
				if (array == null)
					array = new JSONArray();

				// With no sub albums the list stays on the albums, so nothing becomes selectable.
				if (array.length() == 0) {
					// A recreated activity asked only for the sub albums; it still needs the albums.
					if (albumUploadAdapter.getCount() == 0) {
						requestAlbums();
					}
				} else {
					// SUB ALBUMS
					listView.setItemsCanFocus(false);
					listView.setOnItemClickListener(null);
					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					listView.setAdapter(subalbumUploadAdapter);
					subalbumUploadAdapter.setArray(array);
				}
			}
			else {
				// ALBUMS
				listView.setItemsCanFocus(true);
				listView.setOnItemClickListener(UploadActivity.this);
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				listView.setAdapter(albumUploadAdapter);
				// optJSONArray returns null when "collection" is missing, and that null goes to
				// setArray as it is.
				albumUploadAdapter.setArray(data.optJSONArray("collection"));
			}

		}

	}

	/**
	 * Handles the responses of both UploadPhoto and UploadVideo. albumName must be set before the
	 * request runs, because it is only read in the success dialog.
	 */
	private class UploadListener implements Method.OnMethodResponseListener {

		String albumName = null;

		@Override
		public void onMethodResponse(Method method, JSONObject jsonObject) {
			if (isFinishing()) {
				return;
			}
			
			hideActionProgresDialog();

			// CHECK ERROR

			ResponseParser.getJSONObjectDataOrToastError(UploadActivity.this, jsonObject);

			// CHECK SUCCESS

			if (ResponseParser.getStatusCode(jsonObject) != org.apache.http.HttpStatus.SC_OK) {
				finish();
				return;
			}

			// DO # SUCCESS

			setResult(RESULT_FILE_UPLOADED);
			
			// CHECK ALBUM NAME
			
			if (albumName == null) {
				albumName = getString(R.string.no_name);
			}

			// SHOW CONFIRMATION ALERT

			boolean video = false;
			if (method instanceof UploadVideo) {
				video = true;
			}
			showUploadCompleteAlertDialog(video, albumName);

		}

	}

	/**
	 * The constructor opens the input stream on the calling thread. doInBackground uploads it to
	 * YouTube, and onPostExecute closes it, extracts the video id and starts UploadVideo with the
	 * same listener setup as photos.
	 */
	private class VideoUploadAsyncTask extends AsyncTask<Void, Void, YoutubeService.Video> {

		String token;
		Uri fileUri;
		String title;
		String albumId;
		String albumName;
		
		InputStream inputStream;
		
		public VideoUploadAsyncTask(String token, Uri fileUri, String title, String albumId, String albumName) {
			this.token = token;
			this.fileUri = fileUri;
			this.title = title;
			this.albumId = albumId;
			this.albumName = albumName;
			try {
				// An unopenable URI leaves inputStream null, which doInBackground turns into a
				// null result and onPostExecute into a toast and finish().
				inputStream = getContentResolver().openInputStream(fileUri);
			} catch (FileNotFoundException e) {
				inputStream = null;
			}
		}

		@Override
		protected YoutubeService.Video doInBackground(Void... params) {
			if (inputStream == null) {
				return null;
			}
			else {
				YoutubeService youtube = new YoutubeService(
						YOUTUBE_DEVKEY,
						YOUTUBE_APPNAME,
						YOUTUBE_USERNAME,
						YOUTUBE_PASSWORD);
				String[] keywords = {"galmebex", "incondicionales"};
				try {
					// The last path segment of the URI becomes the file name, with an empty
					// description and a fixed category and keywords. Any exception gives a null
					// result.
					return youtube.uploadVideo(
							inputStream,
							fileUri.getLastPathSegment(),
							title,
							"",
							"Entertainment",
							keywords);
				} catch (Exception e) {
					return null;
				}
			}
		}

		@Override
		protected void onPostExecute(YoutubeService.Video video) {
			
			// The stream is closed here on the UI thread after the background work, whether or not
			// the upload succeeded.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			
			if (video == null) {
				if(!isFinishing()) {
					Toast.makeText(UploadActivity.this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
				}
				return;
			}
			
			// THE VIDEO ID IS THE LAST OF FOUR ':' SEPARATED SEGMENTS
			
			String id = video.getId();
			if (id != null) {
				// Only an id with exactly four parts is accepted: "p:q:r:abc" gives "abc", while
				// "x:y" gives null and fails below.
				String[] split = id.split(":");
				if (split.length == 4) {
					id = split[3];
				}
				else {
					id = null;
				}
			}
			
			if (id == null) {
				if(!isFinishing()) {
					Toast.makeText(UploadActivity.this, R.string.api_status_code_internal, Toast.LENGTH_LONG).show();
					finish();
				}
				return;
			}

			UploadListener listener = new UploadListener();
			listener.albumName = albumName;
			// The Galmebex album registration runs only after the YouTube upload has returned a
			// usable id.
			UploadVideo upload = new UploadVideo(listener, token, albumId, title, id);
			upload.execute();
		}

	}


}
