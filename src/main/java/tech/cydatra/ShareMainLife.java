/*
 * Static registry that forwards each main activity lifecycle event to every registered
 * LifeCallBack, in the order they were added.
 */
package tech.cydatra;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ShareMainLife {

    /**
     * A callback added twice is called twice, and each removeListener call drops only one copy.
     */
    private static final List<LifeCallBack> listeners = new ArrayList<>();

    public static void addListener(LifeCallBack lifeCallBack){
        listeners.add(lifeCallBack);
    }

    public static void removeListener(LifeCallBack lifeCallBack){
        listeners.remove(lifeCallBack);
    }

    public static void notify(EnumLifeState enumLifeState, Activity activity){
        // Adding or removing a listener from inside a callback changes the list during this loop
        // and makes the iteration throw ConcurrentModificationException.
        for (LifeCallBack lifeCallBack : listeners) {
            switch (enumLifeState){
                case onActivityCreate: {
                    lifeCallBack.onMainActivityCreate(activity);
                    break;
                }
                case onActivityResume: {
                    lifeCallBack.onMainActivityResume(activity);
                    break;
                }
                case onActivityPause: {
                    lifeCallBack.onMainActivityPause(activity);
                    break;
                }
                case onActivityDestroy: {
                    lifeCallBack.onMainActivityDestroy(activity);
                    break;
                }
                default: {
                    break;
                }

            }
        }
    }

}
