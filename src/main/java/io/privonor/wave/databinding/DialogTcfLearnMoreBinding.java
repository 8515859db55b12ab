/*
 * Gives typed fields for the dialog_tcf_learn_more layout: its ScrollView root and its one
 * TextView. inflate builds the view tree, adds it to the parent when asked, looks up the child and
 * wraps both, and getRoot hands back the ScrollView.
 */
package io.privonor.wave.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import io.privonor.wave.R;

public final class DialogTcfLearnMoreBinding implements ViewBinding { public final ScrollView rootLayout; public final TextView consentIllustrations;

    public DialogTcfLearnMoreBinding(ScrollView rootLayout, TextView consentIllustrations) { this.rootLayout = rootLayout; this.consentIllustrations = consentIllustrations;
    }

    /**
     * Inflates R.layout.dialog_tcf_learn_more, whose root must be a ScrollView; the missing view's
     * id is reported.
     */
    public static DialogTcfLearnMoreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false even when attaching, so the call returns the layout's
        // own root and not parent, while a non-null parent still supplies its layout params.
        View root = inflater.inflate(R.layout.dialog_tcf_learn_more, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        int id = R.id.consent_illustrations;
        TextView consentIllustrations = root.findViewById(id);
        if (consentIllustrations == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return new DialogTcfLearnMoreBinding((ScrollView) root, consentIllustrations);
    }

    @Override public View getRoot() { return rootLayout;
    }
}
