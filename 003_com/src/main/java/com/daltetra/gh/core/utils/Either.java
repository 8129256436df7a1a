package com.daltetra.gh.core.utils;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Holds exactly one of two values: a left one (by convention the failure or the first form) or a
 * right one.
 */
public final class Either<L, R> {

    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, true);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, false);
    }

    public boolean isLeft() {
        return isLeft;
    }

    public boolean isRight() {
        return !isLeft;
    }

    /**
     * Throws NoSuchElementException when this holds a right value.
     */
    public L getLeft() {
        if (!isLeft) {
            throw new NoSuchElementException("Either holds a right value");
        }
        return left;
    }

    /**
     * Throws NoSuchElementException when this holds a left value.
     */
    public R getRight() {
        if (isLeft) {
            throw new NoSuchElementException("Either holds a left value");
        }
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Either<?, ?> that = (Either<?, ?>) o;
        return isLeft == that.isLeft && Objects.equals(left, that.left) && Objects.equals(right, that.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isLeft, left, right);
    }

    @Override
    public String toString() {
        return isLeft ? "Left(" + left + ")" : "Right(" + right + ")";
    }
}
