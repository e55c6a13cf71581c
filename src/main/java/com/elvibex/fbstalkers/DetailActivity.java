/*
 * Fills the feed-row layout with one post and wires up its taps. onCreate picks where the post
 * comes from. With an "id" extra, fetchPost asks the Graph API for that post's fields, builds a
 * Post into the shared static post field from the callback, and then calls showPost. Without the
 * extra, showPost reads whatever post a caller stored before starting the screen. For the likes
 * and comments counters, showPost hands the post's raw edge object and id to the next screen
 * through that screen's static fields, then starts it.
 */
package com.elvibex.fbstalkers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvibex.fbstalkers.models.Post;
import com.elvibex.fbstalkers.utilities.TimeAgo;
import com.elvibex.fbstalkers.utilities.Utils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/**
  * Shows one post: the one handed in through the static post field, or, when the intent carries
  * the extra "id" (an opened push), that post loaded from the Graph API.
  */
public class DetailActivity extends Activity {

    /**
     * Written by callers before this screen starts, or by fetchPost's callback. showPost reads it,
     * so it has to hold a post by the time showPost runs.
     */
    public static Post post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detail screen reuses the feed row layout, so every view showPost looks up is found
        // by a row's ids.
        setContentView(R.layout.listitem_feed);
        String id = getIntent().getStringExtra("id");
        // When the intent carries an id, nothing is filled in until the request returns, because
        // showPost then runs only from the request's callback.
        if (id != null) {
            fetchPost(id);
        } else {
            showPost();
        }
    }

    private void fetchPost(String id) {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), id, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject object = response.getJSONObject();
                // When the response carries no JSON object, nothing is stored or shown and the
                // layout stays as inflated.
                if (object != null) {
                    JSONObject from = object.optJSONObject("from");
                    JSONObject likes = object.optJSONObject("likes");
                    JSONObject comments = object.optJSONObject("comments");
                    // Missing keys become empty strings through optString and false through
                    // optBoolean. A time that Utils.getDate cannot read, including an empty one,
                    // becomes null. Counts come from each edge's summary, and the avatar url comes
                    // from the nested picture data.
                    post = new Post(object.optString("message"), object.optString("id"),
                            Utils.getDate(object.optString("created_time")), Utils.getDate(object.optString("updated_time")),
                            object.optString("type"), object.optString("status_type"), from != null ? from.optString("name") : "",
                            object.optBoolean("is_hidden"), "", totalCount(likes), totalCount(comments),
                            object.optString("full_picture"), likes, pictureUrl(from), comments, object.optString("source"));
                    showPost();
                }
            }
        });
        Bundle parameters = new Bundle();
        // summary(true) on likes and comments makes each edge carry summary.total_count, which
        // totalCount reads. from{name,picture,id} supplies the name and avatar, and source is the
        // video address that a tap on a video post opens.
        parameters.putString("fields", "id,created_time,updated_time,message,from{name,picture,id},is_hidden,type,status_type,likes.summary(true){id,name,picture},comments.summary(true){id,from{name,picture},created_time,message},full_picture,source");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Reads edge.summary.total_count, and a missing edge or summary gives 0. For likes of
     * {"summary":{"total_count":3}} this returns 3, which showPost turns into "3 Likes".
     */
    private static int totalCount(JSONObject edge) {
        JSONObject summary = edge != null ? edge.optJSONObject("summary") : null;
        return summary != null ? summary.optInt("total_count") : 0;
    }

    /**
     * Walks from.picture.data.url and gives an empty string as soon as any step is absent.
     * showPost treats that empty string as having no avatar.
     */
    private static String pictureUrl(JSONObject from) {
        JSONObject picture = from != null ? from.optJSONObject("picture") : null;
        JSONObject data = picture != null ? picture.optJSONObject("data") : null;
        return data != null ? data.optString("url") : "";
    }

    private void showPost() {
        ((TextView) findViewById(R.id.textViewName)).setText(post.m_from_user_name);
        ((TextView) findViewById(R.id.textViewBoard)).setText(post.m_to_user_name);
        ((TextView) findViewById(R.id.textViewQuote)).setText(post.m_message);
        // When the update time is null, the time field keeps the layout's text. Otherwise the
        // elapsed milliseconds go to TimeAgo, so 90000 ms shows "1 minute ago".
        if (post.m_updatedAt != null) {
            long duration = System.currentTimeMillis() - post.m_updatedAt.getTime();
            ((TextView) findViewById(R.id.textViewTime)).setText(TimeAgo.toDuration(duration));
        }

        ImageView avatar = (ImageView) findViewById(R.id.imageView1);
        // An empty url means no avatar, and the app icon is shown in its place.
        if (post.m_from_user_picture_url.equals("")) {
            avatar.setImageResource(R.drawable.ic_launcher);
        } else {
            Picasso.with(this).load(post.m_from_user_picture_url).into(avatar);
        }

        ImageView picture = (ImageView) findViewById(R.id.imageView);
        // With no picture, the image view is removed from the layout, and a removed view takes no
        // taps.
        if (post.m_picture_url.equals("")) {
            picture.setVisibility(View.GONE);
        } else {
            Picasso.with(this).load(post.m_picture_url).placeholder(R.drawable.default_img_placeholder).into(picture);
        }
        // Only the type "video" shows the play icon and makes the picture open anything on tap.
        // For other types the listener below does nothing.
        final boolean isVideo = post.m_type.equals("video");
        findViewById(R.id.imageViewPlayIcon).setVisibility(isVideo ? View.VISIBLE : View.GONE);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVideo) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(post.m_video_url)));
                }
            }
        });

        TextView likesTV = (TextView) findViewById(R.id.textViewLikes);
        likesTV.setText(Utils.getLikesString(post.m_likes_count));
        likesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both statics are set before startActivity because LikesActivity reads them when
                // it is created.
                LikesActivity.likes = post.m_likes;
                LikesActivity.postId = post.m_id;
                startActivity(new Intent(DetailActivity.this, LikesActivity.class));
            }
        });

        TextView commentsTV = (TextView) findViewById(R.id.textViewComments);
        commentsTV.setText(Utils.getCommentsString(post.m_comments_count));
        commentsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-off as for likes: CommentsActivity reads the raw comments edge and the
                // id when it starts.
                CommentsActivity.comments = post.m_comments;
                CommentsActivity.postId = post.m_id;
                startActivity(new Intent(DetailActivity.this, CommentsActivity.class));
            }
        });
    }
}
