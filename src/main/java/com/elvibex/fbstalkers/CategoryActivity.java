/*
 * Shows one Facebook page's feed as a scrolling list with pull-to-refresh, endless paging and an
 * ad row at every seventh position, and lets the signed-in Parse user follow or unfollow that
 * page. onCreate reads the page's id, title, like count, source and category from the intent, sets
 * the follow buttons from the user's "pages" array, wires the list and refresh view, then calls
 * fetchFeed. fetchFeed sends a Graph request for the page feed; its callback parses the paging
 * values of the "next" link into fields, turns each new item into a Post, sorts, re-inserts empty
 * placeholder posts at the ad rows and notifies the adapter. onScroll calls fetchFeed again with
 * those paging fields near the list end, guarded by isLoading, and the inner ListAdapter draws
 * postList directly, putting an AdView at every multiple of AD_POSITION.
 */
package com.elvibex.fbstalkers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
 * Acts as its own scroll listener so that onScroll can start the next page load. Every fetch
 * result lands in postList, which the adapter reads in place.
 */
public class CategoryActivity extends Activity implements AbsListView.OnScrollListener {

    /**
     * Period of ad rows: positions 7, 14, 21 and so on. The fetch callback inserts placeholder
     * posts at exactly these indexes and getView draws an AdView for the same positions, so both
     * uses must stay in step.
     */
    private final int AD_POSITION = 7;

    private String pageId = "";
    private String title = "";
    private String source = "";
    private String category = "";
    private String accessToken = "";
    /**
     * Paging token parsed from the last response's "next" link. An empty value means there is no
     * further page: onScroll then never loads more, and fetchFeed sends no paging parameters.
     */
    private String pagingToken = "";
    private String nextResults = "";
    /**
     * The "until" value from the same link, sent back together with the paging token on the next
     * load-more request.
     */
    private long time;

    /**
     * The page's like count from the intent. It is shown in the subtitle and stored in the entry
     * written on follow.
     */
    private int likes = 0;

    /**
     * Shared by reference with listAdapter. It holds both real posts and empty-id ad placeholders,
     * and the fetch callback changes it before calling notifyDataSetChanged.
     */
    private List<Post> postList;

    private ListAdapter listAdapter;
    private ListView lv;
    private ProgressBar progressBar;

    private PullToRefreshView mPullToRefreshView;

    private TextView noResultsTitleTV;
    private TextView noResultsSubtitleTV;

    private LinearLayout noResultsLL;

    private View footerView;
    private ProgressBar footerViewProgressBar;

    /**
     * True while a load-more request is in flight. onScroll sets it and checks it, so one scroll
     * gesture starts only one request.
     */
    private Boolean isLoading = false;

    private AdView adView;

