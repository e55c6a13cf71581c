/*
 * Shows the comments of one post in a list that grows as the user scrolls. The first page is read
 * from the JSON already held in CommentsActivity.comments. Later pages come from asynchronous
 * Graph API requests to the post's comments edge, and each request starts at the after cursor kept
 * from the previous response. The scroll listener, loadMoreComments and the request callback share
 * the isLoading, isFirstTime and isLoadedAll flags, which allow one request out at a time and stop
 * paging once it ends. Empty Comment placeholders are added at list sizes divisible by
 * AD_POSITION, and the adapter draws each nonzero multiple of AD_POSITION as a banner instead of a
 * comment row.
 */
package com.elvibex.fbstalkers.fragments.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

import com.elvibex.fbstalkers.CommentsActivity;
import com.elvibex.fbstalkers.R;
import com.elvibex.fbstalkers.models.Comment;
import com.elvibex.fbstalkers.utilities.TimeAgo;
import com.elvibex.fbstalkers.utilities.Utils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends Fragment implements AbsListView.OnScrollListener {
	public static final String TAG = "CommentsFragment";
	/**
	 * The adapter holds this same list object, so every append here must be followed by
	 * notifyDataSetChanged before the ListView shows it.
	 */
	private List<Comment> commentsList;
	private ProgressBar progressBar;
	private LinearLayout noResultsLL;
	/**
	 * Graph paging cursor sent as the after parameter. getAfterFromComments sets it, and sets it
	 * to empty when the cursors object has no after key.
	 */
	private String after = "";

	private CommentsListAdapter listAdapter;
	private ListView lv;
	/**
	 * Last row of the list, holding the spinner that shows while a further page is loading.
	 */
	private View footerView;
	private ProgressBar footerViewProgressBar;
	/**
	 * Banner waiting to be placed in an ad row. getView creates it when needed and clears the
	 * field once it hands the banner out.
	 */
	private AdView adView;
	
	/**
	 * isLoading blocks scroll-triggered loads while a request is out. isFirstTime makes the first
	 * load take its cursor from the initial response. isLoadedAll stops all further loads once
	 * there is no next link or a response fails to parse.
	 */
	private Boolean isLoading = false;
	private Boolean isFirstTime = true;
	private Boolean isLoadedAll = false;
	
	/**
	 * Period of ad rows: each nonzero index divisible by 10 is a banner, so indexes 10, 20 and 30
	 * are ads and the rows between them are comments.
	 */
	private final int AD_POSITION = 10;
	
	public static CommentsFragment newInstance() {
		CommentsFragment fragment = new CommentsFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		// List and adapter are built before the views so populateListView can append at once. A
		// recreated view starts empty and refills from CommentsActivity.comments.
		commentsList = new ArrayList<Comment>();
		listAdapter = new CommentsListAdapter(getActivity(), commentsList);
		View v = inflater.inflate(R.layout.fragment_comments_list, container, false);
		
		// Inflated with no parent because the ListView adds it as its own last row.
		footerView = inflater.inflate(R.layout.listview_footer_loading, null, false);
		footerViewProgressBar = (ProgressBar) footerView.findViewById(R.id.progressBarFooter);
		
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		lv = (ListView) v.findViewById(R.id.listView1);
		noResultsLL = (LinearLayout) v.findViewById(R.id.noResultsLayout);
		
		lv.setCacheColorHint(0);
		lv.setDrawingCacheEnabled(true);
		
		// The footer is added before setAdapter, which older ListView versions require.
		lv.addFooterView(footerView);
		lv.setAdapter(listAdapter);
		// The fragment itself listens, so onScroll is what drives paging.
		lv.setOnScrollListener(this);
		lv.setDividerHeight(30);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

	        }
	    });
		
		// This is the banner in the fragment layout. The local name hides the adView field, which
		// only serves ad rows inside the list.
		AdView adView = (AdView) v.findViewById(R.id.adView);
	    Utils.loadAdmob(adView);
	    
	    // Runs synchronously from the held JSON, so the first page is in the adapter before the
	    // view is returned.
	    populateListView();
		
		return v;
	
	}
	
	
	/**
	 * Fills the list from the already fetched CommentsActivity.comments. With null data nothing is
	 * added and the spinner stays visible. A total_count of 0 shows the no-results layout instead.
	 * Data that fails to parse stops the spinner.
	 */
	private void populateListView() {
		
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		
		JSONObject comments = CommentsActivity.comments;
		try {
			if (comments != null) {
				// A missing summary or total_count throws here and goes to the catch below.
				if (comments.getJSONObject("summary").getInt("total_count") > 0) {
					JSONArray commentsArray = comments.getJSONArray("data");
					for (int i = 0; i < commentsArray.length(); i++) {
						
						// Counted on the whole list: with 10 entries the placeholder takes list index
						// 10, the first position getView draws as an ad, and 20 the next.
						if (commentsList.size() != 0 && commentsList.size() % AD_POSITION == 0) {
							commentsList.add(new Comment("", "", null, "", null));
						}
						
						JSONObject comment = commentsArray.getJSONObject(i);
						String comment_id = comment.getString("id");
						JSONObject from = comment.getJSONObject("from");
						// A comment missing any of these keys throws and ends the loop through the
						// catch, keeping the rows parsed so far.
						String picture_url = from.getJSONObject("picture").getJSONObject("data").getString("url");
						Date created_time = Utils.getDate(comment.getString("created_time"));
						commentsList.add(new Comment(from.getString("name"), comment_id, picture_url, comment.getString("message"), created_time));
					}
				} else {
					noResultsLL.setVisibility(View.VISIBLE);
				}
	
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				// One notify after the whole page, so the list redraws once rather than once per
				// row.
				listAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			// The spinner stops and the rows read before the failure show.
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			listAdapter.notifyDataSetChanged();
			e.printStackTrace();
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
			// example, with 25 rows, first visible 18 and 6 visible, 18 + 6 = 24 >= 24 triggers a
			// load. The adapter count leaves out the footer, which totalItemCount would include.
			if (!isLoading && !isLoadedAll && listAdapter.getCount() > 0 && firstVisibleItem + visibleItemCount >= listAdapter.getCount() - 1) {
				lastItem = true;
			}

			if (lastItem)
				loadMoreComments();

		}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * Reads next only from the initial response's paging and never from later responses. So once
	 * that link exists, paging ends only when a later response fails to parse in the callback.
	 */
	private void loadMoreComments() {
		String next = "";

		JSONObject comments = CommentsActivity.comments;
		try {
			JSONObject paging = comments.getJSONObject("paging");
			if (paging.has("next"))
				next = paging.getString("next");

			// No next link: the footer spinner is hidden and everything is marked loaded, so
			// onScroll stops calling here.
			if (next.equals("")) {
				footerViewProgressBar.setVisibility(View.GONE);
				isLoadedAll = true;
			} else {
				// Set before the request is sent, so scroll events that arrive in the meantime do
				// not start a second one.
				isLoading = true;
				footerViewProgressBar.setVisibility(View.VISIBLE);
				
				// The first page's cursor comes from the initial response
				if (isFirstTime) {
					isFirstTime = false;
					// If the initial response has no after cursor, this hides the footer and
					// returns with isLoading still set, so no request is made and onScroll never
					// calls here again.
					getAfterFromComments(paging);
					if (after.equals("")) {
						footerViewProgressBar.setVisibility(View.GONE);
						return;
					}
				}

				makeMoreCommentsRequest();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies paging.cursors.after into the after field, or empty when the after key is absent. If
	 * paging has no cursors object, the exception is only logged and after keeps its previous
	 * value.
	 */
	private void getAfterFromComments(JSONObject paging) {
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

	private void makeMoreCommentsRequest() {
		// Get comments
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// The path is the post id held by CommentsActivity followed by the comments edge.
		GraphRequest request = GraphRequest.newGraphPathRequest(
				accessToken,
		        CommentsActivity.postId + "/comments",
		        new GraphRequest.Callback() {
		            @Override
		            public void onCompleted(GraphResponse graphResponse) {
		            	JSONObject obj = graphResponse.getJSONObject();
		            	
		            	// A null body appends nothing but still clears isLoading below, so the
		            	// next scroll retries with the same cursor.
		            	if (obj != null) {
		            		try {
		            			JSONObject paging = obj.getJSONObject("paging");
		            			// A response with no paging object throws at the line above, and
		            			// the catch then sets isLoadedAll. This is how the last page ends
		            			// paging.
		            			getAfterFromComments(paging);
		            			
								JSONArray commentsArray = obj.getJSONArray("data");
			            		for (int i=0; i<commentsArray.length(); i++) {
			            			JSONObject comment = commentsArray.getJSONObject(i);
			            			String comment_id = comment.getString("id");
			            			JSONObject from = comment.getJSONObject("from");
			            			String picture_url = from.getJSONObject("picture").getJSONObject("data").getString("url");
			            			Date created_time = Utils.getDate(comment.getString("created_time"));
			            			commentsList.add(new Comment(from.getString("name"), comment_id, picture_url, comment.getString("message"), created_time));
			            			
			            			// Counted on the whole list, so each placeholder takes an ad row.
			            			if (commentsList.size() % AD_POSITION == 0)
										commentsList.add(new Comment("", "", null, "", null));
			            		}
			            		// One notify per page, after all rows and placeholders are
			            		// appended.
			            		listAdapter.notifyDataSetChanged();
							} catch (JSONException e) {
								isLoadedAll = true;
								e.printStackTrace();
							}
						}
		            	// Runs on success, parse failure and null body alike, which re-enables
		            	// scroll-triggered loads.
		            	isLoading = false;
		            	footerViewProgressBar.setVisibility(View.GONE);
		            }
		        });
		
		// The fields list names exactly the keys the callback reads, so a change on one side must
		// be matched on the other.
		Bundle parameters = new Bundle();
		parameters.putString("after", after);
		parameters.putString("order", "chronological");
		parameters.putString("fields", "id,from{name,picture},created_time,message");
		parameters.putInt("limit", 25);
        
		request.setParameters(parameters);
		request.executeAsync();

	}
	
	
	/**
	 * Draws the fragment's comment list. Positions that are nonzero multiples of AD_POSITION
	 * become banner views, and all others become comment rows using a view holder.
	 */
	public class CommentsListAdapter extends BaseAdapter {
    	private final String TAG = CommentsListAdapter.class.getSimpleName();
 
    	// Store comments data
		List<Comment> m_comments;
		// The context (Activity)
		FragmentActivity mActivity;
		
    	public CommentsListAdapter(FragmentActivity activity, List<Comment> comments) {
    		m_comments = comments;
    		mActivity = activity;
		}

    	/**
    	 * Child views are cached in the row's tag so that recycled rows skip findViewById.
    	 */
    	public class viewHolder {
    		ImageView avatar;
    		TextView timeTV,nameTV, boardTV, commentTV;
    	}
    	
		@Override
		public int getCount() {
			return m_comments.size();
		}

		@Override
		public Object getItem(int position) {
			return m_comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so an id changes whenever rows are inserted before
			// it.
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Uses the same rule as the placeholder insertion. For example, positions 10 and 20
			// are banners, while 0 and 11 are comments.
			if (pos != 0  &&  pos % AD_POSITION == 0) {
				// A banner is built for each ad row that has no recycled one. A recycled view that
				// is already an AdView is returned unchanged.
				if (convertView == null || !(convertView instanceof AdView)) {
					if (adView == null) {
						adView = new AdView(this.mActivity);
						adView.setAdSize(AdSize.BANNER);
						adView.setAdUnitId(mActivity.getResources().getString(R.string.admob_banner_comments_screen_list));
						float density = mActivity.getResources().getDisplayMetrics().density;
						int height = Math.round(AdSize.BANNER.getHeight() * density);
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
						adView.setLayoutParams(params);
						Utils.loadAdmob(adView);
					}
					convertView = adView;
					// The next ad row without a recycled AdView builds its own, since one view
					// cannot sit in two rows at once.
					adView = null;
				}

			}
			else {
		    	viewHolder vh;
		    	// A recycled AdView has no view holder and cannot show a comment, so a fresh row
		    	// is inflated in its place.
		    	if (convertView == null  || convertView instanceof AdView) {
		    		LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    		vh = new viewHolder();
		    		convertView = vi.inflate(R.layout.listitem_comment, null);
		    		vh.avatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
		    		vh.timeTV = (TextView) convertView.findViewById(R.id.textViewTime);
		    		vh.nameTV = (TextView) convertView.findViewById(R.id.textViewName);
		    		vh.boardTV = (TextView) convertView.findViewById(R.id.textViewBoard);
		    		vh.commentTV = (TextView) convertView.findViewById(R.id.textViewComment);
		    		convertView.setTag(vh);
		    	}
		    	else {
		    		vh = (viewHolder) convertView.getTag();
		    	}
		    	
		    	Comment comment = m_comments.get(pos);
		    	
		    	if (comment != null) {
		    	
			    	String url = comment.m_picture_url;
			    	
			    	// An empty URL shows the bundled default avatar. Any other value goes to
			    	// Picasso, with the default avatar shown while it loads.
			    	if (url != null && url.equals(""))
			    		vh.avatar.setImageResource(R.drawable.default_avatar);
			    	else
			    		Picasso.with(getActivity()).load(url).placeholder(R.drawable.default_avatar).into(vh.avatar);
			    	
			    	vh.nameTV.setText(comment.m_name);
			    	
			    	vh.commentTV.setText(comment.m_text);
			    	
			    	// The age is measured against the device clock when the row is bound, so the
			    	// text changes only when the row is bound again.
			    	if (comment.m_created_at != null) {
			    		long duration = (System.currentTimeMillis() - comment.m_created_at.getTime());
			    		vh.timeTV.setText(TimeAgo.toDuration(duration));
			    	}
		    		
		    	}
		    	
		        // Measure the recycled row before it is drawn
		        convertView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			}
	    	
			return convertView;
		}
	}
	
}
