/*
 * Main activity lifecycle stages that ShareMainLife.notify passes on to registered callbacks.
 */
package tech.cydatra;

public enum EnumLifeState {
    /**
     * 主activity创建后
     * */
    onActivityCreate,

    /**
     * 主activity恢复后
     * */
    onActivityResume,

    /**
     * 主activity暂停后
     * */
    onActivityPause,

    /**
     * 主activity销毁后
     * */
    onActivityDestroy;
}
