/*
 * Records which kind of view was clicked on the outer video view's campaign, then runs one of two
 * outer-view routines chosen by the campaign's template type.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.BaseViewClickListener;

final class VideoPlayClickListener extends BaseViewClickListener {
    final MBridgeVideoView$12 outer;

    VideoPlayClickListener(MBridgeVideoView$12 outer) {
        this.outer = outer;
    }

    @Override
    protected final void onViewClick(View view) {
        // TextView clicks set source 1; every other view sets 2.
        if (view instanceof TextView) {
            this.outer.this$0.campaign.setTriggerClickSource(1);
        } else {
            this.outer.this$0.campaign.setTriggerClickSource(2);
        }

        // A null template mode falls through to the labelled call.
        if (this.outer.this$0.campaign.getRewardTemplateMode() != null && this.outer.this$0.campaign.getRewardTemplateMode().getTemplateType() == 902) {
            MBridgeVideoView.access$39700(this.outer.this$0);
        } else {
            MBridgeVideoView.access$39800(this.outer.this$0, "video_play_click");
        }
    }
}
