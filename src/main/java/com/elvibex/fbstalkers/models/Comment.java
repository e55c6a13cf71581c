/*
 * Holds one comment's author name, id, picture URL, text and creation time; the constructor takes
 * picture_url before text.
 */
package com.elvibex.fbstalkers.models;

import java.util.Date;

public class Comment {

	public String m_name;
	public String m_id;
	public String m_text;
	public String m_picture_url;
	
	public Date m_created_at;
	
	public Comment(String name, String id, 
			       String picture_url, String text,
			       Date created_at) {
		m_name  = name;
		m_id    = id;
		m_text  = text;
		m_picture_url = picture_url;
		m_created_at  = created_at;		
	}
	
	
}
