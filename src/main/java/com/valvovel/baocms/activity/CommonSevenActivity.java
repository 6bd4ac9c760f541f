/*
 * A screen with exactly CommonTenActivity's behaviour; its body adds nothing.
 */
package com.valvovel.baocms.activity;

public class CommonSevenActivity extends CommonTenActivity {}
