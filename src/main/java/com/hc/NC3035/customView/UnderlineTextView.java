/*
 * A tab label: setState(true) underlines its text, setState(false) clears the underline.
 */
package com.hc.NC3035.customView;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlineTextView extends TextView {

    public UnderlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnderlineTextView setState(boolean state) {
        // The underline bit is cleared first so other paint flags keep their values and repeated
        // calls settle to the requested state. Returning this allows chained calls.
        int flags = getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG;
        setPaintFlags(state ? flags | Paint.UNDERLINE_TEXT_FLAG : flags);
        return this;
    }
}
