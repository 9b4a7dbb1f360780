/*
 * Holds four integer inset values and converts them to and from the platform Insets type, with
 * equality and hashing over all four fields. The of factory and fromPlatform share one all-zero
 * instance, so zero insets built through them reuse EMPTY instead of allocating.
 */
package app.graphics.util;

import android.graphics.Insets;

/**
 * Immutable left/top/right/bottom inset values, convertible to and from
 * android.graphics.Insets.
 */
public final class CompatInsets {

    public static final CompatInsets EMPTY = new CompatInsets(0, 0, 0, 0);
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public CompatInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Returns the shared EMPTY for all-zero input, but callers should still compare with equals,
     * since the public constructor can build other zero instances.
     */
    public static CompatInsets of(int left, int top, int right, int bottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return EMPTY;
        }
        return new CompatInsets(left, top, right, bottom);
    }

    public static CompatInsets fromPlatform(Insets insets) {
        return CompatInsets.of(insets.left, insets.top, insets.right, insets.bottom);
    }

    public Insets toPlatform() {
        return Insets.of(this.left, this.top, this.right, this.bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CompatInsets insets = (CompatInsets) o;
        if (this.bottom != insets.bottom) return false;
        if (this.left != insets.left) return false;
        if (this.right != insets.right) return false;
        return this.top == insets.top;
    }

    @Override
    public int hashCode() {
        // Folds the fields in left, top, right, bottom order with multiplier 31; for example,
        // (1,2,3,4) gives ((1*31+2)*31+3)*31+4 = 31810.
        int result = this.left;
        result = result * 31 + this.top;
        result = result * 31 + this.right;
        result = result * 31 + this.bottom;
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder("Insets{left=").append(this.left).append(", top=").append(this.top).append(", right=").append(this.right).append(", bottom=").append(this.bottom).append('}').toString();
    }
}
