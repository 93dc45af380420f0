/*
 * Holds the app-wide login and site state in one lazily created instance and moves it to and from
 * a Bundle or the "session" SharedPreferences file, using the same session.* keys for both. Most
 * setters stamp modified with the current time. restoreFromBundle copies a bundle only when its
 * stamp is newer than the in-memory one, so older saved state cannot overwrite later changes.
 * restoreFromSharedPreferences overwrites whenever a stamp was stored. Both formats write a
 * missing headers color as 0 and leave out the key for a missing join URL.
 */
package com.galmebex.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galmebex.android.R;

import java.net.MalformedURLException;
import java.net.URL;

public class Session {
	public static final String SHARED_PREFERENCES_SESSION = "session";
	
	public static final String SHARED_PREFERENCES_TEAMS = "teams";
	public static final String SHARED_PREFERENCES_TEAMS_KEY_FAVORITES = "favorites";
	
	public static final int SITE_DEFAULT_COLOR_RESOURCE = R.color.dim_gray;
	
	/**
	 * The holder class is loaded on the first getInstance call, so the instance is created then,
	 * exactly once, under the JVM's class-initialisation locking.
	 */
	private static class SingletonHolder {
		public static final Session INSTANCE = new Session();
	}
	
	private Session() {
		modified = 0L;
		token = null;
		username = null;
		password = null;
		siteId = null;
		sitename = null;
		team = null;
		joinUsURL = null;
		headersColor = null;
	}
	
	public static Session getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Unlike logout, this also drops the chosen site, site name, team, join link and color.
	 */
	public void clean() {
		logout();
		siteId = null;
		sitename = null;
		team = null;
		joinUsURL = null;
		headersColor = null;
	}
	
	public void logout() {
		token = null;
		username = null;
		password = null;
	}
	
	public boolean restoreFromBundle(Bundle bundle) {
		boolean restored = false;
		if(bundle != null) {
			long savedModified = bundle.getLong("session.modified", 0L);
			// Example: an in-memory stamp of 5000 and a bundle stamp of 4000 leave every field as
			// it is and return false. A fresh instance has stamp 0, so any bundle with a positive
			// stamp is applied.
			if(modified < savedModified) {
				modified = savedModified;
				token = bundle.getString("session.token");
				username = bundle.getString("session.username");
				password = bundle.getString("session.password");
				siteId = bundle.getString("session.siteId");
				sitename = bundle.getString("session.sitename");
				team = bundle.getString("session.team");
				String joinUs = bundle.getString("session.joinUsURL");
				if(joinUs != null) {
					try {
						// A stored URL that does not parse is dropped instead of failing the
						// restore.
						joinUsURL = new URL(joinUs);
					} catch(MalformedURLException e) {
						joinUsURL = null;
					}
				} else {
					joinUsURL = null;
				}
				// 0 is written for a missing color
				int color = bundle.getInt("session.headersColor", 0);
				if(color != 0) {
					headersColor = new Integer(color);
				} else {
					headersColor = null;
				}
				restored = true;
			}
		}
		return restored;
	}
	
