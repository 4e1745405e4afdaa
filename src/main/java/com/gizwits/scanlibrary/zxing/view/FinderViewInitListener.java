/*
 * Callback receiving the viewfinder frame's edges in view pixels.
 */
package com.gizwits.scanlibrary.zxing.view;

/**
 * 扫描框位置已知时回调 (左、右、上、下)
 */
public interface FinderViewInitListener {
    void initComplete(float l, float r, float t, float b);
}
