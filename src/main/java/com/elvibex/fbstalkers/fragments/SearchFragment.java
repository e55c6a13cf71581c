package com.elvibex.fbstalkers.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvibex.fbstalkers.CategoryActivity;
import com.elvibex.fbstalkers.R;
import com.elvibex.fbstalkers.models.Page;
import com.elvibex.fbstalkers.utilities.Utils;
import com.elvibex.fbstalkers.views.PullToRefreshView;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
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

/**
 * Searches Facebook pages by name through the Graph API. It loads further pages with the "after"
 * cursor as the list nears its end, and shows banner ads inside the list.
 */
public class SearchFragment extends Fragment implements AbsListView.OnScrollListener {

	public static final String TAG = "SearchFragment";

	private final int AD_POSITION = 15;

	// Layout Views
	private View footerView;
	private ProgressBar progressBar, footerViewProgressBar;
	private LinearLayout noResultLL;
	private ListView lv;
	private ListAdapter listAdapter;
	private PullToRefreshView mPullToRefreshView;

	// Hold a reference to the adView
	private AdView adView;

	// Adapter datasource
	private List<Page> pagesList;

	private Boolean isLoading = false, isLoadingMore = false;

	// Next result
	private String nextResults = "";

	// Current query
	private String currentSearchText = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_search, container, false);

		final AdView adViewBottom = (AdView) v.findViewById(R.id.adView);

		// Pull to refresh
		mPullToRefreshView = (PullToRefreshView) v.findViewById(R.id.pull_to_refresh);
		// Re-runs the last query from the first page. The cursor is emptied so no "after"
		// parameter is sent.
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// refresh contents etc
				pagesList.clear();
				isLoadingMore = false;
				nextResults = "";
				findPages(currentSearchText);
			}
		});

		// Create Footer view for loading on pagination
		footerView = inflater.inflate(R.layout.listview_footer_loading, null, false);
		footerViewProgressBar = (ProgressBar) (footerView.findViewById(R.id.progressBarFooter));

		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		noResultLL = (LinearLayout) v.findViewById(R.id.noResultsLayout);

		// Start a new search on the keyboard's search action
		final EditText editText = (EditText) v.findViewById(R.id.editText1);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

					String text = editText.getText().toString().trim();

					if (Utils.isNullOrEmpty(text)) {
						Utils.showToast(getActivity(), "Please enter valid name", Toast.LENGTH_LONG);
					} else {
						// A new query resets the list and the cursor, so results start from the
						// first page.
						currentSearchText = text;
						pagesList.clear();
						isLoadingMore = false;
						nextResults = "";
						findPages(text);
					}
					handled = true;
				}
				return handled;
			}
		});

		pagesList = new ArrayList<Page>();
		listAdapter = new ListAdapter(getActivity(), pagesList);

		// Save a reference to the listview
		lv = (ListView) v.findViewById(R.id.listViewCategories);

		// Fix for white screen on scrolling listview if it contains Admob view
		lv.setCacheColorHint(0);
		lv.setDrawingCacheEnabled(true);

		lv.addFooterView(footerView);
		lv.setAdapter(listAdapter);
		lv.setOnScrollListener(this);
		lv.setDividerHeight(1);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row has no data object, so this is null there and the click is
				// ignored, as it is on an ad row, whose placeholder has an empty id.
				Page page = (Page) parent.getItemAtPosition(position);
				if (page != null && !page.m_id.equals("")) {
					// Directly show the Category screen
					Intent i = new Intent(getActivity(), CategoryActivity.class);
					i.putExtra("title", page.m_name);
					i.putExtra("id", page.m_id);
					i.putExtra("category", page.m_category);
					i.putExtra("source", page.m_source);
					i.putExtra("likes", page.m_likes);
					startActivity(i);
					getActivity().overridePendingTransition(com.elvibex.fbstalkers.R.anim.animation_slide_in_from_left,
							com.elvibex.fbstalkers.R.anim.animation_slide_out_from_left);
				}
			}
		});

		Utils.loadAdmob(adViewBottom);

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

	private void navigateToActivity(int navigator) {
		Intent i = new Intent(getActivity(), CategoryActivity.class);
		i.putExtra("content_type", navigator);
		startActivity(i);
		getActivity().overridePendingTransition(com.elvibex.fbstalkers.R.anim.animation_slide_in_from_left,
				com.elvibex.fbstalkers.R.anim.animation_slide_out_from_left);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fetches the next page only when no fetch is running, the list is not empty, a cursor
		// exists, and the last visible row reaches the second-to-last item. For example, with 30
		// items, first visible 22 and 7 visible, 29 >= 29 triggers a fetch.
		boolean loadMore = !isLoadingMore && (listAdapter.getCount() > 0) && ((firstVisibleItem + visibleItemCount) >= listAdapter.getCount() - 1) && !nextResults.equals("");

		if (loadMore) {
			isLoading = true;
			isLoadingMore = true;

			footerViewProgressBar.setVisibility(View.VISIBLE);

			findPages(currentSearchText);
		}
	}

	private void findPages(final String text) {
		progressBar.setVisibility(View.VISIBLE);
		noResultLL.setVisibility(View.GONE);

		GraphRequest request = GraphRequest
				.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "search", new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse graphResponse) {

						// An answer for a query that a newer search has replaced is dropped.
						if (!text.equals(currentSearchText)) {
							return;
						}

						// A fresh search or refresh replaces the list, while a page fetch appends
						// to it.
						if (!isLoadingMore) {
							pagesList.clear();
						}

						JSONObject data = graphResponse.getJSONObject();

						if (data != null) {
							try {
								// The cursor is cleared before parsing, so a response without
								// paging data ends pagination.
								nextResults = "";

								// Get next results
								if (data.has("paging")) {
									try {
										nextResults = data.getJSONObject("paging").getJSONObject("cursors").getString("after");
									} catch (Exception e) {
										nextResults = "";
									}

								} else {
									Utils.showToast(getActivity(), "No More results", Toast.LENGTH_LONG);
								}

								JSONArray pages = data.getJSONArray("data");

								if (pages != null && pages.length() > 0) {
									for (int i = 0; i < pages.length(); i++) {
										JSONObject pageObject = (JSONObject) pages.get(i);

										// The picture is optional. An empty URL makes the adapter
										// show the default icon.
										String picture = "";
										try {
											picture = pageObject.getJSONObject("picture").getJSONObject("data").getString("url");
										} catch (Exception e) {
											Log.d("", "");
										}

										// Add Ad on every X row, ahead of the result that would take it.
										if (pagesList.size() != 0 && (pagesList.size() % AD_POSITION == 0)) {
											pagesList.add(new Page("", "", "", 0, ""));
										}

										// getString throws JSONException when the name or id is
										// missing. That stops the rest of this batch, but items
										// already added stay in the list. Category and likes may be
										// missing.
										pagesList.add(new Page(pageObject.getString("name"), pageObject.getString("id"), pageObject.optString("category"),
												pageObject.optInt("likes"), picture));
									}
								} else {
									if (!isLoadingMore)
										noResultLL.setVisibility(View.VISIBLE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// With no JSON body, the error text decides the message. A host lookup
							// failure is reported as offline, and anything else shows the
							// no-results layout.
							FacebookRequestError error = graphResponse.getError();
							// TO handle among others: exceptions like
							// UnknownHostException
							String message = error.getErrorMessage();
							if (message.contains("UnknownHostException")) {
								Utils.showToast(getActivity(), "No internet connection", Toast.LENGTH_LONG);
							} else {
								noResultLL.setVisibility(View.VISIBLE);
							}
						}

						listAdapter.notifyDataSetChanged();
						progressBar.setVisibility(View.GONE);
						footerViewProgressBar.setVisibility(View.GONE);

						mPullToRefreshView.setRefreshing(false);

						// Cleared last, after the views are updated, so the next scroll can start
						// another page fetch.
						isLoadingMore = false;
					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("q", text);
		parameters.putString("type", "page");
		parameters.putString("fields", "likes,category,id,name,picture");

		// The cursor is consumed here. It is sent once and then cleared, so repeated scroll events
		// cannot request the same page again until the response supplies a new cursor. Setting
		// isLoadingMore makes the response append instead of replace.
		if (!nextResults.equals("")) {
			isLoadingMore = true;
			parameters.putString("after", nextResults);
			nextResults = "";
		}

		request.setParameters(parameters);

		request.executeAsync();

	}

	// ///////////////BEGIN LISTVIEW ADAPTER //////////

	private class ListAdapter extends BaseAdapter {
		Context mycontext;
		List<Page> m_pages;
		LayoutInflater Inflater;

		public ListAdapter(Context context, List<Page> pages) {
			this.mycontext = context;
			this.m_pages = pages;
			Inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return m_pages.size();
		}

		@Override
		public Object getItem(int position) {
			return m_pages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Depending on the position of the item, inflate the
			// corresponding view and return
			// that instead. In this case, every AD_POSITION-th position gets the AdView.
			if (position != 0 && position % AD_POSITION == 0) {
				// An AdView is built for each ad row that has no recycled one.
				if (convertView == null || !(convertView instanceof AdView)) {
					if (adView == null) {
						adView = new AdView(mycontext);
						adView.setAdSize(AdSize.BANNER);
						adView.setAdUnitId(mycontext.getResources().getString(R.string.admob_banner_search_screen_list));

						float density = mycontext.getResources().getDisplayMetrics().density;
						// BANNER height is in dp and is scaled to pixels. For example, 50dp at
						// density 3.0 gives 150px.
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
			} else {
				CategoryViewHolder viewHolder;
				// A recycled AdView cannot serve as a page row, so a fresh item layout is inflated
				// in that case.
				if ((convertView != null) && !(convertView instanceof AdView)) {
					// Get the ViewHolder back to get fast access to the
					// TextView.
					viewHolder = (CategoryViewHolder) convertView.getTag();

				} else {
					// Inflate the layout.
					convertView = Inflater.inflate(R.layout.listitem_category, null);

					viewHolder = new CategoryViewHolder();
					viewHolder.titleTV = (TextView) convertView.findViewById(R.id.textViewTitle);
					viewHolder.subTitleTV = (TextView) convertView.findViewById(R.id.textViewSubTitle);
					viewHolder.iv = (ImageView) convertView.findViewById(R.id.imageViewIcon);
					convertView.setTag(viewHolder);
				}

				String title = m_pages.get(position).m_name;
				String subTitle = m_pages.get(position).m_category;
				String source = m_pages.get(position).m_source;

				// An empty source shows the bundled icon, and any other value is handed to
				// Picasso.
				if (source != null && source.equals("")) {
					viewHolder.iv.setImageResource(R.drawable.ic_everything);
				} else {
					Picasso.with(getActivity()).load(source).into(viewHolder.iv);
				}

				viewHolder.titleTV.setText(title);
				viewHolder.subTitleTV.setText(subTitle);
			}

			// Return the view
			return convertView;
		}

		private class CategoryViewHolder {
			TextView titleTV;
			TextView subTitleTV;
			ImageView iv;
		}
	}

}
