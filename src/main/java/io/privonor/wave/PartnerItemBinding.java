/*
 * Wraps one partner row: bind looks up the title text and toggle container under the given view,
 * which becomes the root.
 */
package io.privonor.wave;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

public final class PartnerItemBinding implements ViewBinding { public final LinearLayout rootLayout; public final TextView itemTitle; public final LinearLayout toggleContainer;

    public PartnerItemBinding(LinearLayout rootLayout, TextView itemTitle, LinearLayout toggleContainer) { this.rootLayout = rootLayout; this.itemTitle = itemTitle; this.toggleContainer = toggleContainer;
    }

    /**
     * Looks up the item's views; the id of the first missing view is reported. The root must be
     * a LinearLayout.
     */
    public static PartnerItemBinding bind(View view) {
        // id is reassigned before each lookup, so the exception reports the view that was being
        // looked up when it failed.
        int id = R.id.item_title;
        TextView itemTitle = view.findViewById(id);
        if (itemTitle != null) {
            id = R.id.toggle_container;
            LinearLayout toggleContainer = view.findViewById(id);
            if (toggleContainer != null) {
                // A root of another type makes this cast throw ClassCastException rather than the
                // missing-view error.
                return new PartnerItemBinding((LinearLayout) view, itemTitle, toggleContainer);
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    @Override public View getRoot() { return rootLayout;
    }
}
