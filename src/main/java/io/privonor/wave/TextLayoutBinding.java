/*
 * Holds the linear layout root and one text view; the title and submit views passed to the
 * constructor are not stored, so callers reach only those two.
 */
package io.privonor.wave;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class TextLayoutBinding implements ViewBinding { public final LinearLayout rootLayout; public final TextView text;
    
    public TextLayoutBinding(LinearLayout rootLayout, TextView title, TextView text, TextView submit) { this.rootLayout = rootLayout; this.text = text;
    }
    
    @Override public View getRoot() { return rootLayout;
    }
}
