/*
 * Turns a list of user maps into follow_row rows for a list view. updateData swaps in a whole new
 * list and setLimit moves the line between open and locked rows, and both make the view redraw.
 * limit starts at 0, so every row shows as locked until setLimit is called.
 */
package com.meltalin.instaview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

// the users of the list; rows at or past the limit are locked
public class FollowbyAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<HashMap<String, String>> users;
    private int limit;

    public FollowbyAdapter(Context context, ArrayList<HashMap<String, String>> users) {
        this.context = context;
        this.users = users;
    }

    public void updateData(ArrayList<HashMap<String, String>> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    public void setLimit(int limit) {
        this.limit = limit;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled: a non-null view is an earlier row being reused, so each branch below
        // must reset its background, picture visibility and text.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.follow_row, parent, false);
        }
        ImageView picture = view.findViewById(R.id.row_picture);
        TextView name = view.findViewById(R.id.row_name);
        // With limit 5, positions 0 to 4 are open and 5 onward are locked; a limit of 0 or less
        // locks every row.
        boolean open = position < limit;
        view.setBackgroundColor(open ? Color.WHITE : Color.LTGRAY);
        picture.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        if (open) {
            name.setText(users.get(position).get("username"));
            Picasso.with(context).load(users.get(position).get("profile_picture")).into(picture);
        } else {
            name.setText(R.string.locked);
            // A recycled view may still have a picture download pending from its earlier open row;
            // cancelling it keeps that picture from landing in a locked row.
            Picasso.with(context).cancelRequest(picture);
        }
        return view;
    }
}
