/*
 * Stand-in for TileView's com.qozix.tileview.tiles.Tile (TileView is not served by Maven
 * Central): one tile of a detail level, at a column and row, with the data the level was added
 * with (the path pattern of its files here).
 */
package com.qozix.tileview.tiles;

public class Tile {

    private final int column;
    private final int row;
    private final Object data;

    public Tile(int column, int row, Object data) {
        this.column = column;
        this.row = row;
        this.data = data;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public Object getData() {
        return data;
    }
}
