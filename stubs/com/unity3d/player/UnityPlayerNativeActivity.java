package com.unity3d.player;

/**
 * Stand-in for Unity's native activity, which behaves as UnityPlayerActivity.
 */
public class UnityPlayerNativeActivity extends UnityPlayerActivity
{
}
