/*
 * Keeps the root, title and description views of one data-category row, so callers set the two
 * texts without looking views up.
 */
package io.privonor.wave;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class ItemDataCategoryBinding implements ViewBinding { public final LinearLayout rootLayout; public final TextView dataCategoryDescription; public final TextView dataCategoryTitle;

    /**
     * Stores all three views as given, with no null check.
     */
    public ItemDataCategoryBinding(LinearLayout rootLayout, TextView dataCategoryDescription, TextView dataCategoryTitle) { this.rootLayout = rootLayout; this.dataCategoryDescription = dataCategoryDescription; this.dataCategoryTitle = dataCategoryTitle;
    }

    @Override public View getRoot() { return rootLayout;
    }
}
