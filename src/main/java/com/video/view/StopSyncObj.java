package com.video.view;

/**
 * 渲染同步控制对象
 */
class StopSyncObj {
    //渲染是否终止
    boolean stopped = false;
}
