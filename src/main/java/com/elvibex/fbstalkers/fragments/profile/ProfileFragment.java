/*
 * Shows the signed-in user's profile: a header with the name and Facebook picture, and a list of
 * the pages stored in the user's Parse record, with an ad row at list positions 15, 30 and so on.
 * loadData fetches the Parse user, fills pagesList in place for the adapter, and splits the page
 * ids into comma-joined batches of up to 50 in idsList. updatePagesData sends one Graph request
 * per batch. Each callback starts the next batch and advances fetchedCount, and after the last
 * batch updateUserData writes the refreshed pages back to the user. setUserVisibleHint resets this
 * shared state and restarts the load whenever the tab is shown.
 */
package com.elvibex.fbstalkers.fragments.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.Toast;

import com.elvibex.fbstalkers.CategoryActivity;
import com.elvibex.fbstalkers.R;
import com.elvibex.fbstalkers.dialogs.SettingsOptionsDialog;
import com.elvibex.fbstalkers.models.Page;
import com.elvibex.fbstalkers.utilities.Utils;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    public static final String TAG = "ProfileFragment";
    private LinearLayout noResultLL;
    /**
     * Set to the current Parse user in every onCreateView; being static, it is shared by all
     * instances of this fragment.
     */
    public static ParseUser mUser;
    private ProgressBar progressBar;
    private ImageView iv;
    private TextView nameTV, followersTV;
    private ListView lv;
    private AdView adView;
    /**
     * Ad spacing: list positions that are nonzero multiples of this are ad rows, both for the
     * placeholders loadData inserts and for the row type getView picks.
     */
    private final int AD_POSITION = 15;

    /**
     * Rows shown by the list, ad placeholders included; the adapter holds this same list object,
     * so loads clear and refill it rather than replace it.
     */
    private List<Page> pagesList;
    private ListAdapter listAdapter;

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mUser = ParseUser.getCurrentUser();
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        iv = (ImageView) v.findViewById(R.id.imageView1);
        // This is the banner in the layout; the adView field holds an in-list ad while it is built.
        AdView adView = (AdView) v.findViewById(R.id.adView);
        nameTV = (TextView) v.findViewById(R.id.textViewName);
        followersTV = (TextView) v.findViewById(R.id.textViewFollowers);
        noResultLL = (LinearLayout) v.findViewById(R.id.noPagesLayout);

        Button buttonMore = (Button) v.findViewById(R.id.buttonMore);
        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings dialog on the activity's fragment manager, tagged with the
                // dialog's own TAG.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                SettingsOptionsDialog dialog = new SettingsOptionsDialog();
                dialog.show(ft, SettingsOptionsDialog.TAG);
            }
        });

        lv = (ListView) v.findViewById(R.id.listViewPages);

        // A cache colour hint of 0 is transparent, so the rows are drawn over whatever background
        // the list has.
        lv.setCacheColorHint(0);
        lv.setDrawingCacheEnabled(true);
        lv.setDividerHeight(1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through ListAdapter.getItem, so this is the Page at the
                // same index of pagesList.
                Page page = (Page) parent.getItemAtPosition(position);
                if (page != null && !page.m_id.equals("")) {
                    Intent i = new Intent(getActivity(), CategoryActivity.class);
                    i.putExtra("title", page.m_name);
                    i.putExtra("id", page.m_id);
                    i.putExtra("category", page.m_category);
                    i.putExtra("source", page.m_source);
                    i.putExtra("likes", page.m_likes);

                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.animation_slide_in_from_left, R.anim.animation_slide_out_from_left);
                }
            }
        });

        // The list starts empty; rows appear only after loadData's Parse fetch answers.
        pagesList = new ArrayList<Page>();
        listAdapter = new ListAdapter(getActivity(), pagesList);
        lv.setAdapter(listAdapter);

        // The picture request runs on its own, independent of the page load.
        fetchPicture();
        Utils.loadAdmob(adView);

        // A tab that was made visible before its view existed loads now.
        if (getUserVisibleHint()) {
            loadData();
        }
        return v;
    }

    /**
     * Refreshes the Parse user, rebuilds the visible list from its stored "pages" array, groups
     * the ids into batches, then starts the Graph refresh chain with the first batch.
     */
    private void loadData() {

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
            public void done(ParseUser u, ParseException e) {
                if (e == null) {
                    setFields(u);
                    // Each entry is expected to hold id, name, category, likes and source, the
                    // same shape updateUserData writes back.
                    JSONArray array = u.getJSONArray("pages");

                    pagesList.clear();
                    // An earlier load's fetch can answer after the tab was shown again, so each
                    // answer starts the batches afresh.
                    idsList.clear();
                    pagesListUpdated.clear();
                    fetchedCount = 0;

                    if (array != null && array.length() > 0) {

                        // Collects the ids of the batch being built; it is flushed into idsList
                        // every 50 entries.
                        ids = "";
                        noResultLL.setVisibility(View.GONE);
                        // Size of the last batch. For example, 120 pages give batches flushed at
                        // i=50 and i=100, with 20 ids left for after the loop, and 100 pages leave
                        // 50.
                        int mod = (array.length() - 1) % 50 + 1;

                        for (int i = 0; i < array.length(); i++) {
                            // Before entry i is handled, the previous 50 entries form a full
                            // batch, so i=50 closes entries 0 to 49.
                            if (i != 0 && i % 50 == 0) {

                                // A comma follows each id except the array's last one, so a closed
                                // batch ends with one that must go before it is sent.
                                if (ids.endsWith(",")) {
                                    ids = ids.substring(0, ids.length() - 1);
                                }
                                idsList.add(ids);
                                Log.d("IDs_" + idsList.size(), "" + ids);
                                ids = "";
                            }
                            // Every AD_POSITION-th row of the list gets an empty placeholder Page
                            // for the ad. Its empty id keeps it out of the click handler and out of
                            // the saved data.
                            if (pagesList.size() != 0 && pagesList.size() % AD_POSITION == 0) {
                                pagesList.add(new Page("", "", "", 0, ""));
                            }

                            try {

                                // An entry missing any of the read fields throws here and is
                                // skipped, so it joins neither the list nor a batch.
                                JSONObject object = array.getJSONObject(i);
                                String id = object.getString("id");
                                Boolean isPresentAlready = false;

                                // Linear scan of the rows built so far; a repeated id is shown
                                // once and sent once.
                                for (int r = 0; r < pagesList.size(); r++) {

                                    if (id.equals(pagesList.get(r).m_id)) {
                                        isPresentAlready = true;
                                        break;
                                    }
                                }

                                if (!isPresentAlready && !id.equals("")) {
                                    Page page = new Page(object.getString("name"), id, object.getString("category"), object.getInt("likes"), object.getString("source"));
                                    pagesList.add(page);

                                    ids += id;

                                    if (i < array.length() - 1) {
                                        ids += ",";
                                    }
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Adds the leftover batch. With 120 pages, 120 - 2*50 = 20 equals
                        // mod, so the last 20 ids become the third batch.
                        if (mod > 0 && (array.length() - (idsList.size() * 50) == mod)) {

                            if (ids.endsWith(",")) {
                                ids = ids.substring(0, ids.length() - 1);
                            }
                            idsList.add(ids);
                            Log.d("REMAINING_IDs_" + idsList.size(), "" + ids);
                            ids = "";
                        }

                        // The page rows are already in the list at this point, so the spinner is
                        // hidden without waiting for the Graph answers.
                        progressBar.setVisibility(View.GONE);
                        // Post-increment sends batch 0 and leaves fetchedCount at 1, so
                        // fetchedCount counts batches already sent.
                        if (fetchedCount < idsList.size()) {
                            updatePagesData(idsList.get(fetchedCount++));
                        }
                    } else {
                        noResultLL.setVisibility(View.VISIBLE);
                    }

                    // Also runs when the array is empty, so rows from an earlier load disappear.
                    listAdapter.notifyDataSetChanged();

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    /**
     * Pages rebuilt from the Graph answers of all batches of one load; it never holds ad
     * placeholders and is what updateUserData saves.
     */
    private List<Page> pagesListUpdated = new ArrayList<Page>();

    String ids = "";
    /**
     * Comma-joined id batches of at most 50 each, sent in order by updatePagesData.
     */
    List<String> idsList = new ArrayList<String>();

    /**
     * fetchedCount is the index of the next batch to send; fetchCount is only reset and logged.
     */
    private int fetchCount = 0, fetchedCount = 0;

    /**
     * The batch request in flight. An answer to any other request belongs to an earlier load and
     * is dropped.
     */
    private GraphRequest pagesRequest;

    /**
     * Requests one batch of ids and, from its callback, either sends the next batch or, after the
     * last one, saves the results. Requests therefore run one at a time, in idsList order.
     */
    private void updatePagesData(String ids) {
        // An empty path with an "ids" parameter asks the Graph API for several objects at once;
        // the answer is an object keyed by each requested id.
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        // An answer to an earlier load is dropped.
                        if (response.getRequest() != pagesRequest) {
                            return;
                        }

                        JSONObject object = response.getJSONObject();

                        if (object != null) {
                            // The ids are read back from the answered request's own parameters, so
                            // the answer is matched with the batch that was actually sent.
                            String ids = response.getRequest().getParameters().getString("ids");
                            String[] ids_array = ids.split(",");

                            for (int i = 0; i < ids_array.length; i++) {

                                JSONObject item = null;
                                String source = "";

                                try {
                                    // The picture URL sits at picture.data.url; if it is missing,
                                    // source stays empty and getView later shows the default icon.
                                    item = object.getJSONObject(ids_array[i]);
                                    source = item.getJSONObject("picture").getJSONObject("data").getString("url");

                                } catch (Exception e) {
                                    Log.d("", "");
                                }

                                try {
                                    // If the id was absent from the response, item is null and
                                    // this entry is dropped. Category and likes may be missing.
                                    pagesListUpdated.add(new Page(item.getString("name"), item.getString("id"), item.optString("category"), item.optInt("likes"), source));
                                } catch (Exception e) {
                                    Log.d("", "");
                                }
                            }

                            Log.d("FETCH COUNT", "TOTAL COUNT: " + idsList.size() + " FETCHED COUNT: " + fetchedCount + " pagesListUpdated count " + pagesListUpdated.size());
                            // For example, with 3 batches, after the third is sent fetchedCount is
                            // 3, so this answer is the last one and the collected pages are saved.
                            if (fetchedCount >= idsList.size()) {
                                updateUserData();
                            } else if (fetchedCount < idsList.size()) {
                                updatePagesData(idsList.get(fetchedCount++));
                            }
                        } else {
                            // A failed batch ends the chain here, so updateUserData is not reached
                            // for this load; only the unknown-host message produces a toast.
                            FacebookRequestError error = response.getError();
                            if (error.getErrorMessage().contains("UnknownHostException")) {
                                Utils.showToast(getActivity(), "No internet connection", Toast.LENGTH_LONG);
                            }
                        }

                    }
                });

        // With an empty batch nothing is sent, no callback follows, and the chain stops without
        // saving.
        if (!ids.equals("")) {
            Bundle parameters = new Bundle();
            parameters.putString("ids", ids);
            parameters.putString("fields", "likes,category,id,name,picture");

            request.setParameters(parameters);
            // Recorded before executing so that the callback's identity check recognises this
            // request as the current one.
            pagesRequest = request;
            request.executeAsync();
        } else {
            Log.d("ELSE FETCH COUNT", "FETCH COUNT: " + fetchCount + " FETCHED COUNT: " + fetchedCount);
        }
    }

    /**
     * Overwrites the user's "pages" array with the refreshed pages and saves it in the background,
     * if a user is signed in and authenticated.
     */
    private void updateUserData() {
        ParseUser user = ParseUser.getCurrentUser();

        if (user != null && user.isAuthenticated()) {
            JSONArray allItemsArray = new JSONArray();

            if (pagesListUpdated != null) {

                for (int i = 0; i < pagesListUpdated.size(); i++) {
                    Page page = pagesListUpdated.get(i);

                    // Pages with an empty id are left out of the saved array.
                    if (!page.m_id.equals("")) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("id", page.m_id);
                            object.put("name", page.m_name);
                            object.put("source", page.m_source);
                            object.put("likes", page.m_likes);
                            object.put("category", page.m_category);

                            allItemsArray.put(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The array replaces the stored one wholesale, so a page whose id got no usable answer
            // is no longer stored after the save.
            user.put("pages", allItemsArray);
            user.saveInBackground();
        }
    }

    @Override
    public void onResume() {
        // Updates the header name and re-requests the picture each time the fragment resumes.
        ParseUser user = ParseUser.getCurrentUser();
        setFields(user);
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
        Log.d("FRAGMENT", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Puts the user's "name" into the header and, once the view exists, re-requests the profile
     * picture.
     */
    private void setFields(ParseUser u) {
        String fullName = u.getString("name");

        if (nameTV != null) {
            nameTV.setText(fullName);
        }

        if (iv != null) {
            fetchPicture();
        }
    }

    private void fetchPicture() {

        // Asks the Graph API for the signed-in user's picture and loads its URL into the header
        // image with Picasso.
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/picture",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        JSONObject object = response.getJSONObject();

                        if (object != null) {
                            try {
                                String source = object.getJSONObject("data").getString("url");

                                // getActivity is null once the fragment is detached, and the image
                                // load is skipped in that case.
                                if (!source.equals("") && getActivity() != null) {
                                    Picasso.with(getActivity())
                                            .load(source)
                                            .into(iv);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        Log.d("", "");
                    }
                });

        Bundle parameters = new Bundle();
        // With redirect=false the Graph API answers with JSON holding data.url instead of
        // redirecting to the image itself.
        parameters.putString("redirect", "false");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the tab becomes visible, counters and lists are reset before reloading.
        // Otherwise old batches and an old fetchedCount would carry over into the new ids. Before
        // the view exists there is nothing to reload; onCreateView loads then.
        if (isVisibleToUser && pagesList != null) {
            fetchCount = 0;
            fetchedCount = 0;
            // Clearing pagesRequest makes any batch answer still in flight fail the identity check
            // in updatePagesData.
            pagesRequest = null;
            pagesList.clear();
            pagesListUpdated.clear();
            idsList.clear();
            loadData();
        }
    }

    /**
     * Adapter over pagesList that turns rows at positions 15, 30 and so on into banner ads and all
     * other rows into page rows with icon, title and category.
     */
    private class ListAdapter extends BaseAdapter {

        Context mycontext;
        LayoutInflater Inflater;
        List<Page> m_pages;

        public ListAdapter(Context context, List<Page> pages) {
            mycontext = context;
            m_pages = pages;
            Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return m_pages.size();
        }

        public Object getItem(int position) {
            return m_pages.get(position);
        }

        /**
         * The row position doubles as its id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // Position 0 is never an ad; these positions are where loadData put the empty
            // placeholder Pages.
            if ((position != 0 && (position % AD_POSITION == 0))) {
                // A recycled AdView is reused as is; any other recycled view cannot serve as an ad
                // row.
                if (convertView == null || !(convertView instanceof AdView)) {

                    // An AdView is built for each ad row that has no recycled one.
                    if (adView == null) {
                        adView = new AdView(mycontext);
                        adView.setAdSize(AdSize.BANNER);
                        adView.setAdUnitId(mycontext.getResources().getString(R.string.admob_banner_profiel_screen_list));

                        // Scale the banner height to the screen density
                        int adHeight;

                        float scale = mycontext.getResources().getDisplayMetrics().density;
                        // For example, the 50 dp banner at density 2.0 gives a row 100 px high.
                        adHeight = Math.round(AdSize.BANNER.getHeight() * scale);

                        // Layout params with match_parent width and the height calculated above
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                adHeight);
                        adView.setLayoutParams(params);
                        Utils.loadAdmob(adView);
                    }

                    // The row becomes the new AdView, already sized and loading its ad.
                    convertView = adView;
                    // The next ad row without a recycled AdView builds its own, since one view
                    // cannot sit in two rows at once.
                    adView = null;
                }

            } else {
                CategoryViewHolder viewHolder;
                // A recycled AdView carries no view holder, so a page row is inflated in its
                // place.
                if (convertView == null || (convertView instanceof AdView)) {
                    convertView = Inflater.inflate(R.layout.listitem_category, null);

                    viewHolder = new CategoryViewHolder();

                    viewHolder.titleTV = (TextView) convertView.findViewById(R.id.textViewTitle);
                    viewHolder.subTitleTV = (TextView) convertView.findViewById(R.id.textViewSubTitle);
                    viewHolder.iv = (ImageView) convertView.findViewById(R.id.imageViewIcon);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (CategoryViewHolder) convertView.getTag();
                }

                String title = m_pages.get(position).m_name;
                String desc = m_pages.get(position).m_category;
                String source = m_pages.get(position).m_source;

                // Pages without a picture URL show the default icon, which also replaces any image
                // left over in a recycled row.
                if (source.equals("")) {
                    viewHolder.iv.setImageResource(R.drawable.ic_everything);
                } else {
                    Picasso.with(getActivity())
                            .load(source)
                            .into(viewHolder.iv);
                }
                // The position counts ad rows too, so the first page after the first ad is shown
                // numbered 16.
                viewHolder.titleTV.setText(position + " " + title);
                viewHolder.subTitleTV.setText(desc);
            }

            return convertView;

        }

        /**
         * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
         */
        private class CategoryViewHolder {
            TextView titleTV;
            TextView subTitleTV;
            ImageView iv;
        }

    }
}
