/*
 * Groups the views of one vendor-partner row: its title, consent switch, expand indicator and
 * privacy-policy button, under a LinearLayout root. Callers reach each view through a public final
 * field.
 */
package io.privonor.wave;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

public final class ItemAdditionalVendorPartnerBinding implements ViewBinding { public final LinearLayout rootLayout; public final ImageView expandableIndicator; public final SwitchCompat itemSwitch; public final TextView itemTitle; public final TextView partnerPrivacyPolicyButton;

    /**
     * The toggle container is accepted but not stored.
     */
    public ItemAdditionalVendorPartnerBinding(LinearLayout rootLayout, ImageView expandableIndicator, SwitchCompat itemSwitch, TextView itemTitle, TextView partnerPrivacyPolicyButton, LinearLayout toggleContainer) { this.rootLayout = rootLayout; this.expandableIndicator = expandableIndicator; this.itemSwitch = itemSwitch; this.itemTitle = itemTitle; this.partnerPrivacyPolicyButton = partnerPrivacyPolicyButton;
    }

    /**
     * Returns the same root on every call; no view is created or inflated here.
     */
    @Override public View getRoot() { return rootLayout;
    }
}
