/*
 * Holds a page's name, id, category, like count and source string.
 */
package com.elvibex.fbstalkers.models;

public class Page {

	public String m_name;
	public String m_id;
	public String m_category;
	public String m_source;
	public int m_likes;
	
	
	/**
	 * Leaves m_source as an empty string rather than null when no source is given.
	 */
	public Page(String name, String id, String category, int likes) {
		m_name     = name;
		m_id       = id;
		m_category = category;
		m_source = "";
		m_likes    = likes;
	}


	public Page(String name, String id, String category, int likes, String source) {
		m_name     = name;
		m_id       = id;
		m_category = category;
		m_source   = source;
		m_likes    = likes;
	}
	
}
