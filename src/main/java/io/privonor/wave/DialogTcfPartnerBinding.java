package io.privonor.wave;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class DialogTcfPartnerBinding implements ViewBinding { public final LinearLayout rootLayout; public final TextView adPrefDesc; public final SwitchCompat itemSwitch; public final RecyclerView partnerList;
    
    /**
     * Of the eight views passed in, only the root, description, switch and partner list are kept; the
     * rest are not reachable through this binding.
     */
    public DialogTcfPartnerBinding(LinearLayout rootLayout, TextView adPrefDesc, TextView adPrefTitle, TextView iabTcfPartnerHeader, SwitchCompat itemSwitch, TextView itemTitle, RecyclerView partnerList, LinearLayout toggleContainer) { this.rootLayout = rootLayout; this.adPrefDesc = adPrefDesc; this.itemSwitch = itemSwitch; this.partnerList = partnerList;
    }
    
    @Override public View getRoot() { return rootLayout;
    }
}
