/*
 * Lists accounts in an ArrayAdapter row with username, full name, profile picture and an unfollow
 * button shown only for stored followings of the current owner. An unfollow tap calls
 * RequestInstance.setStatusViaApi with "destroy". On success the matching followings row is
 * deleted from App.database and the user is removed from the backing list; on failure the button
 * comes back with an error toast. Callback work is posted to a Handler, so view and list changes
 * run on the thread that built the adapter. Tapping the picture opens the profile in the Instagram
 * app, or in a browser when that app is absent.
 */
package com.cytalor.analyp.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.cytalor.analyp.R;
import com.cytalor.analyp.listeners.CustomToast;
import com.cytalor.analyp.listeners.JsonException;
import com.cytalor.analyp.model.ModelUsers;
import com.cytalor.analyp.reqapi.RequestInstance;
import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdapterUsers extends ArrayAdapter<ModelUsers> {

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter.
     */
    final Handler handler = new Handler();
    final Context mContext;
    /**
     * ArrayAdapter reads from this same list object, so removing from it here changes what getItem
     * and getCount return.
     */
    private final ArrayList<ModelUsers> modelUsersArrayList;
    private final RequestInstance instance;

    public AdapterUsers(ArrayList<ModelUsers> data, Context context) {
        super(context, R.layout.items_users, data);
        this.modelUsersArrayList = data;
        this.mContext = context;
        instance = RequestInstance.getInstance(context);
    }

    /**
     * Position must be in 0..size-1, because ArrayList.remove throws for any other index.
     */
    public void removeItem(int position) {
        modelUsersArrayList.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        final ModelUsers user = getItem(position);
        ViewHolder mViewHolder;
        // Rows are recycled: a new view stores its holder as its tag, and a reused view gets it
        // back from there.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.items_users, parent, false);
            mViewHolder = new ViewHolder(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        if (user != null) {
            // A recycled row may still show the previous user's state, so the button is reset
            // before the lookup.
            mViewHolder.txtUnFollow.setVisibility(View.GONE);
            mViewHolder.txtUserName.setText(user.username);
            mViewHolder.txtFullname.setText(user.fullname);

            // Show the unfollow button only for accounts stored as followings of the current owner
            String unfollowQuery = "SELECT * FROM followings WHERE owner_id=? AND username = ?";
            // The owner id comes from the saved keyUserId. This check matches followings by
            // username, while the delete on success matches by userid.
            Cursor fetch = App.database.rawQuery(unfollowQuery, new String[]{
                    String.valueOf(SharedManager.getInstance(mContext).getString(PrefabKey.keyUserId)),
                    String.valueOf(user.username)});
            if (fetch.getCount() != 0) {
                mViewHolder.txtUnFollow.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.txtUnFollow.setVisibility(View.GONE);
            }
            // The cursor is only used for its count and is closed right after.
            fetch.close();

            ViewHolder finalMViewHolder = mViewHolder;
            mViewHolder.txtUnFollow.setOnClickListener(view -> {
                // The button is hidden and progress shown while the request runs; both success and
                // failure undo this.
                finalMViewHolder.txtUnFollow.setVisibility(View.GONE);
                finalMViewHolder.progressBar.setVisibility(View.VISIBLE);
                try {
                    // "destroy" is the action sent for this user's userid.
                    instance.setStatusViaApi("destroy", user.userid, new RequestInstance.ResponseHandler() {
                        @Override
                        public void OnSuccess(JSONObject jsonObject) {
                            handler.post(() -> {
                                // The local followings row goes only after the server call
                                // succeeds, so a failed call leaves the button visible on the next
                                // bind.
                                App.database.execSQL("DELETE FROM followings WHERE owner_id=? AND userid =?", new Object[]{
                                        String.valueOf(SharedManager.getInstance(mContext).getString(PrefabKey.keyUserId)),
                                        String.valueOf(user.userid)});
                                finalMViewHolder.progressBar.setVisibility(View.GONE);
                                // An earlier removal may have moved this user, so the row is
                                // found again by the user rather than by the bound position.
                                removeItem(modelUsersArrayList.indexOf(user));
                            });
                        }

                        @Override
                        public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                            handler.post(() -> {
                                finalMViewHolder.txtUnFollow.setVisibility(View.VISIBLE);
                                finalMViewHolder.progressBar.setVisibility(View.GONE);
                                CustomToast.error(mContext, mContext.getString(R.string.unfollow_error)).show();
                            });
                        }
                    });
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            });

            // Only URLs that start with "https" are loaded; a null or other URL starts no Glide
            // request.
            if (user.profile_pic_url != null && user.profile_pic_url.startsWith("https")) {
                Glide.with(mContext).load(user.profile_pic_url).error(R.drawable.img_pp).placeholder(R.drawable.img_pp).into(mViewHolder.imgUserProfile);
            }

            // Open the profile in the Instagram app, falling back to the browser
            mViewHolder.imgUserProfile.setOnClickListener(view -> {
                // The "_u/" URL with the package set can only be handled by the Instagram app. If
                // it is not installed, ActivityNotFoundException leads to a plain profile URL that
                // any browser can open.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + user.username));
                intent.setPackage("com.instagram.android");
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + user.username)));
                }
            });
        }
        return convertView;
    }

    static class ViewHolder {
        CircleImageView imgUserProfile;
        TextView txtUserName, txtFullname, txtUnFollow;
        ProgressBar progressBar;
        ViewGroup layoutUser;

        ViewHolder(View view) {
            imgUserProfile = view.findViewById(R.id.imgUserProfile);
            txtUserName = view.findViewById(R.id.txtUserName);
            txtFullname = view.findViewById(R.id.txtFullname);
            txtUnFollow = view.findViewById(R.id.rowUnfollow);
            progressBar = view.findViewById(R.id.progressBar);
            layoutUser = view.findViewById(R.id.layoutUser);
        }
    }
}
