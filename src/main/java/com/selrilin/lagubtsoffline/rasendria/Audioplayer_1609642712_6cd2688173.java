package com.selrilin.lagubtsoffline.rasendria;

/**
 * The player screen under another name.
 */
public class Audioplayer_1609642712_6cd2688173 extends Audioplayer_Activity {
}
