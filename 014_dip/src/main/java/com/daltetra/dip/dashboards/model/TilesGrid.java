package com.daltetra.dip.dashboards.model;

import com.daltetra.dip.dashboards.model.tiles.TitleTile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The add and remove methods keep at most one TITLE tile in the list. Boxes are replaced, never
 * mutated.
 */
public class TilesGrid {
    public List<Tile> tiles = new ArrayList<>();

    /**
     * Test presence of the title tile.
     */
    public boolean hasTitle() {
        return tiles.stream().anyMatch(t -> t.tileType == Tile.TileType.TITLE);
    }

    /**
     * No-op when a title exists. A displacing title first pushes down every tile that shares its
     * columns and starts at or below its top. For example, a title at top 0 with height 2 moves
     * tiles from top 0 to 2 and from top 3 to 5.
     */
    public void addTitleAndReflow() {
        if (hasTitle()) {
            return;
        }
        var titleTile = new TitleTile.Builder().build();
        if (titleTile.isDisplacing) {
            // Shifting before the add keeps the title tile itself in place.
            shiftTilesAtOrBelow(titleTile.box, titleTile.box.top, titleTile.box.height);
        }
        tiles.add(titleTile);
    }

    /**
     * Only the first TITLE tile is removed. It leaves the list before the shift so it cannot block
     * canMoveTo. Pull-up starts at the title's bottom edge: with top 0 and height 2, tiles at top
     * 2 or lower rise by 2 if the spot is free.
     */
    public void removeTitleAndReflow(boolean compactAfterRemove) {
        Tile titleTile = tiles.stream()
            .filter(t -> t.tileType == Tile.TileType.TITLE)
            .findFirst()
            .orElse(null);
        if (titleTile == null) {
            return;
        }
        tiles.remove(titleTile);
        if (titleTile.isDisplacing) {
            shiftTilesAtOrBelow(titleTile.box, titleTile.box.top + titleTile.box.height, -titleTile.box.height);
        }
        if (compactAfterRemove) {
            compactVertically();
        }
    }

    /**
     * Shift tiles whose top edge is at or below {@code firstAffectedTop} and which
     * horizontally overlap with {@code referenceBox} by the given {@code verticalShift}.
     *
     * <p>A positive {@code verticalShift} pushes the tiles below the reference box down
     * (used when the title tile is added). A negative {@code verticalShift}
     * returns previously displaced tiles back to their natural position.
     *
     * <p>When pulling tiles up (negative shift), a tile that would overlap another
     * tile after the shift, or go above the grid, is left at its current position.
     */
    private void shiftTilesAtOrBelow(Tile.Box referenceBox, int firstAffectedTop, int verticalShift) {
        // Sorting a copy leaves the list order untouched. Ascending top moves upper tiles first,
        // so when pulling up they free the space the tiles below need.
        var sorted = new ArrayList<>(tiles);
        sorted.sort(Comparator.comparingInt((Tile t) -> t.box.top));
        for (Tile t : sorted) {
            if (t.box.top >= firstAffectedTop && horizontallyOverlaps(t.box, referenceBox)) {
                Tile.Box newBox = new Tile.Box.Builder()
                    .left(t.box.left)
                    .top(t.box.top + verticalShift)
                    .width(t.box.width)
                    .height(t.box.height)
                    .build();
                // Downward pushes skip the collision check. Upward moves that would collide or go
                // above row 0 leave the tile where it is.
                if (verticalShift < 0 && !canMoveTo(t, newBox)) {
                    // Cannot pull up: the target position is occupied by another tile.
                    continue;
                }
                t.box = newBox;
            }
        }
    }

    private static boolean horizontallyOverlaps(Tile.Box a, Tile.Box b) {
        // Spans are half-open: left 0 with width 2 and left 2 do not overlap.
        return a.left < b.left + b.width && b.left < a.left + a.width;
    }

    /**
     * Pull each tile upward one row at a time as long as its move does not collide with
     * another tile. This compacts the grid vertically and removes whitespace left above tiles.
     */
    private void compactVertically() {
        var sorted = new ArrayList<>(tiles);
        // Processed top to bottom, then left to right. Each tile rises one row at a time until it
        // reaches row 0 or is blocked.
        sorted.sort(Comparator.comparingInt((Tile t) -> t.box.top).thenComparingInt(t -> t.box.left));
        for (Tile t : sorted) {
            while (t.box.top > 0 && canMoveUp(t)) {
                t.box = new Tile.Box.Builder()
                    .left(t.box.left)
                    .top(t.box.top - 1)
                    .width(t.box.width)
                    .height(t.box.height)
                    .build();
            }
        }
    }

    private boolean canMoveUp(Tile t) {
        Tile.Box newBox = new Tile.Box.Builder()
            .left(t.box.left)
            .top(t.box.top - 1)
            .width(t.box.width)
            .height(t.box.height)
            .build();
        return canMoveTo(t, newBox);
    }

    private boolean canMoveTo(Tile t, Tile.Box newBox) {
        // Rows above 0 are outside the grid.
        if (newBox.top < 0) {
            return false;
        }
        return tiles.stream()
            .filter(other -> other != t)
            .noneMatch(other -> overlaps(newBox, other.box));
    }

    /**
     * Both axes are half-open, so tiles that only share an edge do not overlap.
     */
    private static boolean overlaps(Tile.Box a, Tile.Box b) {
        return a.left < b.left + b.width && b.left < a.left + a.width
            && a.top < b.top + b.height && b.top < a.top + a.height;
    }
}
