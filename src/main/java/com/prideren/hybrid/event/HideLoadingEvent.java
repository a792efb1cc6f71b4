package com.prideren.hybrid.event;

/**
 * @description 隐藏加载动画事件
 */
public class HideLoadingEvent {

}
