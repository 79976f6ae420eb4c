package com.AlmeRix.music;

/**
 * The attribute sets the custom views read, in the index order of their constructors.
 */
public final class AttrResources {
    private AttrResources() {
    }

    public static final class Styleable {
        /** 0 the flags (1 by width, 2 by height), 1 the height ratio, 2 the ancestor id, 3 the width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
