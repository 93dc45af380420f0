/*
 * Binds each comment of the JSON array to a recycled subcomments_item row that shows author, body
 * and date. getView rebuilds the inflater only when the parent's context instance changes. For a
 * new row it inflates the layout and tags it with a fresh ViewHolder; a recycled row reuses its
 * tagged holder. It then fills the three text views from the entry at the given position.
 */
package com.galmebex.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmebex.android.R;

import es.projectfarm.android.widget.JSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter que conecta una colección de datos JSON con una vista
 * 
 */
public class SubCommentsAdapter extends JSONArrayAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Holds the row's text views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        TextView userTextView;
        TextView bodyTextView;
        TextView datetimeTextView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	
        final Context context = parent.getContext(); 
        if ( context != this.context ) {
        	this.context = context;
        	inflater = LayoutInflater.from(this.context); 
        }
        
        ViewHolder viewHolder;
        
        if ( convertView == null ) {
        	
            convertView = inflater.inflate(R.layout.subcomments_item, null);
            viewHolder = new ViewHolder();
            viewHolder.userTextView = (TextView) convertView.findViewById(R.id.user);
            viewHolder.bodyTextView = (TextView) convertView.findViewById(R.id.body);
            viewHolder.datetimeTextView = (TextView) convertView.findViewById(R.id.datetime);
            convertView.setTag(viewHolder);
            
        } else {
        	
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        
        JSONArray subComments = getArray();
        
        JSONObject subComment = subComments.optJSONObject(position);       
        
        // optString returns "null" for a JSON null; that is mapped to null so the view shows
        // nothing, and a missing key already gives "".
        String user = subComment.optString("comment_name_author");
        if ( user.equals("null") ) {
        	user = null;        	
        }
        viewHolder.userTextView.setText(user);
        
        String body = subComment.optString("comment_body");
        if ( body.equals("null") ) {
        	body = null;        	
        }
        viewHolder.bodyTextView.setText(body);
        
        // The date is shown as the raw string from the entry, without parsing or formatting.
        String datetime = subComment.optString("comment_date");
        if ( datetime.equals("null") ) {
        	datetime = null;        	
        }
        viewHolder.datetimeTextView.setText(datetime);
        
        return convertView;          
    }
}
