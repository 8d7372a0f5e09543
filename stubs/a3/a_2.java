package a3;

/**
 * Stand-in for the consent SDK's debug settings. The app hands none in.
 */
public class a_2 {}
