/*
 * A screen with exactly CommonFiveActivity's behaviour; its body adds nothing.
 */
package com.meldarex.baocms.activity;

public class CommonFourActivity extends CommonFiveActivity {}
