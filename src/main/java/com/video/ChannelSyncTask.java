/*
 * Keeps a shared static map of pending tasks keyed by request method, so that a result code
 * arriving later from another source can reach the task waiting for it. addTask stores a task and
 * runs its check; onResult hands a code to one pending task that lists it as success or failure,
 * and removes that task. The map is a plain HashMap with no locking.
 */
package com.video;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 同步化
 */
public interface ChannelSyncTask {
    Map<String, ChannelSyncTask> allTask = new HashMap<>();

    /**
     * 添加异步方法
     */
    static void addTask(String requestMethod, ChannelSyncTask task) {
        // A second task for a method that is still pending is rejected with code -1 and never
        // stored; the task already waiting stays in place.
        if (allTask.containsKey(requestMethod)) {
            task.onError(
                    -1,
                    "异步函数不可重复调用");
            return;
        }
        // The task is stored before runnable runs, so a result delivered during the check can
        // still find it; a negative return then reports the error and drops the entry.
        allTask.put(requestMethod, task);
        int code = task.runnable();
        if (code < 0) {
            task.onError(code, "前置校验失败");
            allTask.remove(requestMethod);
        }
    }

    /**
     * 任务
     *
     * @return 返回负数校验出错，否则校验通过。
     */
    int runnable();

    /**
     * 任务成功code
     */
    int onGetSuccessCode();

    /**
     * 获取失败响应
     */
    List<Integer> onGetFailedCodes();

    /**
     * 成功回调
     */
    void onSuccess();

    /**
     * 失败回调
     *
     * @param code 响应的code
     */
    void onError(int code, String message);

    /**
     * 事件来源
     *
     * @param code 结果
     */
    static void onResult(int code, String message) {
        // HashMap iteration order is unspecified, so when two pending tasks accept the same code,
        // which one receives it is not fixed.
        Iterator<ChannelSyncTask> iterator = allTask.values().iterator();
        while (iterator.hasNext()) {
            // 找到第一个与该code匹配的任务，移除后回调并结束：回调可以再添加同一方法的任务
            ChannelSyncTask task = iterator.next();
            int successCode = task.onGetSuccessCode();
            List<Integer> failedCodes = task.onGetFailedCodes();
            if (code == successCode) {
                iterator.remove();
                task.onSuccess();
                break;
            } else if (failedCodes.contains(code)) {
                iterator.remove();
                task.onError(code, message);
                break;
            }
        }

    }
}
