// Stand-in for React Native's ViewManager (react-android); this module has no views, so it stays empty.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
