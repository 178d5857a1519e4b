/*
 * Builds a dialog with no title bar and a clear window background, so only the content layout is
 * seen.
 */
package com;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * A dialog without a title on a transparent background, so its layout draws the whole box.
 */
public class AppDialog extends Dialog {
    public AppDialog(Context context) {
        super(context);
        // This has to run before any content is set, which is why it sits in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
