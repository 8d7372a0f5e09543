package com.google.android.ump;

/**
 * Stand-in for the consent SDK's debug settings. The app hands none in.
 */
public class ConsentDebugSettings {}
