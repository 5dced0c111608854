/*
 * Declares setting, starting and stopping server screen play, each returning an int.
 */
package com.video.FTInterface;

public interface IFlyTuScreenPlayInterface {
    int setServerScreenPlayMode(int ignored);

    int startServerScreenPlay();

    int stopServerScreenPlay();

    int startServerScreenPlayOnlyVideo();
}
