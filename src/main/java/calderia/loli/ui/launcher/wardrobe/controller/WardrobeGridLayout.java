/*
 * Builds the TilePanes that hold the wardrobe's skin cards and resizes them to the space they
 * have. createGrid sets a fixed tile size, 8-pixel gaps and padding. refreshGridLayout measures
 * the width that is free and fits both the saved and default grids to a whole number of card
 * columns. It changes nothing while the scroll pane is missing or no width has been measured yet,
 * so it has to be called again once layout has run.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;

import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeGridLayout {
    private WardrobeGridLayout() {
    }

    public static TilePane createGrid(int cardWidth, int cardHeight) {
        TilePane grid = new TilePane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.setPadding(new Insets(2, 8, 2, 8));
        grid.setPrefColumns(2);
        grid.setPrefTileWidth(cardWidth);
        grid.setPrefTileHeight(cardHeight);
        grid.setTileAlignment(Pos.TOP_LEFT);
        grid.setAlignment(Pos.TOP_LEFT);
        return grid;
    }

    public static void refreshGridLayout(WardrobeState state, int cardWidth) {
        if (state.cardsScroll == null) {
            return;
        }

        // Takes the larger of the viewport width and the card column's width inside its padding,
        // so either node having a measured width is enough.
        double viewportWidth = state.cardsScroll.getViewportBounds().getWidth();
        double containerWidth = state.cardsColumn == null
                ? 0
                : state.cardsColumn.getWidth()
                - state.cardsColumn.getPadding().getLeft()
                - state.cardsColumn.getPadding().getRight();
        double availableWidth = Math.max(viewportWidth, containerWidth);
        if (availableWidth <= 0) {
            return;
        }

        applyGridLayout(state.savedGrid, availableWidth, cardWidth);
        applyGridLayout(state.defaultGrid, availableWidth, cardWidth);
    }

    private static void applyGridLayout(TilePane grid, double availableWidth, int cardWidth) {
        if (grid == null) {
            return;
        }

        double horizontalPadding = grid.getPadding().getLeft() + grid.getPadding().getRight();
        double cardUnitWidth = cardWidth + grid.getHgap();
        // Example with cardWidth 150, gap 8 and padding 16: an available 332 gives usable 304, and
        // floor(312/158) is 1 column. Because 304 is at least 308 - 4, the grid still gets 2
        // columns and is 324 wide. The usable width never falls below one card.
        double usableWidth = Math.max(cardWidth, availableWidth - horizontalPadding - 12);
        // One gap is added to the usable width because the last column has no gap after it.
        int columns = Math.max(1, (int) Math.floor((usableWidth + grid.getHgap()) / cardUnitWidth));
        double twoColumnThreshold = (cardWidth * 2.0) + grid.getHgap();
        if (usableWidth >= twoColumnThreshold - 4) {
            columns = Math.max(columns, 2);
        }

        double contentWidth = (columns * cardWidth) + ((columns - 1) * grid.getHgap()) + horizontalPadding;
        grid.setPrefColumns(columns);
        // Min, pref and max are pinned to the exact content width so the TilePane cannot stretch
        // or reflow into another column count, while its height stays computed from the rows.
        grid.setMinWidth(contentWidth);
        grid.setPrefWidth(contentWidth);
        grid.setMaxWidth(contentWidth);
        grid.setMinHeight(Region.USE_COMPUTED_SIZE);
        grid.setPrefHeight(Region.USE_COMPUTED_SIZE);
        grid.setMaxHeight(Region.USE_COMPUTED_SIZE);
        grid.requestLayout();
    }
}
