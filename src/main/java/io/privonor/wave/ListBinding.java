package io.privonor.wave;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class ListBinding implements ViewBinding { public final LinearLayout rootLayout; public final RecyclerView purposeList;
    
    /**
     * The header view is accepted but not stored, so callers reach only the root and the purpose
     * list.
     */
    public ListBinding(LinearLayout rootLayout, TextView header, RecyclerView purposeList) { this.rootLayout = rootLayout; this.purposeList = purposeList;
    }
    
    @Override public View getRoot() { return rootLayout;
    }
}
