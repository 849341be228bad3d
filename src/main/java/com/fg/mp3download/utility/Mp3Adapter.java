/*
 * Binds each Mp3 item to a list row, inflating the layout or reusing a recycled row, then setting
 * two texts and an icon through the row's Mp3ViewCache tag.
 */
package com.fg.mp3download.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mp3downloadgold.R;

import java.util.List;

public class Mp3Adapter extends ArrayAdapter<Mp3> {

    /**
     * Layout inflated for new rows; its root must be a LinearLayout containing the ids
     * Mp3ViewCache looks up.
     */
    private int mResource;

    private LayoutInflater mInflater;

    public Mp3Adapter(Context context, int resource, List<Mp3> objects) {
        super(context, resource, objects);
        mResource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Mp3 mp3 = getItem(position);
        LinearLayout layoutMp3 = null;
        Mp3ViewCache viewCache = null;
        // No recycled row: inflate one and store a new cache as its tag, which the else branch
        // reads back later.
        if (convertView == null) {
            layoutMp3 = (LinearLayout) mInflater.inflate(mResource, null);
            viewCache = new Mp3ViewCache(layoutMp3);
            layoutMp3.setTag(viewCache);
        } else {
            layoutMp3 = (LinearLayout) convertView;
            viewCache = (Mp3ViewCache) layoutMp3.getTag();
        }

        TextView tvTitolo = viewCache.getTvTitolo();
        tvTitolo.setText(mp3.getTitolo());
        TextView tvInfo = viewCache.getTvInfo();
        tvInfo.setText(mp3.getInfo());
        ImageView immaginetta = viewCache.getImmaginetta();
        // URLs containing 4shared get the fourshared icon, all others ball_yellow, so a reused row
        // never keeps a stale icon.
        if (mp3.getUrl().contains("4shared"))
        	immaginetta.setImageResource(R.drawable.fourshared);
        else
        	immaginetta.setImageResource(R.drawable.ball_yellow);
        return layoutMp3;
    }
}
