// Stand-in for React Native's com.facebook.react.uimanager.ViewManager.
package com.facebook.react.uimanager;

/**
 * Declares no abstract methods, unlike React Native's ViewManager, which requires getName and
 * createViewInstance.
 */
public abstract class ViewManager<T, C> {
}
