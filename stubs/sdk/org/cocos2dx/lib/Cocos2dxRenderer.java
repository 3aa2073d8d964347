package org.cocos2dx.lib;

/** Stand-in for the cocos2d-x engine's renderer, which draws the native game: nothing is drawn here. */
public class Cocos2dxRenderer {
}
