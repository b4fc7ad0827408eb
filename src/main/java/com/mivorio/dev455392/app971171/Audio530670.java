package com.mivorio.dev455392.app971171;

/**
 * The screen of Audio530670's track-info helpers; its fields are Audio530665's.
 */
public class Audio530670 extends Audio530665 {
}
