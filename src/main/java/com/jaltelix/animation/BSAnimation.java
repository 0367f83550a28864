/*
 * An Animation base class that installs its own AnimationListener when built and forwards each
 * start, repeat and end event to an optional, replaceable listener. The nested listener class
 * implements every callback as an empty method, so callers override only the events they need.
 */
package com.jaltelix.animation;

import android.view.animation.Animation;

public class BSAnimation extends Animation {

    private BSAnimationListener bsAnimationListener;

    public BSAnimation() {
        super();
        // This forwarder fills the Animation's single listener slot. A later setAnimationListener
        // call would replace it and stop the forwarding, so subclasses and callers should use
        // setBsAnimationListener.
        setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (bsAnimationListener != null) {
                    bsAnimationListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (bsAnimationListener != null) {
                    bsAnimationListener.onAnimationRepeat(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (bsAnimationListener != null) {
                    bsAnimationListener.onAnimationEnd(animation);
                }
            }
        });
    }

    /**
     * Passing null is allowed and silences forwarding, because each callback checks for it.
     */
    public void setBsAnimationListener(BSAnimationListener bsAnimationListener) {
        this.bsAnimationListener = bsAnimationListener;
    }

    public static class BSAnimationListener implements AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    }
}
