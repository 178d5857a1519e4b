/*
 * Reuses StickerAdapter unchanged for the effect icons, so these cells look and recycle like
 * sticker cells.
 */
package com;

import android.content.Context;

import java.util.ArrayList;

/**
 * Cells of the editor's effect row: one icon per effect, in the order of the effect positions.
 */
public final class EffectListAdapter extends StickerAdapter {
    public EffectListAdapter(Context context, ArrayList<Integer> drawableIds) {
        super(context, drawableIds);
    }
}
