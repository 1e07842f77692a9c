/*
 * Binds story owners to RecyclerView rows that show their profile picture. Tapping a picture opens
 * ActivityViewStory for that owner and passes the owner's id, name, picture URL and story key as
 * intent extras. Two saved flags gate the tap: while keyIsReloading is set, only a toast appears,
 * and unless keyIfPre is set, the tap opens ActivityPre instead.
 */
package com.cytalor.analyp.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cytalor.analyp.ActivityPre;
import com.cytalor.analyp.ActivityViewStory;
import com.cytalor.analyp.R;
import com.cytalor.analyp.model.ModelStories;
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;

import java.util.ArrayList;

public class AdapterStories extends RecyclerView.Adapter<AdapterStories.StoriesHolder> {
    /**
     * getItemCount follows this list's size, and positions index into it directly.
     */
    private final ArrayList<ModelStories> users;
    private final AppCompatActivity appCompatActivity;

    public AdapterStories(AppCompatActivity context, ArrayList<ModelStories> users) {
        this.appCompatActivity = context;
        this.users = users;
    }

    @Override
    public AdapterStories.StoriesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(appCompatActivity);
        View layout = inflater.inflate(R.layout.items_strs_usr, parent, false);
        return new StoriesHolder(layout);
    }

    @Override
    public void onBindViewHolder(final AdapterStories.StoriesHolder holder, final int position) {
        // The placeholder is shown until the profile picture loads.
        Glide.with(appCompatActivity).load(users.get(position).getProfile_pic()).placeholder(R.drawable.img_pp).into(holder.story_image);

        // The listener captures the position from bind time and reads the user from the list when
        // tapped.
        holder.story_image.setOnClickListener(view -> {
            // Both flags are read when the picture is tapped, not when the row is bound, so a
            // reload that starts after binding still blocks the tap.
            if (SharedManager.getInstance(appCompatActivity).getBoolean(PrefabKey.keyIsReloading, false)) {
                Toast.makeText(appCompatActivity, appCompatActivity.getString(R.string.its_updating), Toast.LENGTH_SHORT).show();
            } else {
                if (SharedManager.getInstance(this.appCompatActivity).getBoolean(PrefabKey.keyIfPre, false)) {
                    Intent intent = new Intent(this.appCompatActivity, ActivityViewStory.class);
                    // These extra keys must match the ones ActivityViewStory.onCreate reads.
                    intent.putExtra("contentUserId", users.get(position).getUuid());
                    intent.putExtra("contentFullname", users.get(position).getName());
                    intent.putExtra("contentProfile", users.get(position).getProfile_pic());
                    intent.putExtra("contentId", users.get(position).getStorie_pk());
                    // Starts the viewer in a new task, as set by FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appCompatActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent(this.appCompatActivity, ActivityPre.class);
                    appCompatActivity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class StoriesHolder extends RecyclerView.ViewHolder {
        ImageView story_image;
        LinearLayout holderLayout;

        StoriesHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.linearLayout);
            story_image = itemView.findViewById(R.id.story_image);
        }
    }
}
