package com.elvibex.fbstalkers.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvibex.fbstalkers.DetailActivity;
import com.elvibex.fbstalkers.R;
import com.elvibex.fbstalkers.models.Post;
import com.elvibex.fbstalkers.utilities.TimeAgo;
import com.elvibex.fbstalkers.utilities.Utils;
import com.elvibex.fbstalkers.views.ProfilePicImageView;
import com.elvibex.fbstalkers.views.PullToRefreshView;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description
 * Fragment displays main screen. 
 *
 */
public class MainFragment extends Fragment implements AbsListView.OnScrollListener {
	
	public static final String TAG = "MainFragment";
	
	
	private PullToRefreshView mPullToRefreshView;
	private ListView lv;
	private ListAdapter listAdapter;
	private View footerView;
	private ProgressBar footerViewProgressBar;
	private LinearLayout noResultLL;
	
	/**
	 * Rows 7, 14, 21 and so on are ad slots in both adapters, and insertAdds adds one placeholder
	 * for each, after the first load and after each load-more.
	 */
	private final int AD_POSITION = 7;
	private AdView adView;
	
	private List<Post> postList;
	/**
	 * This prevents onScroll and fetchFeed from starting a second request while one is in flight.
	 * Each callback sets it back to false.
	 */
	private Boolean isLoading = false;
	private Boolean isFirstTime = true;
	
	private int fetchCount = 0;
	/**
	 * The index in idsList of the batch whose feed is being fetched.
	 */
	private int fetchedCount = 0;
	
	private long time;
	private final long TIME_INTERVAL = (60 * 60);
	
	private String accessToken = "";
	private String pagingToken = "";
	
	/**
	 * ids is scratch space for the batch being built. idsList holds comma-joined batches of up to
	 * 50 page ids, and pages is the queue of cursors consumed from its head.
	 */
	String ids = "";
	List<String> idsList = new ArrayList<String>();
	List<Pagination> pages = new ArrayList<Pagination>();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the view for this fragment
		View v =  inflater.inflate(R.layout.fragment_home, container, false);
		
		// Setup views and controls.
		initViews(v);
		
		// Make graph call to server and get data
		fetchFeed(false);
		
