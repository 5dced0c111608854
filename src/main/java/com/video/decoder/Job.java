/*
 * Bundles two Runnables so that a queue consumer can run the work and then its follow-up.
 */
package com.video.decoder;

public class Job {
    // 执行任务
    public Runnable job;
    // 任务执行后的回调函数
    public Runnable callback;

    public Job(Runnable job, Runnable callback) {
        this.job = job;
        this.callback = callback;
    }
}
