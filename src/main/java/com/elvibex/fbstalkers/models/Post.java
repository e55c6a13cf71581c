/*
 * Holds one feed post: its text, id, timestamps, type fields, author and recipient, picture and
 * video URLs, like and comment counts, and the raw likes and comments JSON.
 */
package com.elvibex.fbstalkers.models;

import java.util.Date;

import org.json.JSONObject;

public class Post {

	public String m_message;
	public String m_id;
	
	public Date m_createdAt;
	public Date m_updatedAt;
	
	public String m_type;
	public String m_status_type;
	public String m_from_user_name;
	public String m_from_user_picture_url;
	/**
	 * A boxed Boolean, so it may be null as well as true or false, and unboxing a null throws.
	 */
	public Boolean is_hidden;
	public String m_picture_url;
	public String m_object_id;
	
	public String m_video_url;
	
	public String m_to_user_name;
	
	public int m_likes_count;
	public int m_comments_count;
	
	public JSONObject m_likes;
	public JSONObject m_comments;
	
	/**
	 * Arguments do not follow field order: from_user fills m_from_user_name, while that user's
	 * picture URL is the fourteenth argument, after picture_url and likes. m_object_id is not a
	 * parameter and always starts as an empty string.
	 */
	public Post(String message, String id, 
			Date created_at, Date updated_at, String type,
			String status_type, String from_user,
            Boolean is_hidden,
            String to_user_name, int likes_count, int comments_count,
            String picture_url, JSONObject likes, String from_user_picture_url, JSONObject comments, String video_url) {
		m_message      = message;
		m_id           = id;
		m_createdAt  = created_at;
		m_updatedAt = updated_at;
		m_type         = type;
		m_status_type       = status_type;
		m_from_user_name    = from_user;
		m_from_user_picture_url = from_user_picture_url;
		this.is_hidden      = is_hidden;
		m_picture_url  = picture_url;
		m_video_url = video_url; 
		m_object_id = "";
		m_to_user_name = to_user_name;
		m_likes_count = likes_count;
		m_comments_count = comments_count;
		m_likes       = likes;
		m_comments    = comments;		

	}
}
