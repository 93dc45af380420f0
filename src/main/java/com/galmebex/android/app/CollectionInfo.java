package com.galmebex.android.app;

import org.json.JSONArray;

/**
 * Plain holder for a collection's ID, record count, last loaded page and data; it does no loading.
 * The counts are never negative.
 */
public class CollectionInfo
{
	private String collectionId;
	private int records;
	private int currentLastPage;
	private JSONArray collection;
	
	/** Constructs an instance. */
	public CollectionInfo()
	{
		collectionId = null;
		records = 0;
		// The collection stays null, meaning no data yet.
		currentLastPage = 0;
	}
	
	/** 
	 * Gets the ID of the collection. 
	 * 
	 * @return the ID of the collection or null if not yet set.
	 */
	public String getCollectionId()
	{
		return collectionId;
	}
	
	/** 
	 * Sets the ID of the collection. 
	 * 
	 * @param collectionId the ID of the collection or null if not yet set.
	 */
	public void setCollectionId(String collectionId)
	{
		this.collectionId = collectionId;
	}

	/** 
	 * Gets the number of available records of the collection. 
	 * 
	 * @return the number of available records of the collection.
	 */
	public int getRecords()
	{
		return records;
	}
	
	/** 
	 * Replaces the number of available records. 
	 * 
	 * @param records the number of available records of the collection.
	 */
	public void setRecords(int records)
	{
		// Negative counts are stored as 0, e.g. -3 becomes 0.
		this.records = records < 0 ? 0 : records;
	}

	/** 
	 * Gets the current, last loaded, page number. 
	 * 
	 * @return the current, last loaded, page number.
	 */
	public int getCurrentLastPage()
	{
		return currentLastPage;
	}
	
	/** 
	 * Sets the current, last loaded, page number. 
	 * 
	 * @param currentLastPage the current, last loaded, page number.
	 */
	public void setCurrentLastPage(int currentLastPage)
	{
		// Negative pages are stored as 0; 0 is also the value before any page is set.
		this.currentLastPage = currentLastPage < 0 ? 0 : currentLastPage;
	}

	/** 
	 * Gets the currently known collection of data. 
	 * 
	 * @return the currently known collection of data or null if none.
	 */ 
	public JSONArray getCollection()
	{
		return collection;
	}
	
	/** 
	 * Sets the currently known collection of data. 
	 * 
	 * @param collection the currently known collection of data or null if none.
	 */
	public void setCollection(JSONArray collection)
	{
		this.collection = collection;
	}
}
