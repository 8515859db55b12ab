/*
 * Holds the frame layout root and its text view for one inflated layout, and returns that root
 * from getRoot.
 */
package io.privonor.wave;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class FrameTextBinding implements ViewBinding { public final FrameLayout rootLayout; public final TextView text;
    
    public FrameTextBinding(FrameLayout rootLayout, TextView text) { this.rootLayout = rootLayout; this.text = text;
    }
    
    @Override public View getRoot() { return rootLayout;
    }
}
