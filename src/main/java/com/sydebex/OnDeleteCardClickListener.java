/*
 * Receives a tapped card row's adapter position, button view and progress view.
 */
package com.sydebex;

import android.view.View;

public interface OnDeleteCardClickListener {
    void onClick(int position, View v, View progress_bar);
}
