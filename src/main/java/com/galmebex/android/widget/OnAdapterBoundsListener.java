package com.galmebex.android.widget;

import android.widget.BaseAdapter;

/**
 * Escucha a cuando una vista del Adapter empieza a mostrar su primera y última entrada
 * 
 */
public interface OnAdapterBoundsListener {

	/**
	 * Receives the adapter that reached the bound, so one listener can serve several adapters.
	 */
	public void onFirstItemView(BaseAdapter adapter);
	public void onLastItemView(BaseAdapter adapter);
}