    private final long TIME_INTERVAL = 43200;
    private Boolean increaseInterval = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_list);

        postList = new ArrayList<>();
        // The adapter wraps this same list object, so later changes to postList appear after
        // notifyDataSetChanged without a new adapter.
        listAdapter = new ListAdapter(this, postList);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent. Its spinner is shown only while a further page is loading.
        footerView = inflater.inflate(R.layout.listview_footer_loading,
                null, false);
        footerViewProgressBar = (ProgressBar) footerView
                .findViewById(R.id.progressBarFooter);

        // Fields keep their empty defaults when the intent carries no extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("title");
            likes = bundle.getInt("likes");
            pageId = bundle.getString("id");
            source = bundle.getString("source");
            category = bundle.getString("category");
        }

        final Button buttonFollow = (Button) findViewById(R.id.buttonFollow);
        final Button buttonUnfollow = (Button) findViewById(R.id.buttonUnfollow);
        // Read once here; the follow handler keeps using this reference, while the unfollow
        // handler reads the current user again on each click.
        final ParseUser user = ParseUser.getCurrentUser();

        // Show "unfollow" if this page is already among the user's followed pages
        JSONArray pages = user != null ? user.getJSONArray("pages") : null;
        // When the array exists but lacks this page, the buttons stay as the layout sets them.
        // Only the case with no array forces "follow" visible.
        if (pages != null) {
            for (int i = 0; i < pages.length(); i++) {
                try {
                    String id = pages.getJSONObject(i).getString("id");
                    if (id.equals(pageId)) {
                        buttonFollow.setVisibility(View.GONE);
                        buttonUnfollow.setVisibility(View.VISIBLE);
                        break;
                    }
                } catch (JSONException e) {
                    // A malformed entry is skipped and the scan goes on with the next one.
                    e.printStackTrace();
                }
            }
        } else {
            buttonFollow.setVisibility(View.VISIBLE);
            buttonUnfollow.setVisibility(View.GONE);
        }

        buttonFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an authenticated user a click changes nothing, not even the buttons.
                if (user != null && user.isAuthenticated()) {

                    buttonFollow.setVisibility(View.GONE);
                    buttonUnfollow.setVisibility(View.VISIBLE);

                    // The list is rebuilt without this page and then a fresh entry is appended, so
                    // following twice leaves one entry with the current title, likes, source and
                    // category. Example: pages [A, P] for page P become [A, P] with P rewritten.
                    JSONArray pages = user.getJSONArray("pages");
                    JSONArray pagesList = new JSONArray();
                    if (pages != null && pages.length() > 0) {
                        for (int i = 0; i < pages.length(); i++) {
                            try {
                                JSONObject prevPage = pages.getJSONObject(i);
                                String id = prevPage.getString("id");
                                if (!id.equals(pageId)) {
                                    pagesList.put(prevPage);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    JSONObject page = new JSONObject();
                    try {
                        page.put("id", pageId);
                        page.put("name", title);
                        page.put("source", source);
                        page.put("likes", likes);
                        page.put("category", category);
                        pagesList.put(page);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // put changes the local user object at once; the save and the fetch of the
                    // current user both run in the background.
                    user.put("pages", pagesList);
                    user.saveInBackground();
                    ParseUser.getCurrentUser().fetchInBackground();
                }
            }
        });

        buttonUnfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ParseUser user = ParseUser.getCurrentUser();

                if (user != null && user.isAuthenticated()) {
                    buttonFollow.setVisibility(View.VISIBLE);
                    buttonUnfollow.setVisibility(View.GONE);

                    // Same filter as in follow but with no append: every entry whose id equals
                    // pageId is dropped, so [A, P, B] becomes [A, B].
                    JSONArray pages = user.getJSONArray("pages");
                    JSONArray pagesList = new JSONArray();
                    if (pages != null && pages.length() > 0) {
                        for (int i = 0; i < pages.length(); i++) {
                            try {
                                JSONObject prevPage = pages.getJSONObject(i);
                                String id = prevPage.getString("id");
                                if (!id.equals(pageId)) {
                                    pagesList.put(prevPage);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    user.put("pages", pagesList);
                    user.saveInBackground();
                }
            }
        });

        TextView titleTV = (TextView) findViewById(R.id.textViewTitle);
        titleTV.setText(title);

        TextView subTitleTV = (TextView) findViewById(R.id.textViewSubtitle);
        // Example: a like count of 1200 from the intent shows as "1200 Likes".
        subTitleTV.setText(likes + " Likes");

        noResultsLL = (LinearLayout) findViewById(R.id.noHashtagLayout);
        noResultsTitleTV = (TextView) findViewById(R.id.textViewTitleNo);
        noResultsSubtitleTV = (TextView) findViewById(R.id.textViewSubtitleNo);
        noResultsTitleTV.setText("No post yet.");
        noResultsSubtitleTV.setText("Post some quote in this category.");

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        lv = (ListView) findViewById(R.id.listView1);
        setListViewAttributes(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getItemAtPosition can return null for the footer row, and ad placeholders are
                // posts with an empty id, so neither opens anything.
                Post post = (Post) lv.getItemAtPosition(position);
                if (post != null && !post.m_id.equals("")) {
                    // The post reaches DetailActivity through this static field, not through
                    // intent extras.
                    DetailActivity.post = post;
                    Intent i = new Intent(CategoryActivity.this,
                            DetailActivity.class);
                    startActivity(i);
                    overridePendingTransition(
                            R.anim.animation_slide_in_from_left,
                            R.anim.animation_slide_out_from_left);
                }
            }
        });

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView
                .setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh reloads from the first page. With isLoadingMore false no
                        // paging parameters are sent and the callback clears postList before
                        // adding.
                        fetchFeed(pageId, false);
                    }
                });

        // The footer is added before setAdapter, the order older Android versions require for
        // footer views.
        lv.addFooterView(footerView);
        lv.setAdapter(listAdapter);
        lv.setOnScrollListener(this);

        // Starts the spinner for the first load; the fetch callback stops it on every answer.
        mPullToRefreshView.setRefreshing(true);
        fetchFeed(pageId, false);
    }

    private void setListViewAttributes(ListView lv) {
        // A cache color hint of 0 is transparent, so the list background shows through while
        // scrolling.
        lv.setCacheColorHint(0);
        lv.setDrawingCacheEnabled(true);
        lv.setDividerHeight(30);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Load the next page once the list is scrolled near its end, if the last answer had a
        // next page
        Boolean loadMore = !isLoading && !pagingToken.equals("") && listAdapter.getCount() > 0
                && firstVisibleItem + visibleItemCount >= (listAdapter
                .getCount() - 1);
        if (loadMore) {
            // Example: with 28 adapter rows, the first visible row at 20 and 7 rows visible gives
            // 27 >= 27, so the next page loads. The adapter count leaves out the footer, unlike
            // totalItemCount.
            isLoading = true;
            footerViewProgressBar.setVisibility(View.VISIBLE);
            CategoryActivity.this.fetchFeed(pageId, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Replaces the default exit animation with a slide towards the right.
        overridePendingTransition(R.anim.animation_slide_out_from_right,
                R.anim.animation_slide_in_from_right);
        super.onBackPressed();
    }

    /**
     * Builds a Graph request for "pageId/feed" with the current access token. isLoadingMore
     * decides both whether the paging fields are sent and whether the callback clears postList
     * before adding. The request runs asynchronously, and all list changes happen in its callback.
     */
    private void fetchFeed(String pageId, final Boolean isLoadingMore) {
        final GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(), pageId + "/feed",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // When the response carries no JSON object, parsing is skipped entirely:
                        // postList and isLoading stay as they were, and only the spinners stop.
                        JSONObject jObj = response.getJSONObject();
                        if (jObj != null) {
                            // These are reset first, so that an answer without a "next" link, or
                            // a pair missing from it, keeps no value of the previous page, and a
                            // last page ends the loading.
                            time = 0;
                            pagingToken = "";
                            accessToken = "";

                            if (jObj.has("paging")) {
                                try {
                                    JSONObject jObjPage = null;
                                    if (jObj.has("paging")) {
                                        jObjPage = jObj.getJSONObject("paging");
                                    }

                                    if (jObjPage != null) {
                                        // getString throws when "next" is absent. The catch below
                                        // then leaves the paging fields at the values just reset,
                                        // so this counts as the last page.
                                        String nextLink = jObjPage.getString("next");
                                        if (!nextLink.equals("")) {
                                            // Extract the paging parameters from the "next" URL query
                                            String[] parts = nextLink.split("&");
                                            for (int i = 0; i < parts.length; i++) {
                                                String part = parts[i];
                                                // Positions come from indexOf rather than the start
                                                // of the part, because the first part still carries
                                                // the URL before "?".
                                                if (part.contains("paging_token")) {
                                                    pagingToken = part.substring(part.indexOf("__paging_token") + 15);
                                                } else if (part.contains("until")) {
                                                    // A value that is not a number throws into the catch
                                                    // below, and the parts after it are not read.
                                                    time = Long.parseLong(part.substring(part.indexOf("until") + 6));
                                                } else if (part.contains("access_token")) {
                                                    accessToken = part.substring(part.indexOf("access_token") + 13);
                                                }
                                            }
                                            Log.d("", "");
                                        }
                                    }
                                } catch (Exception e) {
                                    nextResults = "";
                                }
                            }

                            // A first load or a refresh replaces the list; a load-more appends to
                            // it.
                            if (!isLoadingMore) {
                                postList.clear();
                            }

                            JSONArray dataArray = null;
                            // Any missing required field (from, likes, comments, type, ...) throws
                            // here. That stops the rest of this page, keeps the posts already
                            // added, and skips the sort. Status type and hidden flag are optional.
                            try {
                                dataArray = jObj.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {

                                    JSONObject feedElement = (JSONObject) dataArray.get(i);
                                    // Each id is scanned against every row already in postList. A
                                    // post returned on both the first and the second page is
                                    // therefore added only once, from the first page.
                                    String postId = feedElement.getString("id");
                                    Boolean isPresentAlready = false;
                                    int count = postList.size();
                                    for (int j = 0; j < count; j++) {
                                        if (postId.equals(postList.get(j).m_id)) {
                                            isPresentAlready = true;
                                            break;
                                        }
                                    }
                                    if (!isPresentAlready) {
                                        String created_time = feedElement
                                                .getString("created_time");
                                        String updated_time = feedElement
                                                .getString("updated_time");
                                        // Only some posts carry a "source" field; the rest keep an
                                        // empty video URL.
                                        String video_url = "";
                                        try {
                                            if (feedElement.has("source")) {
                                                video_url = feedElement.getString("source");
                                            }
                                        } catch (Exception e) {
                                        }
                                        JSONObject from = feedElement
                                                .getJSONObject("from");
                                        // Stays empty when the author has no picture URL; getView
                                        // then shows the launcher icon as the avatar.
                                        String from_user_picture_url = "";
                                        try {
                                            from_user_picture_url = from
                                                    .getJSONObject("picture")
                                                    .getJSONObject("data")
                                                    .getString("url");
                                        } catch (Exception e) {
                                            Log.d("", "");
                                        }
                                        String target_name = "";
                                        String name = from.getString("name");
                                        // For a post addressed to someone, the author name moves
                                        // to target_name and name becomes the first recipient's
                                        // name. That recipient's picture also replaces the
                                        // author's when present. Example: a post from X to Y gives
                                        // name Y and target_name X.
                                        if (feedElement.has("to")) {
                                            JSONObject to = feedElement
                                                    .getJSONObject("to");
                                            try {
                                                JSONObject picture = to
                                                        .getJSONObject("picture")
                                                        .getJSONObject("data");
                                                picture.getString("url");
                                            } catch (Exception e) {
                                                Log.d("", "");
                                            }
                                            target_name = name;
                                            // getJSONArray throws when "to" has no "data" array,
                                            // which ends this page's parsing like any other
                                            // missing required field.
                                            JSONArray toData = to
                                                    .getJSONArray("data");
                                            if (toData != null
                                                    && toData.length() > 0) {
                                                name = toData.getJSONObject(0)
                                                        .getString("name");
                                                try {
                                                    from_user_picture_url = toData
                                                            .getJSONObject(0)
                                                            .getJSONObject(
                                                                    "picture")
                                                            .getJSONObject(
                                                                    "data")
                                                            .getString("url");
                                                } catch (Exception e) {
                                                    Log.d("", "");
                                                }
                                            }
                                        }

                                        String picture_url = "";
                                        if (feedElement.has("full_picture")) {
                                            picture_url = feedElement.getString("full_picture");
                                        }

                                        String message = "";
                                        if (feedElement.has("message")) {
                                            message = feedElement
                                                    .getString("message");
                                        }
                                        // The totals come from the summaries the request asks for
                                        // with likes.summary(true) and comments.summary(true).
                                        JSONObject likes = feedElement
                                                .getJSONObject("likes");
                                        JSONObject likesSummary = likes
                                                .getJSONObject("summary");
                                        int likesCount = likesSummary
                                                .getInt("total_count");
                                        JSONObject comments = feedElement
                                                .getJSONObject("comments");
                                        JSONObject commentsSummary = comments
                                                .getJSONObject("summary");
                                        int commentsCount = commentsSummary
                                                .getInt("total_count");

                                        // The likes and comments objects are passed whole, next to
                                        // their counts.
                                        Post post = new Post(message, postId,
                                                Utils.getDate(created_time),
                                                Utils.getDate(updated_time),
                                                feedElement.getString("type"),
                                                feedElement.optString("status_type"),
                                                name, feedElement
                                                .optBoolean("is_hidden"),
                                                target_name, likesCount,
                                                commentsCount, picture_url,
                                                feedElement
                                                .getJSONObject("likes"),
                                                from_user_picture_url,
                                                feedElement
                                                .getJSONObject("comments"),
                                                video_url);

                                        postList.add(post);
                                    }

                                }
                                // The sort runs over the posts alone after each page. Then an
                                // empty placeholder post goes in at each row where an ad is shown.
                                for (int i = postList.size() - 1; i >= 0; i--) {
                                    if (postList.get(i).m_id.equals("")) {
                                        postList.remove(i);
                                    }
                                }
                                Collections.sort(postList,
                                        new Utils.CustomComparator());
                                // Example: with 20 posts, placeholders go in at 7, 14 and 21,
                                // giving 23 rows. The loop reads the size again on each pass
                                // because every insert grows the list.
                                for (int i = AD_POSITION; i < postList.size(); i += AD_POSITION) {
                                    // Its empty id marks it as an ad slot: onItemClick ignores it
                                    // and the removal loop of the next callback finds it by that
                                    // id.
                                    postList.add(i, new Post("", "", null, null, "", "", "", false, "", 0, 0, "", null, "", null, ""));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Runs even after a parse failure, so the posts added before the
                            // failure are shown.
                            listAdapter.notifyDataSetChanged();

                            // isLoading is reset only when the page brought back data. After an
                            // empty page, isLoading stays true and scrolling starts no further
                            // loads.
                            if (dataArray != null && dataArray.length() > 0) {
                                isLoading = false;
                            }
                        }
                        // The spinner and footer stop on every answer, errors included.
                        mPullToRefreshView.setRefreshing(false);
                        footerViewProgressBar
                                .setVisibility(View.GONE);

                        Log.d("", "");
                    }
                });

        Bundle parameters = new Bundle();
        // The field list names every key the callback reads, including the like and comment
        // summaries and the nested from and to pictures.
        parameters.putString(
                "fields",
                "id,created_time,updated_time,message,from{name,picture,id},to{name,picture,id},is_hidden,type,status_type,picture,object_id,likes.summary(true){id,name,picture},comments.summary(true){id,from{name,picture},created_time,message},full_picture,attachments,source");
        // Paging values go out only on a load-more that has a token; a first load or a refresh
        // asks for the newest posts.
        if (isLoadingMore && !pagingToken.equals("")) {
            parameters.putString("__paging_token", pagingToken);
            parameters.putLong("until", time);
        }
        // Each request asks for at most 25 posts.
        parameters.putLong("limit", 25);
        request.setParameters(parameters);

        // Returns at once; results arrive only through the callback above.
        request.executeAsync();
    }

    /**
     * Row kind depends only on the position: positions 7, 14 and so on get an AdView, and every
     * other row is a feed row bound from the Post at that index.
     */
    private class ListAdapter extends BaseAdapter {

        List<Post> m_posts;
        LayoutInflater Inflater;
        Context mycontext;

        public ListAdapter(Context context, List<Post> posts) {
            mycontext = context;
            m_posts = posts;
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
            // The row id is simply the position, which shifts whenever the list is re-sorted or
            // placeholders move.
            return position;
        }

        /**
         * Caches a feed row's child views in the row's tag, so a recycled row skips findViewById.
         */
        class ViewHolder {
            public ProfilePicImageView mAvatarIV;

            public TextView mUsernameTV;
            public TextView mBoardTV;
            public TextView mDateTV;
            public TextView mQuoteTV;

            public TextView mTotalLikesTV;
            public TextView mTotalCommentsTV;

            public ImageView mPictureIV;
            public ImageView mPlayIV;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            // Example: position 7 or 14 is an ad row; position 0 never is, although 0 % 7 == 0.
            if (position != 0 && position % AD_POSITION == 0) {
                if (v == null | !(v instanceof AdView)) {
                    // An AdView is built, with its own ad request, for each ad position that has
                    // no recycled one.
                    if (adView == null) {
                        adView = new AdView(mycontext);
                        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                        adView.setAdUnitId(mycontext.getResources().getString(R.string.admob_banner_category_screen_list));
                        float scale = mycontext.getResources().getDisplayMetrics().density;
                        int height = Math.round(AdSize.MEDIUM_RECTANGLE.getHeight() * scale);
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        adView.setLayoutParams(params);
                        Utils.loadAdmob(adView);
                    }
                    v = adView;
                    // The next ad row without a recycled AdView builds its own, since one view
                    // cannot sit in two rows at once.
                    adView = null;
                }
            } else {
                final ViewHolder viewHolder;
                // A recycled AdView carries no ViewHolder tag, so a fresh feed row is inflated
                // instead of reusing it.
                if (v == null || (v instanceof AdView)) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.listitem_feed, null);
                    viewHolder = new ViewHolder();
                    viewHolder.mAvatarIV = (ProfilePicImageView) v.findViewById(R.id.imageView1);

                    viewHolder.mUsernameTV = (TextView) v.findViewById(R.id.textViewName);
                    viewHolder.mBoardTV = (TextView) v.findViewById(R.id.textViewBoard);
                    viewHolder.mDateTV = (TextView) v.findViewById(R.id.textViewTime);
                    viewHolder.mQuoteTV = (TextView) v.findViewById(R.id.textViewQuote);

                    viewHolder.mTotalLikesTV = (TextView) v.findViewById(R.id.textViewLikes);
                    viewHolder.mTotalCommentsTV = (TextView) v.findViewById(R.id.textViewComments);

                    viewHolder.mPictureIV = (ImageView) v.findViewById(R.id.imageView);
                    viewHolder.mPlayIV = (ImageView) v.findViewById(R.id.imageViewPlayIcon);

                    v.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) v.getTag();
                }

                Post post = m_posts.get(position);
                if (post != null) {
                    viewHolder.mUsernameTV.setText(post.m_from_user_name);
                    viewHolder.mBoardTV.setText(post.m_to_user_name);
                    viewHolder.mQuoteTV.setText(post.m_message);

                    // Visibility is set in both branches because rows are recycled: a row that
                    // last showed a picture must be hidden when this post has none.
                    if (post.m_picture_url.equals("")) {
                        viewHolder.mPictureIV.setVisibility(View.GONE);
                    } else {
                        Picasso.with(CategoryActivity.this).load(post.m_picture_url)
                                .placeholder(R.drawable.default_img_placeholder)
                                .into(viewHolder.mPictureIV);
                        viewHolder.mPictureIV.setVisibility(View.VISIBLE);
                    }

                    // With no avatar URL, the launcher icon replaces whatever image the recycled
                    // row showed.
                    if (post.m_from_user_picture_url.equals("")) {
                        viewHolder.mAvatarIV.setImageResource(R.drawable.ic_launcher);
                    } else {
                        Picasso.with(CategoryActivity.this).load(post.m_from_user_picture_url)
                                .into(viewHolder.mAvatarIV);
                    }

                    viewHolder.mTotalLikesTV.setText(Utils.getLikesString(post.m_likes_count));
                    viewHolder.mTotalCommentsTV.setText(Utils.getCommentsString(post.m_comments_count));

                    // The play icon shows only for "video" posts; photos and every other type hide
                    // it.
                    if (post.m_type.equals("photo")) {
                        viewHolder.mPlayIV.setVisibility(View.GONE);
                    } else if (post.m_type.equals("video")) {
                        viewHolder.mPlayIV.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.mPlayIV.setVisibility(View.GONE);
                    }

                    if (post.m_updatedAt != null) {
                        // Example: an update 90 seconds ago gives 90000 ms, which TimeAgo turns
                        // into text.
                        long duration = (System.currentTimeMillis() - post.m_updatedAt.getTime());
                        viewHolder.mDateTV.setText(TimeAgo.toDuration(duration));
                    }
                }
            }
            return v;
        }
    }
}