		return v;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	

	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Empty block since data will be loaded in onScroll method.
		
	}
	
	
	/**
	 * Override AbsListView.OnScrollListener callback method
	 * for scroll event on listview to load more data from server.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The adapter count is used because totalItemCount also counts the footer view. For
		// example, with 20 posts, a first visible item of 15 and 4 visible items, 15 + 4 = 19 >=
		// 19, so loading starts, if a paging cursor is queued.
		boolean loadMore = !isLoading && pages.size() > 0 && (listAdapter.getCount() > 0) && (firstVisibleItem + visibleItemCount >= listAdapter.getCount() - 1); 
		if(loadMore) {
		    // end of list
			isLoading = false;							
			footerViewProgressBar.setVisibility(View.VISIBLE);         						
			fetchMoreFeed();
		}
	}
	
	
	/**
	 * Add AD view on defined positions (e.g. 7)
	 *
	 */
	private void insertAdds() {
		
		
		// Insert ad on defined position (e.g. 7)
		
		for (int i = 0; i < postList.size(); i++) {
			// The loop re-reads size(), so the inserted placeholders extend it. Each nonzero
			// multiple of 7 below the growing size gets a placeholder at that row, ahead of the
			// post that stood there. For 15 posts, rows 7 and 14 hold the two, giving 17 entries.
			// A row that already holds one (empty id) is left as it is.
			if (i != 0 && i % AD_POSITION == 0 && !postList.get(i).m_id.equals("")) {
				postList.add(i, new Post("", "", null, null, "", "", "", false, "", 0, 0, "", null, "", null, ""));
			}

		}
	}
	
	
	/**
	 * Parse feed data to get the necessary info 
	 * @param posts
	 */
	private void extractPost(JSONArray posts) {
		
		// Parse data
		for(int i=0; i<posts.length(); i++ ){

			JSONObject postObject = null;

			String objectId = "";
			try {
				postObject = (JSONObject) posts.get(i);
				
			} catch (JSONException e) {
				
				// No post found
				e.printStackTrace();
				
				continue;
				
			}
			try {
				
				objectId = postObject.getString("id");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Check for the dups
			Boolean isPresentAlready = false;
			// This is a linear search by id, so a post already in the list is never replaced by a
			// later copy. Each batch costs O(n²) comparisons overall.
			for (int r=0; r<postList.size(); r++) {
				
				if(objectId.equals(postList.get(r).m_id)) {
					isPresentAlready = true;
					break;
				}
				
			}
			
			if (!isPresentAlready) {
				
				String createdAt = "";
				try {
					createdAt = postObject.getString("created_time");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String updatedAt = "";
				try {
					updatedAt = postObject.getString("updated_time");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String videoURL = "";
				try {
					
					if (postObject.has("source")) {
						videoURL = postObject.getString("source");
					}
					else {
						videoURL = "";
					}
					
				}catch (Exception e) {
					
				}
				
				JSONObject fromUser = null;
				String fromUserPicture = "";
				String toUserName = "";
				String fromUserName = "";
				
				try {
					fromUser = postObject.getJSONObject("from");
					fromUserPicture = fromUser.getJSONObject("picture").getJSONObject("data").getString("url");		// Get default size of the picture
				
				} catch (JSONException e) {
					
					e.printStackTrace();
					
				}
				// If "from" was missing, fromUser is still null. The resulting
				// NullPointerException is caught here, leaving the name empty.
				try {
					
					fromUserName = fromUser.getString("name");
					
				} catch (Exception e) {
					
					Log.d("", "");
					
				}
				
				if (postObject.has("to")) {
					
					JSONObject toUser = null;
					
					// Show the first "to" user as the name and picture, and the original sender as the board
					
					try {
						toUser = postObject.getJSONObject("to");
						toUser.getJSONObject("picture").getJSONObject("data").getString("url");
					
					} catch (JSONException e) {
						
						e.printStackTrace();
						
					}
					
					// When "to" is present, the original sender is shown as the board and the
					// first recipient is shown as the poster.
					toUserName = fromUserName;
					
					try {
						
						JSONArray toUsers = toUser.getJSONArray("data");
						
						if (toUsers != null && toUsers.length() > 0) {
							fromUserName = toUsers.getJSONObject(0).getString("name");
							
							try {
								fromUserPicture = toUsers.getJSONObject(0).getJSONObject("picture").getJSONObject("data").getString("url");
							}
							catch (Exception e) {
								
								Log.d("", "");
							}
							
							
						}
						
					} catch (JSONException e) {
						
						e.printStackTrace();
						
					}
					
				}
				
				String picture = "";
				try {
					if (postObject.has("full_picture")) {
						picture = postObject.getString("full_picture");
					}
					else {
						picture = "";
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String message = "";
				try {
					
					if (postObject.has("message")) {
						message = postObject.getString("message");
					}
					else {
						message = "";
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				int likesCount = 0;
				JSONObject likes = null;
				try {
					likes = postObject.getJSONObject("likes");
					likesCount = likes.getJSONObject("summary").getInt("total_count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				int commentsCount = 0;
				JSONObject comments = null;
				try {
					comments = postObject.getJSONObject("comments");
					commentsCount = comments.getJSONObject("summary").getInt("total_count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String statusType = "";
				try {
					if (postObject.has("status_type")) {
						statusType = postObject.getString("status_type");
					}
					else {
						statusType = "";
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Boolean isHidden = false;
				try {
					if (postObject.has("is_hidden")) {
						isHidden = postObject.getBoolean("is_hidden");
					}
					else {
						isHidden = false;
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				try {
					
					// A post without "type" throws here and is not added. All other fields fall
					// back to "", 0, false or null.
					postList.add(new Post(message, objectId, Utils.getDate(createdAt), Utils.getDate(updatedAt), postObject.getString("type"), statusType, fromUserName, isHidden, toUserName, likesCount, commentsCount, picture, likes, fromUserPicture, comments, videoURL));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The list is refreshed each time the size is a multiple of 5, so partial results
			// appear while parsing continues. The caller notifies again at the end.
			if (postList.size() % 5 == 0) {
				listAdapter.notifyDataSetChanged();
			}
			
			
		}					// Loop of items ends here
	}
	
	
	/**
	 * Extract the paging token and time required for pagination
	 * @param data
	 */
	private void extractPagingToken(String pageId, JSONObject data) {
		
		// Parse data
		if (data.has("paging")) {
			
			try {		// Catch exception when paging object not found
				
				JSONObject paging = null;
				
				if (data.has("paging")) {
					paging = data.getJSONObject("paging");
				}
				else {
					paging = null;
				}
				
				// Check for paging object to know the end of the feed
				
				if (paging != null) {
					
					// getString throws when "next" is absent. The catch below then ends paging for
					// this page.
					String next = paging.getString("next");
					
					if (!next.equals("")) {
						// These are reset first so that a parameter missing from this URL does not
						// reuse a value parsed for a previous page.
						time = 0;
						pagingToken = "";
						accessToken = "";
						
						// The next URL is split into its query parameters. indexOf is used instead
						// of a prefix check so that the first segment, which still carries the
						// path before '?', matches too.
						String[] tokens = next.split("&");
						
						for (int t=0; t<tokens.length; t++) {
							
							String token = tokens[t];
							
							if (token.contains("paging_token")) {
								
								pagingToken = token.substring(token.indexOf("__paging_token") + 15);		// 15 is the length of string "__paging_token="
								
							}
							else if (token.contains("until")) {
								
								// For example, "until=123" gives 123. A non-numeric value throws
								// NumberFormatException, which the outer catch swallows, so no
								// cursor is queued for this page.
								time = Long.parseLong(token.substring(token.indexOf("until") + 6));		// 6 is the length of string "until="
								
							}
							else if (token.contains("access_token")) {
								
								accessToken = token.substring(token.indexOf("access_token") + 13);		// 13 is the length of string "access_token="
								
							}
							
						}
						
						// This is queued even when no paging token was found. fetchMoreFeed then
						// requests the page without a cursor.
						pages.add(new Pagination(pageId, pagingToken, time));
						
						Log.d("pagingToken", "" + pagingToken);
						Log.d("accessToken", "" + accessToken);
					}
					else {
						// End of feed for the specific page
					}
					
				}
				
			} catch (Exception e) {
				
				// Value Object not found
				
			}
			
		}
		else {
			// End of the feed. No more calls for this page id
		}
		
	}
	
	
	/**
	 * Fetches feed for the current batch of up to 50 facebook page ids
	 * @param isLoadingMore
	 */
	private void fetchFeed(final Boolean isLoadingMore) {
		
		
		// Fetch Feed. Make Graph Call
		
		final GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/feed", new GraphRequest.Callback() {
			
			@Override
			public void onCompleted(GraphResponse response) {

				// The list is cleared when the response arrives, not when the request is sent, so
				// old posts stay on screen during a refresh.
				if (isLoadingMore == false) {
					// Remove all posts from screen
					postList.clear();
				}
				
				JSONObject data = response.getJSONObject();
				
				if (data != null) {

					// The response holds one object per page id, keyed by that id, so the ids are
					// read back from the request to look each one up.
					String[] ids_array = response.getRequest().getParameters().getString("ids").split(",");
					
					for (int id=0; id<ids_array.length; id++) {
						
						try {
							
							JSONObject idObject = data.getJSONObject(ids_array[id]);
							
							JSONArray posts = idObject.getJSONArray("data");
							
							if (posts != null) {
								
								extractPagingToken(ids_array[id], idObject);
								
								// Parse data
								extractPost(posts);
								
								
							}
							else {
								// No posts
							}
							
						} catch (Exception e) {
							
							// Parsing error or data object not found
							e.printStackTrace();
							
						}
						
					}
					
				}
				else {
					// No posts at all 
				}
				
				// The posts are sorted and the ads added once the last batch has arrived.
				if (fetchedCount == idsList.size() - 1) {
					// Sort posts
					Collections.sort(postList, new Utils.CustomComparator());
					
					
					// Add ads
					insertAdds();
				}
				
				listAdapter.notifyDataSetChanged();
				mPullToRefreshView.setRefreshing(false);
				
				isLoading = false;
				footerViewProgressBar.setVisibility(View.GONE);
				
				// Each later batch is requested, without clearing the list, once the one before it
				// has arrived.
				if (++fetchedCount < idsList.size()) {
					fetchFeed(true);
				} else {
					fetchedCount = 0;
				}
				
				Log.d("", "");
			}
		});
		
		// The batch idsList.get(fetchedCount), with up to 50 ids, is requested here: the first one
		// on a load or refresh, and the next ones from the callback above.
		if (idsList != null && idsList.size() > 0) {
			
			noResultLL.setVisibility(View.GONE);
			// The pull-to-refresh spinner is shown only for a full reload, not when loading more.
			mPullToRefreshView.setRefreshing(isLoadingMore == false);

			// Fetch posts of the current batch of pages
			if (idsList.size() > 0 && isLoading == false) {
				
				isLoading = true;
				
				Bundle parameters = new Bundle();
				parameters.putString("ids", idsList.get(fetchedCount));
				parameters.putString("fields", "id,created_time,updated_time,message,from{name,picture,id},to{name,picture,id},is_hidden,type,status_type,picture,object_id,likes.summary(true){id,name,picture},comments.summary(true){id,from{name,picture},created_time,message},full_picture,attachments,source");
				// Up to 25 posts are requested per page.
				parameters.putLong("limit", 25);
				graphRequest.setParameters(parameters);
				graphRequest.executeAsync();
				
				isFirstTime = false;
				
			}
		}
		else {
			
			// Show No pages Icon and informatiion
			noResultLL.setVisibility(View.VISIBLE);
			
			// Remove all posts from screen
			postList.clear();
			listAdapter.notifyDataSetChanged();
			// no pages found
			
			mPullToRefreshView.setRefreshing(false);
			isLoading = false;
			footerViewProgressBar.setVisibility(View.GONE);
		}
		

	}
	
	
	/**
	 * Fetch more feed while scrolling the screen upward
	 */
	private void fetchMoreFeed() {
		
		if (pages != null && pages.size() > 0){
			isLoading = true;
			
			final String pageId = pages.get(0).pageId;
			String pageToken = pages.get(0).pageToken;
			// This local variable hides the time field and is captured before the cursor is
			// removed at the end.
			long time = pages.get(0).time;
			
			// Each call takes the head of the queue, and the callback's extractPagingToken appends
			// that page's next cursor at the tail. Page ids are therefore fetched in turn,
			// round-robin, rather than one page being paged to its end.
			final GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), pageId + "/feed", new GraphRequest.Callback() {
				
				@Override
				public void onCompleted(GraphResponse response) {
					JSONObject data = response.getJSONObject();
					
					if (data != null) {	
						
						extractPagingToken(pageId, data);
						
						try {
							
							JSONArray posts = data.getJSONArray("data");

							// Parse data
							extractPost(posts);
							
							// Add ads to the appended rows
							insertAdds();
							
						} catch (Exception e) {
							
							// Parsing error or data object not found 
							e.printStackTrace();
							
						}
					}
					else {
						// No posts at all 
					}
					
					listAdapter.notifyDataSetChanged();
					mPullToRefreshView.setRefreshing(false);

					isLoading = false;
					footerViewProgressBar.setVisibility(View.GONE);
					
					Log.d("", "");
				}
			});
			
				Bundle parameters = new Bundle();
				
				parameters.putString("fields", "id,created_time,updated_time,message,from{name,picture,id},to{name,picture,id},is_hidden,type,status_type,picture,object_id,likes.summary(true){id,name,picture},comments.summary(true){id,from{name,picture},created_time,message},full_picture,attachments,source");
				
				// With no paging token, the request carries no cursor and returns the page's
				// newest posts again. Repeats are then filtered out by the id check in
				// extractPost.
				if (!pageToken.equals("")) {
					parameters.putString("__paging_token", pageToken);
					parameters.putLong("until", time);
				}
				
				parameters.putLong("limit", 25);
				graphRequest.setParameters(parameters);
				graphRequest.executeAsync();
				
				// The cursor is dropped as soon as the request is sent, so a failed response does
				// not put it back in the queue.
				pages.remove(0);
				
		}
		
	}
	
	
	private void initViews(View view) {
		
		// Pull to Refresh
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	
				fetchFeed(false);

            }
        });
		
		lv = (ListView) view.findViewById(R.id.listView1);
		 
		LayoutInflater layoutInflater = (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));  
       
        // Setup footer
        footerView = layoutInflater.inflate(R.layout.listview_footer_loading, null, false);
        footerViewProgressBar = (ProgressBar) footerView.findViewById(R.id.progressBarFooter);
        
        // Pages
        noResultLL = (LinearLayout) view.findViewById(R.id.noPagesLayout);
        
        // The adapter keeps this same list instance. Posts are changed in place and followed by
        // notifyDataSetChanged, so postList must not be reassigned.
        postList = new ArrayList<Post>();
        
        listAdapter = new ListAdapter(getActivity(), postList);
        // On Android versions before 4.4, addFooterView must be called before setAdapter.
        lv.addFooterView(footerView);
	    lv.setAdapter(listAdapter);
	    lv.setCacheColorHint(0);
        lv.setDrawingCacheEnabled(true);
        
        lv.setOnScrollListener(this);
        
        lv.setDividerHeight(30);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The footer row was added without data, so tapping it yields null and is ignored,
				// and so is an ad row, whose placeholder has an empty id.
				Post post = (Post) lv.getItemAtPosition(position);
				
				if (post != null && !post.m_id.equals("")) {
					// The post is handed to DetailActivity through a static field, not through the
					// Intent.
					DetailActivity.post = post;
					
					Intent i = new Intent(getActivity(), DetailActivity.class);
					startActivity(i);
					getActivity().overridePendingTransition(R.anim.animation_slide_in_from_left, R.anim.animation_slide_out_from_left);
				}
				
			}
		});
        
        
        /* 
         * Read pages of the current Parse user.
         * Prepare IDs of all pages. Ids are grouped in batches of 50 for the feed graph call
         */
        JSONArray pages = ParseUser.getCurrentUser().getJSONArray("pages");	// Get Facebook pages
        
        if (pages != null && pages.length() > 0) {
	        
        	// Page ids are joined with commas in batches of 50. For example, 120 pages give
        	// batches of 50, 50 and 20, and modulus, the size of the last batch, is 20, so the last
        	// 20 are added after the loop. 100 pages give a modulus of 50.
        	int modulus = (pages.length() - 1) % 50 + 1;
        	
        	noResultLL.setVisibility(View.GONE);
	        ids = "";
	        for (int i=0; i<pages.length(); i++) {
	        	
	        	// Divide ids by 50.
	        	// Keep adding ids until 50 limit reached. then start new string
	        	
	        	if (i != 0 && i % 50 == 0) {
	        		
	        		// New batch
	        		
	        		if (ids.endsWith(",")) {
	        			// The trailing comma left before a batch boundary is removed.
	        			ids = ids.substring(0, ids.length() - 1);
	        		}
	        		
	        		idsList.add(ids);
	        		
	        		Log.d("IDs_" + idsList.size(), "" + ids);
	        		
	        		ids = "";
	        	}
	        	
				try {
					
					String id = pages.getJSONObject(i).getString("id");
					if (!id.equals("")) {
						
						ids += id;
						
						// No comma follows the last id. Empty ids and unreadable entries add
						// nothing but still count toward the 50.
						if (i < pages.length() - 1) {
							ids += ",";
						}
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	
	        }
	        
	        if (modulus > 0) {
	        	if (modulus > 0 && pages.length() - (idsList.size() * 50) == modulus) {
	        		//Remaining ids. Less than 50 limit
	        		if (ids.endsWith(",")) {
	        			ids = ids.substring(0, ids.length() - 1);
	        		}
	        		
	        		idsList.add(ids);
	        		
	        		Log.d("REMAINING_IDs_" + idsList.size(), "" + ids);
	        		
	        		ids = "";
	        	}
	        }

        }
		
	}
	
	
	/* 
	 * @description
	 * List adapter for custom list view and custom list item.
	 * As custom list item defined and need to apply in list view then list adapter needs to be extended.
	 */
	private class ListAdapter extends BaseAdapter {
		
        Context mycontext;
        LayoutInflater Inflater;
        List<Post> m_posts;

       public ListAdapter(Context context,
           List<Post> posts) {

        	m_posts = posts;

        	mycontext = context;
        	
        	Inflater = LayoutInflater.from(context);
       }

       @Override
       public int getCount() {

         return m_posts.size();

       }

       @Override
       public Object getItem(int position) {

         return m_posts.get(position);

       }

       @Override
       public long getItemId(int position) {

         // The row position serves as its id, so ids change whenever the list is re-sorted or
         // cleared.
         return position;

       }
       

       @Override
       public View getView(final int position, View currentConvertView, ViewGroup parent) {
    	   ViewHolder holder;
    	   View v = null;
    	   

			// Every nonzero multiple of AD_POSITION shows an ad. The Post stored at that index is
			// not rendered.
			if (position != 0 && position % AD_POSITION == 0) {
				
				if (currentConvertView != null && currentConvertView instanceof AdView) {
					
					// Reuse the recycled ad view
					v = currentConvertView;
				}
				else {
					// An AdView is built for each ad slot that has no recycled one.
					if (adView == null) {
						
						adView = new AdView(mycontext);
						adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
						adView.setAdUnitId(mycontext.getResources().getString(R.string.admob_banner_main_screen_list));
						
						/*  
						 * Set the height of Adview equals to Medium rectangle admob presentation/size since adview default adSize has a height that it depends on an activity context's display metrics (density independent pixel)
						 */
						
						float scale = mycontext.getResources().getDisplayMetrics().density;
						// MEDIUM_RECTANGLE is 250 dp high. At a density of 2.0, that gives 500 px.
						int height = Math.round(AdSize.MEDIUM_RECTANGLE.getHeight() * scale);
						
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
						adView.setLayoutParams(params);
						
						Utils.loadAdmob(adView);
						
					}
								
					v = adView;
					// The next ad row without a recycled AdView builds its own, since one view
					// cannot sit in two rows at once.
					adView = null;
				}
			}
			else {
				// A recycled AdView has no ViewHolder tag, so a fresh row is inflated instead.
				if (currentConvertView != null && currentConvertView instanceof AdView) {
					
					currentConvertView = null;
				}
				
				if (currentConvertView == null) {
					v = Inflater.inflate(R.layout.listitem_feed, null);
					holder = new ViewHolder();
					holder.mAvatarIV = (ProfilePicImageView) v.findViewById(R.id.imageView1);
					holder.mUsernameTV = (TextView) v.findViewById(R.id.textViewName);
					holder.mBoardTV = (TextView) v.findViewById(R.id.textViewBoard);
					holder.mDateTV = (TextView) v.findViewById(R.id.textViewTime);
					holder.mQuoteTV = (TextView) v.findViewById(R.id.textViewQuote);
					holder.mTotalLikesTV = (TextView) v.findViewById(R.id.textViewLikes);
					holder.mTotalCommentsTV = (TextView) v.findViewById(R.id.textViewComments);
					holder.mPictureIV = (ImageView) v.findViewById(R.id.imageView);
					holder.mPlayIV = (ImageView) v.findViewById(R.id.imageViewPlayIcon);
					
					v.setTag(holder);
				}
				else {
					holder = (ViewHolder) currentConvertView.getTag();
					v = currentConvertView;
				}

				Post post = m_posts.get(position);
				
				if (post != null) {
					holder.mUsernameTV.setText(post.m_from_user_name);	
					holder.mBoardTV.setText(post.m_to_user_name);	
					holder.mQuoteTV.setText(post.m_message);
					
					// extractPost stores "" rather than null for missing URLs, so equals() is safe
					// to call here.
					if (post.m_picture_url.equals("")) {
						holder.mPictureIV.setVisibility(View.GONE);
					}
					else {
						
						Picasso.with(getActivity())
					  		.load(post.m_picture_url)
					  		.placeholder(R.drawable.default_img_placeholder)
					  		.into(holder.mPictureIV);
						
						holder.mPictureIV.setVisibility(View.VISIBLE);
					}
					
					
					if (post.m_from_user_picture_url.equals("")) {
						
						// Load default image
						holder.mAvatarIV.setImageResource(R.drawable.ic_launcher);
					}
					else {
						Picasso.with(getActivity()).load(post.m_from_user_picture_url).into(holder.mAvatarIV);
					}
					
					holder.mTotalLikesTV.setText(Utils.getLikesString(post.m_likes_count));
					holder.mTotalCommentsTV.setText(Utils.getCommentsString(post.m_comments_count));
					
					if (post.m_type.equals("photo")) {
						
						//Hide play button
						holder.mPlayIV.setVisibility(View.GONE);
					}
					else if (post.m_type.equals("video")) {
						
						//Show play button
						holder.mPlayIV.setVisibility(View.VISIBLE);
					}
					else {
						//Hide play button
						holder.mPlayIV.setVisibility(View.GONE);
					}
					
					if (post.m_updatedAt != null) {
						
						// The value is in milliseconds, measured from the post's update time.
						long duration = System.currentTimeMillis() - post.m_updatedAt.getTime();
						holder.mDateTV.setText(TimeAgo.toDuration(duration));
					}
				}
				
			}
       	
			return v; 
       }

       
       class ViewHolder {

			public ProfilePicImageView mAvatarIV;
			public TextView mUsernameTV;
			public TextView mBoardTV;
			public TextView mDateTV;
			public TextView mQuoteTV;
			public ImageView mPictureIV;
			public ImageView mPlayIV;
			public TextView mTotalLikesTV;
			public TextView mTotalCommentsTV;

	    }
	}
	
	
	// Feed RecyclerView Adapter Class
	public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder> {
        
		// Store a member variable for the posts
        List<Post> m_posts;
        
        public PostsAdapter(List<Post> postsList) {
        	m_posts = postsList;
        }
		
		// PostsAdapter View Holder
		public class ViewHolder extends RecyclerView.ViewHolder {

    		public ProfilePicImageView mAvatarIV;
    		public TextView mUsernameTV;
    		public TextView mBoardTV;
    		public TextView mDateTV;
    		public TextView mQuoteTV;
    		public ImageView mPictureIV;
    		public ImageView mPlayIV;
    		public TextView mTotalLikesTV;
    		public TextView mTotalCommentsTV;
    		public AdView adView;
            
    		/**
    		 * This reads getActivity(), so holders may only be created while the fragment is
    		 * attached. Each holder builds and starts loading its own AdView.
    		 */
    		public ViewHolder(View v) {
                
    			// Stores the itemView in a public final member variable that can be used
                // to access the context from any ViewHolder instance.
                
    			super(v);
    	        mAvatarIV = (ProfilePicImageView) v.findViewById(R.id.imageView1);
    	        mUsernameTV = (TextView) v.findViewById(R.id.textViewName);
    	        mBoardTV = (TextView) v.findViewById(R.id.textViewBoard);
    	        mDateTV = (TextView) v.findViewById(R.id.textViewTime);
    	        mQuoteTV = (TextView) v.findViewById(R.id.textViewQuote);
    	        mTotalLikesTV = (TextView) v.findViewById(R.id.textViewLikes);
    	        mTotalCommentsTV = (TextView) v.findViewById(R.id.textViewComments);
    	        mPictureIV = (ImageView) v.findViewById(R.id.imageView);
    	        mPlayIV = (ImageView) v.findViewById(R.id.imageViewPlayIcon);
    	        
    	        /* Setup Admob*/
    	        adView = new AdView(getActivity());
				adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
				
				adView.setAdUnitId(getActivity().getResources().getString(R.string.admob_banner_main_screen_list));
				
				/*  
				 * Set the height of Adview equals to Medium rectangle admob presentation/size since adview default adSize has a height that it depends on an activity context's display metrics (density independent pixel)
				 */
				
				float scale = getActivity().getResources().getDisplayMetrics().density;
				int height = Math.round(AdSize.MEDIUM_RECTANGLE.getHeight() * scale);
				
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
				adView.setLayoutParams(params);
				
				Utils.loadAdmob(adView);        
            }
        }

		// Usually involves inflating a layout from XML and returning the holder
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		    Context context = parent.getContext();
		    LayoutInflater inflater = LayoutInflater.from(context);
		    
		    // Inflate the custom layout
		    View itemView = inflater.inflate(R.layout.listitem_feed, parent, false);
		    
		    // Return a new holder instance
		    ViewHolder viewHolder = new ViewHolder(itemView);
		    return viewHolder;
		}

		// Involves populating data into the item through holder
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
		    // Bind only non-ad positions
			if (position == 0 || position % AD_POSITION != 0) {
			    Post post = m_posts.get(position);
			    if (post != null) {
					holder.mUsernameTV.setText(post.m_from_user_name);	
					holder.mBoardTV.setText(post.m_to_user_name);	
					holder.mQuoteTV.setText(post.m_message);
					
					if (post.m_picture_url.equals("")) {
						holder.mPictureIV.setVisibility(View.GONE);
					}
					else {
						
						Picasso.with(getActivity())
					  		.load(post.m_picture_url)
					  		.placeholder(R.drawable.default_img_placeholder)
					  		.into(holder.mPictureIV);
						
						holder.mPictureIV.setVisibility(View.VISIBLE);
					}
					
					
					if (post.m_from_user_picture_url.equals("")) {
						
						// Load default image
						holder.mAvatarIV.setImageResource(R.drawable.ic_launcher);
					}
					else {
						Picasso.with(getActivity()).load(post.m_from_user_picture_url).into(holder.mAvatarIV);
					}
					
					holder.mTotalLikesTV.setText(Utils.getLikesString(post.m_likes_count));
					holder.mTotalCommentsTV.setText(Utils.getCommentsString(post.m_comments_count));
					
					if (post.m_type.equals("photo")) {
						
						//Hide play button
						holder.mPlayIV.setVisibility(View.GONE);
					}
					else if (post.m_type.equals("video")) {
						
						//Show play button
						holder.mPlayIV.setVisibility(View.VISIBLE);
					}
					else {
						//Hide play button
						holder.mPlayIV.setVisibility(View.GONE);
					}
					
					if (post.m_updatedAt != null) {
						
						long duration = System.currentTimeMillis() - post.m_updatedAt.getTime();
						holder.mDateTV.setText(TimeAgo.toDuration(duration));
					}
			    }
			}
		}
		
		// Returns the total count of items in the list
		@Override
		public int getItemCount() {
		    return m_posts.size();
		}
	}
	
	
	/*
	 * Pagination object
	 */
	public class Pagination {
		
		public String pageId;
		public String pageToken;
		public long time;
		
		
		public Pagination(String pageId, String pageToken, long time) {
			this.pageId = pageId;
			this.pageToken = pageToken;
			this.time = time;
		}
	}

}
