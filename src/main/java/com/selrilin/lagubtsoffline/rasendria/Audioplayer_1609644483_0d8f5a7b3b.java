package com.selrilin.lagubtsoffline.rasendria;

/**
 * The player screen under another name.
 */
public class Audioplayer_1609644483_0d8f5a7b3b extends Audioplayer_Activity {
}
