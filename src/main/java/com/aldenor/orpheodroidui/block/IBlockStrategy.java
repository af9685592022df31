package com.aldenor.orpheodroidui.block;

import android.content.Context;

import com.aldenor.orpheodroidmodel.tourml.extended.Block;

/**
 * What a home or menu block does when clicked; the class used is named by
 * R.string.class_block_strategy.
 */
public interface IBlockStrategy {

    /**
     * Runs the action of the clicked block, using the given context.
     */
    void onBlockClick(Context context, Block block);
}
