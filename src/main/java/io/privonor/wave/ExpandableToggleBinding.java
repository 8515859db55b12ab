/*
 * Holds direct references to the views of one expandable toggle row: a switch with its title and
 * expand indicator, a collapsible section of detail and purpose text with a learn-more link, and a
 * second switch with its own title, description and container for legitimate interest. The
 * constructor only keeps the views it is given; it neither inflates nor looks anything up, so the
 * caller supplies each view already found in the layout.
 */
package io.privonor.wave;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

/**
 * The fields are public and final, so callers read the views directly and a binding's views cannot
 * change after construction.
 */
public final class ExpandableToggleBinding implements ViewBinding { public final LinearLayout rootLayout; public final LinearLayout collapsibleContainer; public final TextView detailDesc; public final ImageView expandableIndicator; public final SwitchCompat itemSwitch; public final TextView itemTitle; public final TextView learnMore; public final TextView legitimateDesc; public final LinearLayout legitimateInterestContainer; public final SwitchCompat legitimateInterestSwitch; public final TextView legitimateInterestTitle; public final TextView vendorPurpose;

    /**
     * The two toggle containers are accepted but not stored.
     */
    public ExpandableToggleBinding(LinearLayout rootLayout, LinearLayout collapsibleContainer, TextView detailDesc, ImageView expandableIndicator, SwitchCompat itemSwitch, TextView itemTitle, TextView learnMore, TextView legitimateDesc, LinearLayout legitimateInterestContainer, SwitchCompat legitimateInterestSwitch, TextView legitimateInterestTitle, LinearLayout legitimateInterestToggleContainer, LinearLayout toggleContainer, TextView vendorPurpose) { this.rootLayout = rootLayout; this.collapsibleContainer = collapsibleContainer; this.detailDesc = detailDesc; this.expandableIndicator = expandableIndicator; this.itemSwitch = itemSwitch; this.itemTitle = itemTitle; this.learnMore = learnMore; this.legitimateDesc = legitimateDesc; this.legitimateInterestContainer = legitimateInterestContainer; this.legitimateInterestSwitch = legitimateInterestSwitch; this.legitimateInterestTitle = legitimateInterestTitle; this.vendorPurpose = vendorPurpose;
    }

    /**
     * Returns the first LinearLayout passed in; nothing here checks that the other views sit
     * inside it.
     */
    @Override public View getRoot() { return rootLayout;
    }
}
