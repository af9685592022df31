package com.aldenor.orpheodroidutils;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;

/** The puzzle board is fitted into its container with fitSizeInContainer. */
public class SizeUtilsTest {

    @Test
    public void fitsTheSizeInTheContainerKeepingItsRatio() {
        // Wider than the container: limited by the width, shrunk.
        assertEquals(new Point(200, 150), SizeUtils.fitSizeInContainer(new Point(400, 300), new Point(200, 200)));
        // Taller: limited by the height, enlarged.
        assertEquals(new Point(150, 300), SizeUtils.fitSizeInContainer(new Point(100, 200), new Point(500, 300)));
    }
}
