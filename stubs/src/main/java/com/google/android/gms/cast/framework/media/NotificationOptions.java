/*
 * Stand-in for Google Play services' Cast framework (not served here): what the casting notification
 * shows.
 */
package com.google.android.gms.cast.framework.media;

import java.util.List;

/**
 * Keeps the actions, compact action indices, target activity and pause icon from Builder; unlike
 * the real class, this stub reads back only the target activity class name.
 */
public class NotificationOptions {
    private final List<String> actions;
    private final int[] compatActionIndices;
    private final String targetActivityClassName;
    private final int pauseDrawableResId;

    private NotificationOptions(Builder builder) {
        actions = builder.actions;
        compatActionIndices = builder.compatActionIndices;
        targetActivityClassName = builder.targetActivityClassName;
        pauseDrawableResId = builder.pauseDrawableResId;
    }

    public String getTargetActivityClassName() {
        return targetActivityClassName;
    }

    public static class Builder {
        private List<String> actions;
        private int[] compatActionIndices;
        private String targetActivityClassName;
        private int pauseDrawableResId;

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            this.actions = actions;
            this.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            targetActivityClassName = className;
            return this;
        }

        public Builder setPauseDrawableResId(int resId) {
            pauseDrawableResId = resId;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
