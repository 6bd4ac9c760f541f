/*
 * A screen with exactly CommonSixActivity's behaviour; its body adds nothing.
 */
package com.valvovel.baocms.activity;

public class CommonFourActivity extends CommonSixActivity {}
