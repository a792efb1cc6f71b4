package com.prideren.hybrid.event;

/**
 * @description url加载完毕
 */
public class UrlLoadFinished {


}
