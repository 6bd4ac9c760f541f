/*
 * A screen with exactly CommonNineActivity's behaviour; its body adds nothing.
 */
package com.bradaro.baocms.activity;

public class CommonSevenActivity extends CommonNineActivity {}
