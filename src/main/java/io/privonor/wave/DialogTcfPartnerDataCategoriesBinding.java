package io.privonor.wave;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class DialogTcfPartnerDataCategoriesBinding implements ViewBinding { public final LinearLayout rootLayout; public final RecyclerView dataCategoryList;
    
    /**
     * The title view is accepted but not stored, so callers reach only the root and the data
     * category list.
     */
    public DialogTcfPartnerDataCategoriesBinding(LinearLayout rootLayout, TextView adPrefTitle, RecyclerView dataCategoryList) { this.rootLayout = rootLayout; this.dataCategoryList = dataCategoryList;
    }
    
    @Override public View getRoot() { return rootLayout;
    }
}
