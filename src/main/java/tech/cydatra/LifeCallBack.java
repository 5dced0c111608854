/*
 * Receives main activity lifecycle events; ShareMainLife calls the method matching each
 * EnumLifeState and passes the activity along.
 */
package tech.cydatra;

import android.app.Activity;

public interface LifeCallBack {

    /**
     * 主activity创建后
     * */
    void onMainActivityCreate(Activity activity);

    /**
     * 主activity恢复后
     * */
    void onMainActivityResume(Activity activity);

    /**
     * 主activity暂停后
     * */
    void onMainActivityPause(Activity activity);

    /**
     * 主activity销毁后
     * */
    void onMainActivityDestroy(Activity activity);
}
