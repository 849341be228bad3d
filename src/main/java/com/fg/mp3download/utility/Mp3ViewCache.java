/*
 * Wraps one row view and looks up its title, info and icon children by id on first request,
 * keeping each for later calls.
 */
package com.fg.mp3download.utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mp3downloadgold.R;

public class Mp3ViewCache {

    private View view;
    private ImageView immaginetta;
    private TextView titolo;
    private TextView info;

    public Mp3ViewCache(View view) {
        this.view = view;
    }

    public TextView getTvTitolo() {
        // Null means not yet looked up; if the id is absent, null is returned and searched again
        // next time.
        if (titolo == null) {
            titolo = (TextView) view.findViewById(R.id.rs_titolo);
        }
        return titolo;
    }

    public TextView getTvInfo() {
        if (info == null) {
            info = (TextView) view.findViewById(R.id.rs_info);
        }
        return info;
    }
    
    public ImageView getImmaginetta() {
        if (immaginetta == null) {
            immaginetta = (ImageView) view.findViewById(R.id.rs_immaginetta);
        }
        return immaginetta;
    }    
}
