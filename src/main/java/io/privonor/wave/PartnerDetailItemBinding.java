/*
 * Holds direct references to the views of one partner detail row: a title with a switch, an expand
 * indicator, a collapsible container of title and description text views, a second switch with its
 * own container and title, and further text views, all under a LinearLayout root. The constructor
 * only stores its arguments and getRoot returns that root; nothing here looks views up or checks
 * for null, so the caller must pass every view.
 */
package io.privonor.wave;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

/**
 * The twenty fields are final and each set once by the constructor; its twenty-one parameters are
 * positional, so passing two TextViews in the wrong order compiles and binds the wrong text.
 */
public final class PartnerDetailItemBinding implements ViewBinding { public final LinearLayout rootLayout; public final LinearLayout collapsibleContainer; public final TextView consentBasedPurposesDesc; public final TextView consentBasedPurposesTitle; public final TextView consentFeaturesDesc; public final TextView consentFeaturesTitle; public final TextView consentLegitimateDesc; public final TextView consentLegitimateTitle; public final TextView consentSpecialPurposesDesc; public final TextView consentSpecialPurposesTitle; public final TextView dataCategoryTextButton; public final ImageView expandableIndicator; public final SwitchCompat itemSwitch; public final TextView itemTitle; public final TextView legitimateExplanationButton; public final LinearLayout legitimateInterestContainer; public final SwitchCompat legitimateInterestSwitch; public final TextView legitimateInterestTitle; public final TextView legitimateListDesc; public final TextView partnerPrivacyPolicyButton;

    /**
     * The toggle container is accepted but not stored.
     */
    public PartnerDetailItemBinding(LinearLayout rootLayout, LinearLayout collapsibleContainer, TextView consentBasedPurposesDesc, TextView consentBasedPurposesTitle, TextView consentFeaturesDesc, TextView consentFeaturesTitle, TextView consentLegitimateDesc, TextView consentLegitimateTitle, TextView consentSpecialPurposesDesc, TextView consentSpecialPurposesTitle, TextView dataCategoryTextButton, ImageView expandableIndicator, SwitchCompat itemSwitch, TextView itemTitle, TextView legitimateExplanationButton, LinearLayout legitimateInterestContainer, SwitchCompat legitimateInterestSwitch, TextView legitimateInterestTitle, TextView legitimateListDesc, TextView partnerPrivacyPolicyButton, LinearLayout toggleContainer) { this.rootLayout = rootLayout; this.collapsibleContainer = collapsibleContainer; this.consentBasedPurposesDesc = consentBasedPurposesDesc; this.consentBasedPurposesTitle = consentBasedPurposesTitle; this.consentFeaturesDesc = consentFeaturesDesc; this.consentFeaturesTitle = consentFeaturesTitle; this.consentLegitimateDesc = consentLegitimateDesc; this.consentLegitimateTitle = consentLegitimateTitle; this.consentSpecialPurposesDesc = consentSpecialPurposesDesc; this.consentSpecialPurposesTitle = consentSpecialPurposesTitle; this.dataCategoryTextButton = dataCategoryTextButton; this.expandableIndicator = expandableIndicator; this.itemSwitch = itemSwitch; this.itemTitle = itemTitle; this.legitimateExplanationButton = legitimateExplanationButton; this.legitimateInterestContainer = legitimateInterestContainer; this.legitimateInterestSwitch = legitimateInterestSwitch; this.legitimateInterestTitle = legitimateInterestTitle; this.legitimateListDesc = legitimateListDesc; this.partnerPrivacyPolicyButton = partnerPrivacyPolicyButton;
    }

    /**
     * Returns rootLayout, the view that stands for the whole row.
     */
    @Override public View getRoot() { return rootLayout;
    }
}
