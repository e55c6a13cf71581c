/*
 * Holds the name, id and picture URL of one person who liked something.
 */
package com.elvibex.fbstalkers.models;

public class Liker {
	
	public String m_name;
	public String m_id;
	public String m_picture_url;
	
	
	public Liker(String name, String id, String picture_url) {
		m_name    = name;
		m_id      = id;
		m_picture_url = picture_url;
	}	
	
}
