/*
 * A screen with exactly CommonNineActivity's behaviour; its body adds nothing.
 */
package com.zalvonix.baocms.activity;

public class CommonSevenActivity extends CommonNineActivity {}
