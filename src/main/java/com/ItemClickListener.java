/*
 * Callback that receives the clicked view and the item behind it.
 */
package com;

import android.view.View;

public interface ItemClickListener<T> {
    void onItemClick(View view, T t);
}