	public boolean restoreFromSharedPreferences(Context context) {
		boolean restored = false;
		if(context != null) {
			SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SESSION, Context.MODE_PRIVATE);
			// -1 marks a file that has never been saved; the stamp is reset to 0 and the fields
			// keep their current values.
			modified = preferences.getLong("session.modified", -1L);
			if(modified < 0L) {
				modified = 0L;
			} else {
				token = preferences.getString("session.token", null);
				username = preferences.getString("session.username", null);
				password = preferences.getString("session.password", null);
				siteId = preferences.getString("session.siteId", null);
				sitename = preferences.getString("session.sitename", null);
				team = preferences.getString("session.team", null);
				String joinUs = preferences.getString("session.joinUsURL", null);
				if(joinUs != null) {
					try {
						joinUsURL = new URL(joinUs);
					} catch(MalformedURLException e) {
						joinUsURL = null;
					}
				} else {
					joinUsURL = null;
				}
				int color = preferences.getInt("session.headersColor", 0);
				if(color != 0) {
					headersColor = new Integer(color);
				} else {
					headersColor = null;
				}
				restored = true;
			}
		}
		return restored;
	}
	
	public boolean saveToBundle(Bundle bundle) {
		boolean saved = false;
		if(bundle != null) {
			bundle.putLong("session.modified", modified);
			bundle.putString("session.token", token);
			bundle.putString("session.username", username);
			bundle.putString("session.password", password);
			bundle.putString("session.siteId", siteId);
			bundle.putString("session.sitename", sitename);
			bundle.putString("session.team", team);
			// A null link is left out, so getString reads null for it on restore.
			if(joinUsURL != null) {
				bundle.putString("session.joinUsURL", joinUsURL.toString());
			}
			if(headersColor != null) {
				bundle.putInt("session.headersColor", headersColor);
			} else {
				bundle.putInt("session.headersColor", 0);
			}
			saved = true;
		}
		return saved;
	}
	
	public boolean saveToSharedPreferences(Context context) {
		boolean saved = false;
		if(context != null) {
			SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SESSION, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Clearing first removes keys this save does not write, such as an earlier join URL
			// that is now null.
			editor.clear();
			editor.putLong("session.modified", modified);
			editor.putString("session.token", token);
			editor.putString("session.username", username);
			editor.putString("session.password", password);
			editor.putString("session.siteId", siteId);
			editor.putString("session.sitename", sitename);
			editor.putString("session.team", team);
			if(joinUsURL != null) {
				editor.putString("session.joinUsURL", joinUsURL.toString());
			}
			if(headersColor != null) {
				editor.putInt("session.headersColor", headersColor);
			} else {
				editor.putInt("session.headersColor", 0);
			}
			// The result is whatever commit reports about the write reaching storage.
			saved = editor.commit();
		}
		return saved;
	}
	
	public long getModified() { return modified; }
	
	public String getTeam() { return team; }
	
	public void setTeam(String team) {
		this.team = team;
		modified = System.currentTimeMillis();
	}
	
	public String getToken() { return token; }
	
	public void setToken(String token) {
		this.token = token;
		modified = System.currentTimeMillis();
	}
	
	public String getUsername() { return username; }
	
	public void setUsername(String username) {
		this.username = username;
		modified = System.currentTimeMillis();
	}
	
	public String getPassword() { return password; }
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getSiteId() { return siteId; }
	
	public void setSiteId(String siteId) {
		this.siteId = siteId;
		modified = System.currentTimeMillis();
	}
	
	public String getSitename() { return sitename; }
	
	public void setSitename(String sitename) {
		this.sitename = sitename;
		modified = System.currentTimeMillis();
	}
	
	public URL getJoinUsURL() { return joinUsURL; }
	
	public void setJoinUsURL(URL joinUsURL) {
		this.joinUsURL = joinUsURL;
		modified = System.currentTimeMillis();
	}
	
	public Integer getHeadersColor() { return headersColor; }
	
	public void setHeadersColor(Integer headersColor) {
		this.headersColor = headersColor;
		modified = System.currentTimeMillis();
	}
	
	public void setHeadersColor(int headersColor) {
		this.headersColor = new Integer(headersColor);
		modified = System.currentTimeMillis();
	}
	
	/**
	 * Marks the state as newer without changing any field, so bundles saved earlier will not
	 * replace it on restore.
	 */
	public void touch() {
		modified = System.currentTimeMillis();
	}
	
	/**
	 * Milliseconds of the last change; 0 on a fresh instance, and the value that restoreFromBundle
	 * compares.
	 */
	private long modified;
	private String token;
	private String username;
	private String password;
	private String siteId;
	private String sitename;
	private String team;
	private URL joinUsURL;
	/**
	 * Null when no color is set; the saved form uses 0 for null.
	 */
	private Integer headersColor;
}
