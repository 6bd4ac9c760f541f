/*
 * A screen with exactly CommonTenActivity's behaviour; its body adds nothing.
 */
package com.talmetia.baocms.activity;

public class CommonEightActivity extends CommonTenActivity {}
