package io.privonor.wave;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class SettingsBinding implements ViewBinding { public final LinearLayout rootLayout; public final TextView titleTextView; public final SwitchCompat switchComponent; public final RecyclerView purposeList;
    
    /**
     * Of the eight views passed in, only the root, title, switch and purpose list are kept; the
     * rest are not reachable through this binding.
     */
    public SettingsBinding(LinearLayout rootLayout, TextView titleTextView, TextView desc, TextView shameTextView, SwitchCompat switchComponent, TextView footerText, RecyclerView purposeList, LinearLayout bottomLayout) { this.rootLayout = rootLayout; this.titleTextView = titleTextView; this.switchComponent = switchComponent; this.purposeList = purposeList;
    }
    
    @Override public View getRoot() { return rootLayout;
    }
}
