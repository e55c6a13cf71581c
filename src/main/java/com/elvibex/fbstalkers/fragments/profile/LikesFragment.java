/*
 * Shows the users who liked one post, growing the list as the user scrolls, and opens a liker's
 * Facebook profile on tap. The first page comes from the JSON held in LikesActivity.likes. Later
 * pages come from asynchronous Graph API requests to the post's likes edge, each starting at the
 * after cursor kept from the last response. The scroll listener, loadMoreLikers and the request
 * callback share the isLoading, isFirstTime and isLoadedAll flags, which allow one request out at
 * a time and stop paging when it ends. Empty Liker placeholders are added at list sizes divisible
 * by AD_POSITION, and the adapter draws each nonzero multiple of AD_POSITION as a banner row.
 */
package com.elvibex.fbstalkers.fragments.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.elvibex.fbstalkers.LikesActivity;
import com.elvibex.fbstalkers.R;
import com.elvibex.fbstalkers.models.Liker;
import com.elvibex.fbstalkers.utilities.Utils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesFragment extends Fragment implements AbsListView.OnScrollListener {
	public static final String TAG = "LikesFragment";
	private List<Liker> likers;
	private ProgressBar progressBar;
	private LinearLayout noResultsLL;
	private TextView noResultsTitleTV, noResultsSubtitleTV;
	
	private ListAdapter listAdapter;
	private ListView lv;
	private TextView headerSubtitle;
	
	private View footerView;
	private ProgressBar footerViewProgressBar;
	/**
	 * Banner waiting to be placed in an ad row. getView creates it when needed and clears the
	 * field once it hands the banner out.
	 */
	private AdView adView;
	
	/**
	 * Graph paging cursor sent as the after parameter. It is set to empty when the cursors object
	 * has no after key.
	 */
	private String after = "";
	
	private int currentFirstVisibleItem;
	private int currentVisibleItemCount;
	private int currentScrollState;
	
	/**
	 * isLoading blocks new loads while a request is out. isFirstTime makes the first load read its
	 * cursor from the initial response. isLoadedAll stops all loads once there is no next link or
	 * a response fails to parse.
	 */
	private Boolean isLoading = false;
	private Boolean isFirstTime = true;
	private Boolean isLoadedAll = false;
	
	/**
	 * Ad row period: nonzero indexes divisible by 15 are banners, for example 15 and 30, and the
	 * rows between them are likers.
	 */
	private final int AD_POSITION = 15;
	
	public static LikesFragment newInstance() {
		LikesFragment fragment = new LikesFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_likes_list, container, false);

		// Inflated with no parent because the ListView adds it as its own last row.
		footerView = inflater.inflate(R.layout.listview_footer_loading, null, false);
		footerViewProgressBar = (ProgressBar) footerView.findViewById(R.id.progressBarFooter);
		
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		lv = (ListView) v.findViewById(R.id.listView1);
		
		// Set up the views for showing proper notifications to the users
	    noResultsLL = (LinearLayout) v.findViewById(R.id.noResultsLayout);
	    noResultsTitleTV = (TextView) v.findViewById(R.id.noResultsTitleTV);
	    noResultsSubtitleTV = (TextView) v.findViewById(R.id.noResultsSubtitleTV);
		
		lv.setCacheColorHint(0);
		lv.setDrawingCacheEnabled(true);
		
		// A new list on each view creation means a recreated view starts empty and refills from
		// LikesActivity.likes.
		likers = new ArrayList<Liker>();
		listAdapter = new ListAdapter(getActivity(), likers);
		
		// The footer is added before setAdapter, which older ListView versions require.
		lv.addFooterView(footerView);
		lv.setAdapter(listAdapter);
		lv.setOnScrollListener(this);
		lv.setDividerHeight(30);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	// getItemAtPosition counts the footer as a position, unlike the adapter.
	        	final Liker liker = (Liker) lv.getItemAtPosition(position);
	        	// The footer row gives null, and ad rows have no id.
	        	if (liker != null && !liker.m_id.equals("")) {
	        		startActivity(getOpenFacebookIntent(getActivity(), liker.m_id));
	        	}
	        }
		});
		
		 // This is the banner in the fragment layout. The local name hides the adView field used
		 // for ad rows in the list.
		 AdView adView = (AdView) v.findViewById(R.id.adView);
		 Utils.loadAdmob(adView);
	    
	    populateListView();
	    
		return v;
	}

	/**
	 * Rebuilds from LikesActivity.likes. The no-results layout is hidden first and shown again
	 * only when total_count is 0. A parse failure stops the spinner.
	 */
	private void populateListView() {
		
		if (noResultsLL != null)
			noResultsLL.setVisibility(View.GONE);
		
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		
		try {
			JSONObject likes = LikesActivity.likes;
			// A missing summary or total_count throws JSONException and goes to the catch below.
			if (likes.getJSONObject("summary").getInt("total_count") > 0) {
				
				JSONArray likesArray = likes.getJSONArray("data");
				for (int i=0; i<likesArray.length(); i++) {
					
					// Counted on the whole list: with 15 entries the placeholder takes list index
					// 15, the first ad position, and 30 the next.
					if (likers.size() != 0  &&  likers.size() % AD_POSITION == 0) {
						likers.add(new Liker("","",null));
					}
					
					JSONObject liker = likesArray.getJSONObject(i);
	    			String liker_id = liker.getString("id");
					// Unlike the paging callback, a liker with no picture here throws and ends the
					// loop, keeping the likers read so far.
					String picture_url = liker.getJSONObject("picture").getJSONObject("data").getString("url");
					likers.add(new Liker(liker.getString("name"), liker_id, picture_url));
					
				}
			} else {
				noResultsLL.setVisibility(View.VISIBLE);
			}

			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			// One notify after the whole page, so the list redraws once.
			listAdapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
			// The spinner stops and the rows read before the failure show.
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			listAdapter.notifyDataSetChanged();
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Draws the liker list. Positions that are nonzero multiples of AD_POSITION become banner
	 * views, and all others become name and avatar rows using a view holder.
	 */
	private class ListAdapter extends BaseAdapter {
		private final List<Liker> mLikers;
		private final Context m_context;
		
		public ListAdapter(Context context, List<Liker> items) { 
			this.m_context = context;
			this.mLikers = items;
		}
		
		@Override
		public int getCount() {
			return mLikers.size();
		}

		@Override
		public Liker getItem(int position) {
			return mLikers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


	    // ViewHolder pattern
	    class ViewHolder {
	        TextView name;
	        ImageView iv;
	    }
	    
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Uses the same rule as the placeholder insertion. For example, 15 and 30 are banners,
			// while 0 and 16 are liker rows.
			if (position != 0  &&  position % AD_POSITION == 0) {
				// A banner is built for each ad row that has no recycled one, and an AdView
				// convertView is returned as is.
				if (v == null || !(v instanceof AdView)) {
					if (adView == null) {
						adView = new AdView(this.m_context);
						adView.setAdSize(AdSize.BANNER);
						adView.setAdUnitId(m_context.getResources().getString(R.string.admob_banner_likes_screen_list));
						float density = m_context.getResources().getDisplayMetrics().density;
						int height = Math.round(AdSize.BANNER.getHeight() * density);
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
		        ViewHolder viewHolder;
		        // A recycled AdView has no view holder and cannot show a liker, so a fresh row is
		        // inflated in its place.
		        if ( v==null || v instanceof AdView ) {
		
		            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		            // The parent is passed so the row's layout params apply, but the row is not
		            // attached, since the ListView attaches rows itself.
		            v = inflater.inflate(R.layout.listitem_follow, parent, false);
		
		            // Set the viewHolder
		            viewHolder = new ViewHolder();
		            viewHolder.name = (TextView) v.findViewById(R.id.textView1);
		            viewHolder.iv = (ImageView) v.findViewById(R.id.imageView1);
		
		            v.setTag(viewHolder);
		            
		        } else {
		        	
		            viewHolder = (ViewHolder) v.getTag();
		        }
		        
		    	Liker liker = mLikers.get(position);

	            viewHolder.name.setText(liker.m_name);
	            
	            String path = mLikers.get(position).m_picture_url;
				// An empty path, which the paging callback sets when a liker has no picture, shows
				// the default avatar. Any other value goes to Picasso, with the default shown
				// while it loads.
				if (path != null && path.equals(""))
					viewHolder.iv.setImageResource(R.drawable.default_avatar);
				else
					Picasso.with(getActivity()).load(path).placeholder(R.drawable.default_avatar).into(viewHolder.iv);
				
			}
	    	
	        return v;
	    }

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
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	
    //List view scroll listeners
	@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			boolean lastItem = false;

			// Loads once the last visible position reaches the second-to-last adapter row. For
			// example, with 31 rows, first visible 24 and 6 visible, 24 + 6 = 30 >= 30 triggers a
			// load. The footer is not counted.
			if (!isLoading && !isLoadedAll && listAdapter.getCount() > 0 && firstVisibleItem + visibleItemCount >= listAdapter.getCount() - 1) {
				lastItem = true;
			}

			if (lastItem)
				loadMoreLikers();

		}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Prefers the Facebook app: getPackageInfo throws when that package is not installed, which
	 * falls through to the web profile URL. The app intent is bound to that package by setPackage.
	 */
	public static Intent getOpenFacebookIntent(Context context, String id) {

		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
		    return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://user/" + id)).setPackage("com.facebook.katana");
		} catch (Exception e) {

		}
	    return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"+ id));
	}
	
	/**
	 * The next link is read from the initial response only, so once it is present, paging ends
	 * only through the JSONException path in the callback. A missing initial cursor hides the
	 * footer and returns early with isLoading set, which stops further loads.
	 */
	private void loadMoreLikers() {
		String next = "";

		JSONObject likes = LikesActivity.likes;
		try {
			JSONObject paging = likes.getJSONObject("paging");
			if (paging.has("next"))
				next = paging.getString("next");

			if (next.equals("")) {
				// No next link: everything is marked loaded, so onScroll stops calling here.
				footerViewProgressBar.setVisibility(View.GONE);
				isLoadedAll = true;
			} else {
				// Set before the request is sent, so scroll events in the meantime cannot start a
				// second one.
				isLoading = true;
				footerViewProgressBar.setVisibility(View.VISIBLE);
				
				// The first page's cursor comes from the initial response
				if (isFirstTime) {
					isFirstTime = false;
					getAfterFromLikes(paging);
					if (after.equals("")) {
						footerViewProgressBar.setVisibility(View.GONE);
						return;
					}
				}

				makeMoreLikesRequest();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies paging.cursors.after into the after field, or empty when the after key is absent.
	 * With no cursors object, the exception is only logged and after keeps its old value.
	 */
	private void getAfterFromLikes(JSONObject paging) {
		try {
			JSONObject cursors = paging.getJSONObject("cursors");
			if (cursors.has("after"))
				after = cursors.getString("after");
			else
				after = "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the page after the stored cursor from the post's likes edge and appends the result
	 * to likers in the callback.
	 */
	private void makeMoreLikesRequest() {
		// Make request
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		GraphRequest request = GraphRequest.newGraphPathRequest(
				accessToken,
		        LikesActivity.postId + "/likes",
		        new GraphRequest.Callback() {
		            @Override
		            public void onCompleted(GraphResponse graphResponse) {
		            	JSONObject obj = graphResponse.getJSONObject();
		            	// A null body appends nothing but still clears isLoading below, so the
		            	// next scroll retries with the same cursor.
		            	if (obj != null) {
		            	try {
	            			// A response with no paging object throws here, and the catch sets
	            			// isLoadedAll. This is how the last page ends paging.
	            			JSONObject paging = obj.getJSONObject("paging");
	            			getAfterFromLikes(paging);
	            			
		            		JSONArray likesArray = obj.getJSONArray("data");
		            		for (int i=0; i<likesArray.length(); i++) {
		            			JSONObject liker = likesArray.getJSONObject(i);
		            			String liker_id = liker.getString("id");
		            			// Starts empty so that a liker whose picture data is missing still
		            			// gets a row, shown with the default avatar.
		            			String picture_url = "";
		            			try {
		            				picture_url = liker.getJSONObject("picture").getJSONObject("data").getString("url");
		            			} catch (Exception e) {
		            				Log.d("", "");
								}
		            			likers.add(new Liker(liker.getString("name"), liker_id, picture_url));
								// Size is checked after the append. For example, the entry that
								// makes the size 15 sits at index 14, so the placeholder takes
								// index 15, an ad row.
								if (likers.size() != 0  &&  likers.size() % AD_POSITION == 0)
									likers.add(new Liker("","",null));
		            			
		            		}
		            		listAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							isLoadedAll = true;
							e.printStackTrace();
						}
		            	}
		            	// Runs on success, parse failure and null body alike, which re-enables
		            	// scroll-triggered loads.
		            	footerViewProgressBar.setVisibility(View.GONE);
		            	isLoading = false;
		            	Log.d("", "");
		            }
		        });
		
        // The fields list names the keys the callback reads, and limit sets the page size to 25.
        Bundle parameters = new Bundle();
        parameters.putString("after", after);
        parameters.putString("fields", "id,name,picture");
        
        parameters.putInt("limit", 25);
        
		request.setParameters(parameters);
		request.executeAsync();
	}

	
}
