/*
 * A screen with exactly CommonFiveActivity's behaviour; its body adds nothing.
 */
package com.talmetia.baocms.activity;

public class CommonFourActivity extends CommonFiveActivity {}
